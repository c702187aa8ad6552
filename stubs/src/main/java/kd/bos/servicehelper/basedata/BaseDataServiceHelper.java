// Stand-in for the host platform's class BaseDataServiceHelper, used to run the plug-ins here.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

/**
 * Base data control. The stand-in shares all base data with every org: the filter for an org
 * lets every row through.
 */
public class BaseDataServiceHelper {

    private BaseDataServiceHelper() {
    }

    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return new QFilter("id", "is not null", null);
    }
}
