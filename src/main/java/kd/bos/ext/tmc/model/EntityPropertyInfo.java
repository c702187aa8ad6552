/*
 * Pairs a data-entity property with the name of its parent entity and the name it is stored under,
 * which may differ from the property's own name.
 */
package kd.bos.ext.tmc.model;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 增强实体属性信息
 */
public class EntityPropertyInfo {
	
	/**
	 * 父实体名称
	 */
	String parentName;
	
	/**
	 * 当前属性名称
	 */
	String propName;
	
	/**
	 * 当前属性Dto
	 */
	IDataEntityProperty property;
	
	public EntityPropertyInfo(String parentName,String propName,IDataEntityProperty property) {
		this.parentName = parentName;
		this.propName = propName;
		this.property = property;
	}

	/**
	 * 构造器。直接使用property的名称作为属性名称
	 * @param parentName
	 * @param property
	 */
	public EntityPropertyInfo(String parentName,IDataEntityProperty property) {
		// The name is read from the property itself, so a null property fails here.
		this(parentName,property.getName(),property);
	}
	
	public String getParentName() {
		return parentName;
	}

	public String getPropName() {
		return propName;
	}

	public IDataEntityProperty getProperty() {
		return property;
	}
}
