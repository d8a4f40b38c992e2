/*
 * Walks a TxNode decision tree one level at a time. Each child stores its kind in valueAt(0), 0
 * for a branch and 1 for a leaf, and its label in msgAt(0). A stack of visited parents lets
 * handleDecisionTreeNext descend and handleDecisionTreeBack return. getSelectedIndex can restore a
 * position by searching for a leaf label, and getItem returns the chosen label and then clears the
 * tree.
 */
package com.fenvovel.tnt.ui;

import android.content.Context;
import android.widget.LinearLayout;

import com.fenvovel.tnt.datatypes.TxNode;

import java.util.Stack;

public class DecisionTreeView extends LinearLayout {

	private TxNode originTreeNode;
	private TxNode currentTreeNode;
	private Stack<TxNode> decisionTreeStack;// for decision tree type
	private boolean bSingleNode;// if the decision tree only has one node.

	private static final byte TYPE_TREE_NODE = 0;
	private static final byte TYPE_TREE_LEAF = 1;

	public DecisionTreeView(Context context, TxNode originTreeNode) {
		super(context);

		// A root with no children is offered as a single choice, its own label.
		bSingleNode = (originTreeNode == null ? false : originTreeNode
				.childrenSize() == 0);
		this.decisionTreeStack = new Stack<TxNode>();
		this.originTreeNode = originTreeNode;
		this.currentTreeNode = originTreeNode;
		// The root is pushed once here as a base entry, so the stack size exceeds 1 only after a
		// step down. For example, after one next call the stack holds root, root.
		this.decisionTreeStack.push(originTreeNode);
	}

	public String[] getChoiceGroup() {
		String[] groups = null;
		if (bSingleNode) {
			groups = new String[1];
			groups[0] = this.currentTreeNode.msgAt(0);
		} else {
			int size = this.currentTreeNode.childrenSize();
			groups = new String[size];
			for (int i = 0; i < size; i++) {
				TxNode child = this.currentTreeNode.childAt(i);
				groups[i] = child.msgAt(0);
			}
		}

		return groups;
	}

	/**
	 * Get the selected index corresponding the current sub tree
	 * 
	 * @param selectedValue
	 */

	public int getSelectedIndex(String selectedValue) {
		int selectIndex = -1;
		// Searches only while the stack is empty; otherwise it returns -1 and leaves the state
		// unchanged.
		if (this.decisionTreeStack.size() == 0) {
			selectIndex = findSpecifyLeafNode(this.originTreeNode,
					selectedValue);
			// if unfortunately corresponding path is not found, then reset it
			// to the original tree node.
			if (selectIndex == -1) {
				this.decisionTreeStack.clear();
				this.decisionTreeStack.push(this.originTreeNode);
				this.currentTreeNode = this.originTreeNode;
			}
		}
		return selectIndex;
	}

	/**
	 * Depth-first search for a leaf whose label equals the trimmed value. The parent is pushed
	 * before each branch child is entered and popped again if nothing is found, so on success the
	 * stack holds the parents along the path and currentTreeNode is the leaf's parent. The result
	 * is the index within that parent. For root, then branch A, then leaves "x" and "y", a search
	 * for "y" leaves root on the stack, makes A current and returns 1.
	 */
	public int findSpecifyLeafNode(TxNode treeNode, String selectedValue) {
		if (treeNode == null || selectedValue == null) {
			return -1;
		}

		if (treeNode.childrenSize() == 0) {
			return -1;
		}

		if (selectedValue.trim().length() == 0) {
			return -1;
		}
		selectedValue = selectedValue.trim();
		int selectIndex = -1;
		int size = treeNode.childrenSize();
		for (int i = 0; i < size; i++) {
			TxNode child = treeNode.childAt(i);
			// Kinds other than 0 and 1 are skipped.
			switch ((int) (child.valueAt(0))) {
			case TYPE_TREE_NODE:
				this.decisionTreeStack.push(treeNode);
				selectIndex = findSpecifyLeafNode(child, selectedValue);
				if (selectIndex == -1) // if not found, remove the branch node
										// value.
				{
					this.decisionTreeStack.pop();
				}
				break;
			case TYPE_TREE_LEAF:
				if (selectedValue.equals(child.msgAt(0))) {
					selectIndex = i;
					this.currentTreeNode = treeNode;
				}
				break;
			}
			if (selectIndex > -1) {
				break;
			}
		}
		return selectIndex;
	}

	/**
	 * whether or not is terminal branch
	 */
	public boolean isFinalBranch() {
		if (bSingleNode)
			return true;

		if (this.currentTreeNode == null
				|| this.currentTreeNode.childrenSize() == 0)
			return false;

		int size = this.currentTreeNode.childrenSize();
		for (int i = 0; i < size; i++) {
			TxNode child = this.currentTreeNode.childAt(i);
			long type = child.valueAt(0);
			// Any branch child means the current level is not the last one.
			if (type == TYPE_TREE_NODE) {
				return false;
			}
		}
		return true;
	}

	public void handleDecisionTreeBack() {
		// get the previous decision tree node
		if (this.decisionTreeStack.size() > 1) {
			// For example, after next(2) from the root the stack is root, root; back pops one root
			// and the stack returns to its base entry.
			this.currentTreeNode = this.decisionTreeStack.pop();
		} else {
			this.currentTreeNode = this.originTreeNode;
		}
	}

	public void handleDecisionTreeNext(int optionValue) {
		if (optionValue > -1 && optionValue < this.currentTreeNode.childrenSize()) {
			TxNode oldTree = this.currentTreeNode;
			this.currentTreeNode = null;
			this.currentTreeNode = oldTree.childAt(optionValue);
			this.decisionTreeStack.push(oldTree);
		}
	}

	public void resetDecisionTree() {
		this.decisionTreeStack.clear();
		this.currentTreeNode = null;
		this.originTreeNode = null;
	}

	public String getItem(int optionValue) {
		String selected = null;
		if (bSingleNode) {
			selected = this.currentTreeNode.msgAt(0);
		}
		if (optionValue > -1 && optionValue < this.currentTreeNode.childrenSize()) {
			selected = this.currentTreeNode.childAt(optionValue).msgAt(0);
		}

		// The tree is cleared after reading, so methods that read the current node cannot be used
		// afterwards.
		resetDecisionTree();
		return selected;
	}

	public boolean isLeafNode(int optionValue) {
		TxNode node = this.currentTreeNode.childAt(optionValue);
		return (node.valueAt(0) == TYPE_TREE_LEAF);
	}

	public boolean hasPreviousNode()
	{
		return this.decisionTreeStack.size() > 1;
	}
}
