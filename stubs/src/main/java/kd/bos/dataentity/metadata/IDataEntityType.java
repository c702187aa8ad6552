// Stand-in for the host platform's interface IDataEntityType, used to run the plug-ins here.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityType {
    String getName();

    LocaleString getDisplayName();

    String getAlias();
}
