/*
 * Builds a tree of entry rows in which each node keeps its parent, its child nodes, the property
 * list that describes it and the row's DynamicObject. Children are linked with addChild, and
 * getAllChildren walks the tree to collect the leaf nodes.
 */
package kd.bos.ext.tmc.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 类型对象树节点
 */
public class EntryTreeNode {
	
	/**
	 * 父节点
	 */
	private EntryTreeNode parent;
	
	/**
	 * 子节点
	 */
	private List<EntryTreeNode> children;
	
	/**
	 * 属性集合
	 */
	private List<EntityPropertyInfo> propertys;
	
	/**
	 * 当前分录数据
	 */
	private DynamicObject entry;
	
	public EntryTreeNode(EntryTreeNode parent,List<EntityPropertyInfo> propertys,DynamicObject entry) {
		this.children = new ArrayList<>(2);
		this.parent = parent;
		this.propertys = propertys;
		this.entry = entry;
	}
	
	/**
	 * 添加子节点
	 * @param child
	 */
	public void addChild(EntryTreeNode child) {
		this.children.add(child);
	}
	
	/**
	 * 递归获取所有叶子子节点
	 * @return
	 */
	public List<EntryTreeNode> getAllChildren(){
		List<EntryTreeNode> allChildren = new ArrayList<>(10);
		for(EntryTreeNode child : this.children) {
			List<EntryTreeNode> children = child.getChildren();
			// Recursion goes down any child that has children, and only leaves are kept; for
			// root→A→(B, C) and root→D it returns [B, C, D], while a node with no children returns
			// an empty list, not itself.
			if(children.size() > 0) {
				allChildren.addAll(child.getAllChildren());
			}else {
				allChildren.add(child);
			}
		}
		return allChildren;
	}

	public List<EntityPropertyInfo> getPropertys() {
		return propertys;
	}

	
	public DynamicObject getEntry() {
		return entry;
	}

	public EntryTreeNode getParent() {
		return parent;
	}

	public List<EntryTreeNode> getChildren() {
		return children;
	}
}
