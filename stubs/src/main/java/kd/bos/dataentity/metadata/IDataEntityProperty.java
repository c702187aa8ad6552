// Stand-in for the host platform's interface IDataEntityProperty, used to run the plug-ins here.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    Class<?> getPropertyType();

    IDataEntityType getParent();

    String getAlias();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);
}
