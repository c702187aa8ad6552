// Stand-in for the host platform's class BizDataEventArgs, used to run the plug-ins here.
package kd.bos.entity.datamodel.events;

/** createNewData: a plug-in may set the data entity the new view shows instead of a new one. */
public class BizDataEventArgs {
    private Object dataEntity;

    public Object getDataEntity() {
        return dataEntity;
    }

    public void setDataEntity(Object dataEntity) {
        this.dataEntity = dataEntity;
    }
}
