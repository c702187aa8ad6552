// Stand-in for the host platform's interface IDataEntityProperty, used to run the plug-ins here.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    Class<?> getPropertyType();

    IDataEntityType getParent();

    String getAlias();

    LocaleString getDisplayName();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);
}
