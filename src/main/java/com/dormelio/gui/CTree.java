package com.dormelio.gui;

import javax.swing.JTree;
import javax.swing.tree.TreeNode;

/**
 * CTree is a drop-in replacement for JTree, used throughout the client so
 * that trees can be given common behaviour in one place.
 */
public class CTree extends JTree
{
    /**
     * Constructs a tree with the given root node.
     *
     * @param root the root of the tree
     */
    public CTree(TreeNode root)
    {
        super(root);
    }
}
