/*
 * Node of a linked tree: each node points to its parent, first and last child and next sibling, so
 * children are walked by following sibling from firstChild. Position and size fields start at -1.
 */
package cn.uc.application.app;

public final class TreeNode {
	
	/**
	 *显示行位置 
	 */
	public short row = -1;
	public short col = -1;
	/**
	 *父节点 
	 */
	public TreeNode parent;
	/**
	 *下一个同级节点 
	 */
	public TreeNode sibling;
	/**
	 *第一个子节点 
	 */
	public TreeNode firstChild;
	/**
	 *最后一个子节点 
	 */
	public TreeNode lastChild;
	/**
	 *节点关键字 
	 */
	public String key;
	/**
	 *节点label 
	 */
	public String label;
	
	public byte depth = -1;
	/**
	 *节点加载状态 
	 */
	public byte state = -1;
	/**
	 *节点value 
	 */
	public Object value;
	public Object[] children;	
	public int hits = 0;
	
	public boolean visible = true;
	
	public short x = -1;
	public short y = -1;
	
	public short width = -1;
	public short height = -1;
	public TreeNode() {
		
	}
}
