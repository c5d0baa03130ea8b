/*
 * Keeps a flow panel exactly as tall as the bottom edge of its lowest child, at its current width.
 * Adding or removing a child, moving, resizing, showing or hiding the panel, setVisible and
 * resizeHarbour all lead to setHarbourSize. The sizing flag blocks re-entry while that method's
 * own setSize and visibility calls fire more events. The visible field keeps the visibility the
 * caller asked for, so it can be restored after the temporary hide.
 */
package com.dormelio.gui;

import com.dormelio.util.Debug;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ComponentEvent;
import java.awt.event.ContainerEvent;

import javax.swing.JPanel;

/**
 * HHarbour is a JPanel which lays out its children in a flow and sizes its
 * height to fit them.
 */
public class HHarbour extends JPanel
{
	FlowLayout flowLayout1 = new FlowLayout();
	private Dimension oldDimension = new Dimension(0,0);
	private boolean sizing = false;
	/**
	 * Requested visibility, kept apart from the real state because setHarbourSize hides the panel
	 * while it measures.
	 */
	private boolean visible = false;
	public HHarbour()
	{
		try {
			jbInit();
		}
		catch (Exception ex) {
			Debug.exception(this, "HHarbour", ex, true);
		}
	}
	
	private void jbInit() throws Exception
	{
		addContainerListener(new java.awt.event.ContainerListener() {
			public void componentAdded(ContainerEvent e) {
				this_componentAdded(e);
			}
			public void componentRemoved(ContainerEvent e) {
				this_componentRemoved(e);
			}
		});
		addComponentListener(new java.awt.event.ComponentAdapter() {
			public void componentHidden(ComponentEvent e) {
				this_componentHidden(e);
			}
			public void componentMoved(ComponentEvent e) {
				this_componentMoved(e);
			}
			public void componentResized(ComponentEvent e) {
				this_componentResized(e);
			}
			public void componentShown(ComponentEvent e) {
				this_componentHidden(e);
			}
		});
		setMinimumSize(new Dimension(1, 1));
		setPreferredSize(new Dimension(1, 1));
		setLayout(flowLayout1);
		flowLayout1.setAlignment(FlowLayout.LEFT);
		flowLayout1.setHgap(0);
		flowLayout1.setVgap(0);
		visible = super.isVisible();
	}
	
	public void setAlignment(int align)
	{
		flowLayout1.setAlignment(align);
	}
	
	public void setHgap(int hgap)
	{
		flowLayout1.setHgap(hgap);
	}
	
	public void setVgap(int vgap)
	{
		flowLayout1.setVgap(vgap);
	}
	
	private void setHarbourSize() {
		int maxBandHeight = 0;
		if (sizing)
			return;
		sizing = true;
		// The panel is hidden while validate lays out the children at the current width, then
		// shown again below.
		super.setVisible(false);
		validate();
		for (int i=0; i<getComponentCount(); i++) {
			// Takes the lowest bottom edge: children at y=0 with height 20 and at y=20 with height
			// 25 give 45, so a 300-wide panel becomes 300x45.
			maxBandHeight = Math.max(maxBandHeight, getComponent(i).getBounds().y + getComponent(i).getBounds().height);
		}
		Dimension panelSize = new Dimension (getBounds().width, maxBandHeight);
		// Min, max and preferred sizes are all pinned so that an enclosing layout keeps this exact
		// height.
		if (!oldDimension.equals(panelSize)) {
			setMinimumSize(panelSize);
			setMaximumSize(panelSize);
			setPreferredSize(panelSize);
			setSize(panelSize);
		}
		oldDimension = panelSize;
		super.setVisible(visible);
		sizing = false;
	}

	public boolean getVisible()
	{
		return visible;
	}
	
	public void setVisible(boolean vis)
	{
		// The value is always recorded, but while sizing only setHarbourSize's own restore call
		// may change the real visibility.
		visible = vis;
		if (!sizing) {
			super.setVisible(visible);
			setHarbourSize();
		}
	}

	void this_componentResized(ComponentEvent e)
	{
		if (!sizing) {
			setHarbourSize();
		}
	}

	void this_componentAdded(ContainerEvent e)
	{
		setHarbourSize();
	}

	void this_componentRemoved(ContainerEvent e)
	{
		setHarbourSize();
	}

	void this_componentHidden(ComponentEvent e)
	{
		if (!sizing) {
			setHarbourSize();
		}
	}

	void this_componentMoved(ComponentEvent e)
	{
		if (!sizing) {
			setHarbourSize();
		}
	}
	
	public void resizeHarbour(int width, int height)
	{
		if (!sizing) {
			if (width != getSize().width || height != getSize().height) {
				// Zeroing the cached width makes the next comparison fail, forcing the size to be
				// reapplied when either dimension changes.
				oldDimension.width = 0;
			}
			setSize(width, height);
			setHarbourSize();
		}
	}

}
