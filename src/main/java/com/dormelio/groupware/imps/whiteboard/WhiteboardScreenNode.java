package com.dormelio.groupware.imps.whiteboard;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A node of a whiteboard read from an external source. The whiteboard is a
 * tree of these nodes: its screens, and below each screen what it holds.
 *
 * @see com.dormelio.groupware.imps.WhiteboardModelAPI
 */
public class WhiteboardScreenNode
    extends DefaultMutableTreeNode
{
}
