package com.dormelio.groupware;

import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.PropertyChangeSet;

import java.beans.PropertyChangeListener;
import java.util.Iterator;

import javax.swing.ImageIcon;

/**
 * Display chair/moderator/other access rights in the participant list.
 */
public class AccessInfoColumn implements ParticipantInfoColumn
{
	private String description = null;
	private String headerTooltip = null;
	private String headerTooltipChair = null;
	private ImageIcon header = null;
	private String accessProp = null;
	private String activeProp = null;
	private ImageIcon grpIcon = null;
	private ImageIcon offIcon = null;
	private ImageIcon activeOffIcon = null;
	private ImageIcon onIcon = null;
	private ImageIcon activeIcon = null;
	private ClientList clients = null;

	/**
	 * Create access column using the specified properties.
	 * @param desc Description of this column
	 * @param hdr Header icon for this column
	 * @param access Name of the access property to use
	 * @param active Name of the icon active property to use (may be null)
	 */
	public AccessInfoColumn(
			String desc, ImageIcon hdr, String access, String active)
	{
		description = desc;
		header = hdr;
		accessProp = access;
		activeProp = active;
	}

	/**
	 * Set the icons to use for this access column.  If the "on" icon is
	 * null, the column shows the boolean access value instead of icons.
	 * @param off Icon for the "off" state
	 * @param on Icon for the "on" state (null for boolean value)
	 * @param active Icon for the "on" and "active" state (null for "on" icon)
	 * @param activeOff Icon for the "off" and "active" state (null for "off"
	 * icon)
	 * @param grp Icon for the group state
	 */
	public void setIcons(ImageIcon off, ImageIcon on,
			ImageIcon active, ImageIcon activeOff, ImageIcon grp)
	{
		offIcon = off;
		onIcon = on;
		activeIcon = active;
		grpIcon = grp;
		activeOffIcon = activeOff;
	}

	public String getDescription()
	{
		return description;
	}

	public ImageIcon getHeaderIcon()
	{
		return header;
	}

	public String getHeaderTooltip(boolean isChair)
	{
		if (isChair)
			return headerTooltipChair;
		else
			return headerTooltip;
	}

	public void setHeaderTooltip(String tooltip, boolean isChair)
	{
		if (isChair) {
			headerTooltipChair = tooltip;
		} else {
			headerTooltip = tooltip;
		}
	}

	static Class booleanClass = null;
	static Class imageIconClass = null;

	/**
	 * The value class matches what getValue returns: Boolean when no "on" icon is set, otherwise
	 * ImageIcon. Both Class objects are looked up once and cached in static fields.
	 */
	public Class getValueClass()
	{
		if (onIcon == null)
			return booleanClass == null ?
					(booleanClass = classForName("java.lang.Boolean")) :
					booleanClass;
		else
			return imageIconClass == null ?
					(imageIconClass = classForName("javax.swing.ImageIcon")) :
					imageIconClass;
	}

	public Object getValue(ClientInfo ci, ClientGroup cg)
	{
		// A null client means a group row, which always shows the group icon.
		if (ci != null) {
			if (onIcon == null) {
				// The cast passes on whatever the property holds. A value that is not a Boolean
				// throws ClassCastException.
				return (Boolean)ci.getProperty(accessProp);
			} else {
				boolean access = ci.getProperty(accessProp, false);
				if (access) {
					// The active icon replaces the on icon only when both the icon and the active
					// property are configured. Otherwise the plain on icon is shown.
					if (activeIcon != null && activeProp != null) {
						boolean active =
								ci.getProperty(activeProp, false);
						if (active)
							return activeIcon;
					}
					return onIcon;
				} else {
					if (activeOffIcon != null && activeProp != null) {
						boolean active =
								ci.getProperty(activeProp, false);
						if (active)
							return activeOffIcon;
					}
					return offIcon;
				}
			}
		} else
			return grpIcon;
	}

	public int getColumnWidth()
	{
		return 20;
	}

	public boolean needsRepaint(String prop)
	{
		// prop must not be null. Only changes to the access or active property need a repaint.
		if (prop.equals(accessProp))
			return true;
		else if (activeProp != null && prop.equals(activeProp))
			return true;
		return false;
	}

	public void addListeners(ClientList clients, PropertyChangeListener lst)
	{
		// The list is kept for the click handlers, which dereference it. They must only run
		// between addListeners and removeListeners.
		this.clients = clients;
		clients.addClientPropertyChangeListener(accessProp, lst);
		if (activeProp != null)
			clients.addClientPropertyChangeListener(activeProp, lst);
	}

	public void removeListeners(ClientList clients, PropertyChangeListener lst)
	{
		clients.removeClientPropertyChangeListener(accessProp, lst);
		if (activeProp != null)
			clients.removeClientPropertyChangeListener(activeProp, lst);
		this.clients = null;
	}

	public void handleClick(ClientInfo ci, boolean isChair)
	{
		// XXX: Add access checking?
		if (!isChair)
			return;
		// Clicks on an unshared property are ignored.
		if (!clients.isPropertyShared(accessProp))
			return;
		boolean current = ci.getProperty(accessProp, false);
		ci.setProperty(accessProp, !current);
	}

	public void handleGroupClick(ClientGroup cg, boolean isChair)
	{
		// XXX: Add access checking?
		if (!isChair)
			return;
		if (!clients.isPropertyShared(accessProp))
			return;
		// The new value is true if any visible non-chair member lacks access. So three members
		// with true, false, true all become true, and only when all are true does a click clear
		// them all. Chairs and hidden clients are never changed.
		boolean off = false;
		Chair chair = ChairProtocol.getChair(clients);
		for (Iterator i = cg.iterator(); i.hasNext(); ) {
			ClientInfo ci = (ClientInfo)i.next();
			if (!chair.contains(ci.getAddress()) && ci.isVisible())
				off |= !ci.getProperty(accessProp, false);
		}
		// All changes go into one change set, committed once after the loop.
		PropertyChangeSet changeSet = clients.getConnection().getPropertyChangeSet();
		for (Iterator i = cg.iterator(); i.hasNext(); ) {
			ClientInfo ci = (ClientInfo)i.next();
			if (!chair.contains(ci.getAddress()) && ci.isVisible())
				ci.setProperty(changeSet, accessProp, off);
		}
		changeSet.commit();
	}

	public void handleHeaderClick(boolean isChair)
	{
		// XXX: Add access checking?
		if (!isChair)
			return;
		if (!clients.isPropertyShared(accessProp))
			return;
		// Same rule as a group click, applied to every client in the list.
		boolean off = false;
		Chair chair = ChairProtocol.getChair(clients);
		for (Iterator i = clients.iterator(); i.hasNext(); ) {
			ClientInfo ci = (ClientInfo)i.next();
			if (!chair.contains(ci.getAddress()) && ci.isVisible())
				off |= !ci.getProperty(accessProp, false);
		}
		PropertyChangeSet changeSet = clients.getConnection().getPropertyChangeSet();
		for (Iterator i = clients.iterator(); i.hasNext(); ) {
			ClientInfo ci = (ClientInfo)i.next();
			if (!chair.contains(ci.getAddress()) && ci.isVisible())
				ci.setProperty(changeSet, accessProp, off);
		}
		changeSet.commit();
	}

	protected ClientList getClientList()
	{
		return clients;
	}

	protected String getAccessProp()
	{
		return accessProp;
	}

	protected String getActiveProp()
	{
		return activeProp;
	}

	/**
	 * A missing class becomes an Error, so callers need no checked exception.
	 */
	static Class classForName(String className)
	{
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}
}
