/*
 * Keeps the conference's client and client-group records in step with network callbacks, and
 * serves as a shared-property store with three scopes. Callbacks reach the private handlers
 * through the ClientManager returned by getManager; those handlers reserve, commit, remove and
 * clear clients, and create, delete, rename and join groups. Each change clones the affected map
 * and swaps in the new reference, so iterators over the old map keep running. Clients are indexed
 * by name, by address and, when visible, by a unique display name. Property declarations,
 * definitions and listeners are routed by a scope byte: 0 goes to every client plus the default
 * client store, 1 to this list itself, and 2 to every group plus the default group store.
 */
package com.dormelio.jinx;

import com.dormelio.util.Debug;
import com.dormelio.util.StringComparator;

import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * A collection of all clients in a conference.  This class is protocol aware so
 * it intercepts all events coming from the network related to clients and updates
 * the in-memory records as appropriate.
 *
 * <p>The ClientList is the heart and soul of a shared-property store.
 * Properties can be defined that apply to any of the three "scopes":
 *
 * <ul>
 *   <li> One of the clients on the list</li>
 *   <li> One of the client groups on the list</li>
 *   <li> The entire client list, itself</li>
 * </ul>
 *
 * The one limitation of client-list properties is that they must be defined on
 * the server (only the server may be authoritative about the allowed set of
 * shared properties).
 *
 * <p>Default (inheritable) properties can be defined that apply to either the
 * set of all clients or all client groups.  Individual properties (or groups)
 * override any inherited properties of the same name.  The inheritable values
 * can then be overridden for a given client, group, or the client list,
 * itself.</p>
 */
public class ClientList extends PropertyStore {

    /**
     * Shared by byName and visible, and by the maps clear recreates, so name and display-name
     * lookups follow the same ordering.
     */
    private Comparator comparator = new StringComparator(false, 1);
    /**
     * Set by both constructors; in the no-argument form it is the placeholder passed to super,
     * read back through super.getConnection because this class overrides getConnection.
     */
    private Connection connection = null;
    /**
     * Client name to ClientInfo for every reserved or committed client; backs iterator() and
     * size(). It is replaced, never changed in place, so iterators handed out earlier stay valid.
     */
    private TreeMap byName = new TreeMap(comparator);
    /**
     * Address, as a Short key, to ClientInfo; read by get(short) and so by commit, remove and
     * joinGroup.
     */
    private HashMap byAddr = new HashMap();
    /**
     * Display name to ClientInfo, holding only clients whose isVisible was true when they were
     * reserved.
     */
    private TreeMap visible = new TreeMap(comparator);
    /**
     * Client name to assigned display name, changed in place and not reset by clear, so a client
     * reserved again under the same name is offered its earlier display name.
     */
    private HashMap display = new HashMap();
    /**
     * Inverse of display; reserve checks it to tell whether a candidate display name already
     * belongs to another client.
     */
    private HashMap revDisp = new HashMap();
    /**
     * The entry whose address equals the connection's own address; set in reserve and set to null
     * by clear.
     */
    private ClientInfo me = null;

    /**
     * Template for scope 0: commit copies it onto each client, and client-scope listeners are also
     * registered here.
     */
    private DefaultPropertyStore defaultClientProps;
    /**
     * Template for scope 2: createGroup copies it onto each new group.
     */
    private DefaultPropertyStore defaultGroupProps;
    /**
     * Property name to its scope byte, filled by declareSharedProperty and onDefineProperty; its
     * keys alone decide isPropertyDefined and getPropertyScope.
     */
    private HashMap scopeMap = new HashMap();

    /**
     * Group id, as a Short key, to ClientGroup; replaced by a modified clone under groupLock on
     * create and delete.
     */
    private HashMap groups = new HashMap();
    /**
     * Guards writes to the group map and joinGroup's reassignment; getClientGroup and
     * groupIterator read without it and see whichever map is current.
     */
    private Object groupLock = new Object();
    /**
     * Replaced by a fresh copy on each change, so the fire methods iterate it without holding
     * listenerLock.
     */
    private ArrayList listeners = new ArrayList();
    private Object listenerLock = new Object();

    /**
     * Creates a dummy ClientList for use when there is no connection.
     */
    public ClientList() {
	// An anonymous Connection with empty callbacks lets the list work without a network; it is
	// built inline because nothing may run before the super call.
	super(new Connection() {
		public void onTransmitStatus(TransmitStatusEvent ev) {}
		public void onMessage(MessageEvent ev) {}
		public void connectionStatusChanged(ConnectionEvent ev) {}
		public void activateChannel(Channel chan) {}
		public void deactivateChannel(Channel chan) {}
	    });
	connection = super.getConnection();

	// The byte names the scope each store serves, 0 for clients and 2 for groups, matching the
	// cases in the scope switches below.
	defaultClientProps = new DefaultPropertyStore
	    (connection, (byte) 0);
	defaultGroupProps = new DefaultPropertyStore
	    (connection, (byte) 2);
    }

    /**
     * Creates a new instance based on the server connection.
     *
     * @param connection the server connection
     */
    public ClientList(final Connection connection) {
	super(connection);
	this.connection = connection;

	defaultClientProps = new DefaultPropertyStore
	    (connection, (byte) 0);
	defaultGroupProps = new DefaultPropertyStore
	    (connection, (byte) 2);
    }

    public String toString() {
	// Shows only the name-keyed client map; groups are not included.
	return "ClientList: " + byName;
    }

    /** 
     * Adds a listener.   Listeners can always be added and removed,  regardless
     * of how a list is or isn't currently iterating.
     * 
     * @param lst the listener to add
     */
    public void addClientListener(final ClientListener lst) {
        Debug.lockEnter(this, "addClientListener", "listenerLock", listenerLock);
	
	synchronized (listenerLock) {
	    // replace the existing list with a copy so that any iteration
	    // in progress over the old list is not disturbed
	    ArrayList newListeners = (ArrayList)listeners.clone();
	    
	    // A listener already present is ignored and the field is left unchanged, so adding one
	    // twice still yields one call per event.
	    if (!newListeners.contains(lst)) {
		newListeners.add(lst);
		listeners = newListeners;
	    }
	}
	
        Debug.lockLeave(this, "addClientListener", "listenerLock", listenerLock);
    } 

    /**
     * Removes a listener.  Listeners can always be added and removed, regardless
     * of how a list is or isn't currently iterating.
     * 
     * @param lst the listener to remove
     */
    public void removeClientListener(final ClientListener lst) {
        Debug.lockEnter(this, "removeClientListener", "listenerLock", 
                        listenerLock);
	synchronized (listenerLock) {
	    ArrayList newListeners = (ArrayList)listeners.clone();
	    
	    // Removing an absent listener leaves the list reference as it was.
	    if (newListeners.contains(lst)) {
		newListeners.remove(lst);
		listeners = newListeners;
	    }
	}
	
        Debug.lockLeave(this, "removeClientListener", "listenerLock",
                        listenerLock);
    }

    /**
     * Builds one ClientEvent from the client's address, name and isMe flag, and passes it to each
     * listener in the current snapshot; listeners added during the loop miss this event.
     */
    void fireAddClient(final ClientInfo who) {
        ClientEvent e = new ClientEvent
	    (this, who.getAddress(), who.getName(), who.isMe());

        if (DebugFlags.CLIENTS.show()) {
            Debug.message(this, "fireAddClient", "Adding " + e);
        }

	// The listeners reference is read once; a listener that throws is logged and the rest are
	// still called.
	for (Iterator i = listeners.iterator(); i.hasNext(); ) {
	    ClientListener lst = (ClientListener)i.next();
	    
	    try {
		lst.onAddClient(e);
	    } catch (Exception ex) {
		Debug.message(this, "fireAddClient", "In onAddClient from " + lst);
		Debug.exception(this, "fireAddClient", ex, true);
	    }
        } 
    }

    /**
     * Removal counterpart of fireAddClient; remove and clear call it only for clients in state 2,
     * the state commit sets just before it fires the add.
     */
    void fireRemoveClient(final ClientInfo who) {
        ClientEvent e = new ClientEvent
	    (this, who.getAddress(), who.getName(), who.isMe());

        if (DebugFlags.CLIENTS.show()) {
            Debug.message(this, "fireRemoveClient", "Removing " + e);
        }

	for (Iterator i = listeners.iterator(); i.hasNext(); ) {
	    ClientListener lst = (ClientListener)i.next();
	    
	    try {
		lst.onRemoveClient(e);
	    } catch (Exception ex) {
		Debug.message(this, "fireRemoveClient", "In onRemoveClient from " + lst);
		Debug.exception(this, "fireRemoveClient", ex, true);
	    }
        } 
    }

    /**
     * Returns the held connection, which in the no-argument form is the placeholder given to
     * super.
     */
    public Connection getConnection() { return connection; }

    /**
     * Adapts protocol callbacks to the private handlers. clientReserve passes a null display name
     * so reserve derives one, and a reserved client is announced only when clientCommit arrives
     * for its address.
     */
    protected ClientManager getManager() {
        return new ClientManager() {
		public void clientClear() {
		    clear();
		}
		public void clientAdd(String nm, String disp, 
				      short addr, short grp) {
		    add(nm, disp, addr, grp);
		}
		public void clientReserve(String nm, short addr, short grp) {
		    reserve(nm, null, addr, grp);
		}
		public void clientCommit(short addr) {
		    commit(addr);
		}
		public void clientRemove(short addr) {
		    remove(addr);
		}
		public void groupCreate(short id, String nm, boolean tmp) {
		    createGroup(id, nm, tmp);
		}
		public void groupDelete(short id) {
		    deleteGroup(id);
		}
		public void groupRename(short id, String nm) {
		    renameGroup(id, nm);
		}
		public void groupJoin(short id, short addr) {
		    joinGroup(id, addr);
		}
		public void clientSendPropertyDefs(short addr) {
		    sendPropertyDefs(addr);
		}
		public void clientSendProperties(short addr) {
		    sendProperties(addr);
		}
	    };
    }

/////////// CLIENT GROUP HANDLER

    /**
     * Lookup a group by its unique identifier
     * @param id the group identifier
     */
    public ClientGroup getClientGroup(short id) {
        // Reads the current map without groupLock and returns null for an unknown id.
        ClientGroup grp = (ClientGroup)groups.get(ShortList.get(id));
	return grp;
    }

    /**
     * Looks up a group by its name.
     *
     * @param name the name of the group (not the subject name)
     *
     * @return the group or null if there is no group by that name
     */
    public ClientGroup getClientGroup(String name) {
	// Replaces a null name so the equals call cannot throw; the scan is linear and returns the
	// first group whose name matches.
	if (name == null) {
	    name = "";
	}
	
	for (Iterator i = groups.values().iterator(); i.hasNext(); ) {
	    ClientGroup grp = (ClientGroup)i.next();

	    if (name.equals(grp.getName())) {
		return grp;
	    }
	}

        return null;
    }

    /**
     * Iterates the map current at the call; later creates and deletes swap in a new map and leave
     * this iterator untouched.
     */
    public Iterator groupIterator() {
        return groups.values().iterator();
    }

    public int getGroupCount() {
        return groups.size();
    }

    /**
     * Throws IllegalArgumentException on a duplicate id or name before any change, then publishes
     * a cloned map holding the new group. The create event and the copy of group defaults run
     * after the lock is released.
     */
    private void createGroup(short id, String name, boolean isTransient) {
        ClientGroup newGrp = new ClientGroup(connection, id, name, 
					     isTransient);

        Debug.lockEnter(this, "createGroup", "groupLock", groupLock);

	try {
	    synchronized (groupLock) {
		Iterator i = groupIterator();
		while (i.hasNext()) {		   
		    ClientGroup grp = (ClientGroup)i.next();

		    if (id == grp.getGroupID()) {
			throw new IllegalArgumentException
			    ("Client group id " + id + " already exists.");
		    }

		    if (name.equals(grp.getName())) {
			throw new IllegalArgumentException
			    ("Client group named '" + name + "' already exists.");
		    }	
		}

		// Copy, modify, then assign in one step, so readers never see a half-updated map.
		HashMap newGroups = (HashMap)groups.clone();
		newGroups.put(new Short(id), newGrp);
		groups = newGroups;
	    }
	} finally {
	    Debug.lockLeave(this, "createGroup", "groupLock", groupLock);
	}

	// Listeners hear of the group before defaultGroupProps.copy gives it the declared group
	// properties.
	connection.fireCreateGroup(newGrp);
	defaultGroupProps.copy(newGrp);
    }

    /**
     * Moves each member to group 0 through joinGroup, resets the group's properties and fires the
     * delete. In every case, including an unknown id or an exception in those steps, the finally
     * block drops the id from the map.
     */
    private void deleteGroup(short id) {
        ClientGroup grp = getClientGroup(id);

        try {
        if (grp != null) {
	    /* remove all clients from deleted group */
	    Iterator i = grp.iterator();

            while (i.hasNext()) {
                ClientInfo ci = (ClientInfo) i.next();
                // Each move fires a join event from this group to group 0's entry, which is null
                // when no group 0 is in the map.
                joinGroup((short) 0, ci.getAddress());
            }

	    grp.resetProperties();
	    connection.fireDeleteGroup(grp);
        }
        } finally {
        Debug.lockEnter(this, "deleteGroup", "groupLock", groupLock);
   
	synchronized (groupLock) {
	    HashMap groupsCopy = (HashMap)groups.clone();
	    groupsCopy.remove(new Short(id));
	    groups = groupsCopy;
	}
        Debug.lockLeave(this, "deleteGroup", "groupLock", groupLock);
        }
    }

    /**
     * Under groupLock, checks that the group exists and that no other group already has the new
     * name. Renaming a group to its own name passes because the group itself is skipped. The
     * rename event fires after the lock is released.
     */
    private void renameGroup(short id, String nm) {
        String old = null;
	ClientGroup grp = null;

	Debug.lockEnter(this, "renameGroup", "groupLock", groupLock);
	
	try {
	    synchronized (groupLock) {
		grp = (ClientGroup)groups.get(ShortList.get(id));

		if (grp == null) {
		    throw new IllegalArgumentException
			("Group " + id + " does not exist.");
		}

		// Captured before setName so the event can report the previous name.
		old = grp.getName();
		
		/* check if already exists */
		for (Iterator i = groups.values().iterator(); i.hasNext(); ) {
		    ClientGroup cg = (ClientGroup)i.next();

		    if ((cg != grp) && (nm.equals(cg.getName()))) {
			throw new IllegalArgumentException
			    ("Group '" + nm + "' already exists.");
		    }
		}

		grp.setName(nm);
	    }
	} finally {
	    Debug.lockLeave(this, "renameGroup", "groupLock", groupLock);
	}

        connection.fireRenameGroup(grp, old);
    }

    /**
     * Returns without an event for an unknown address or a join to the current group. Either group
     * lookup may yield null for an id not in the map, and fireJoinGroup receives those nulls as
     * they are.
     */
    private void joinGroup(short id, short addr) {
        ClientInfo ci = get(addr);

        if (ci == null) {
            return; // couldn't find the client with the specified address
        }

        if (ci.getGroupID() == id) {
            return; // already in the requested group
        }

	ClientGroup grp = null;
	ClientGroup prev = null;

        Debug.lockEnter(this, "joinGroup", "groupLock", groupLock);
	
	synchronized (groupLock) {
	    grp = getClientGroup(id);
	    // Read before setGroupID so prev is the group being left.
	    prev = getClientGroup(ci.getGroupID());
	    ci.setGroupID(id);
	}
	
        Debug.lockLeave(this, "joinGroup", "groupLock", groupLock);
        connection.fireJoinGroup(ci, prev, grp);
    }

/////////// PEER CLIENT CREATION AND DELETION

    private void add(String name, String disp, short addr, short grp) {
	reserve(name, disp, addr, grp);
	commit(addr);
    }

    /**
     * Creates the ClientInfo, indexes it by name and address and, if it is visible, by a display
     * name unique within revDisp; it ends in state 1, which commit requires. A later reserve with
     * the same name or address overwrites that map entry.
     */
    private void reserve(String name, String disp, short addr, short grp) {
	boolean isMe = false;

	if (DebugFlags.CLIENTS.show()) {
	    Debug.message(this, "reserve", 
			  "Reserving " + name + " on client list");
	}

	// The client whose address matches the connection's own becomes me.
	if (addr == connection.getAddress()) {
	    isMe = true;
	}

	ClientInfo info = new ClientInfo(connection, name, addr, isMe);
	info.setGroupID(grp);

	// A display name from the caller wins; otherwise one remembered from an earlier reserve of the
	// same client name is reused.
	if (disp != null) {
	    info.setDisplayName(disp);
	} else if (display.containsKey(name)) {
	    info.setDisplayName((String)display.get(name));
	}

	/* add the new client into lookup maps */
        Debug.lockEnter(this, "reserve", null, this);
	synchronized (this) {
	    if (isMe) {
		me = info;
	    }

	    // Every map change is made on a copy under the monitor and published by reassignment, so
	    // iterators from iterator() or visibleIterator() keep their snapshot.
	    TreeMap byNameCopy = (TreeMap)byName.clone();
	    HashMap byAddrCopy = (HashMap)byAddr.clone();

	    byNameCopy.put(name, info);
	    byAddrCopy.put(new Short(addr), info);

	    byName = byNameCopy;
	    byAddr = byAddrCopy;

	    if (info.isVisible()) {
		TreeMap visibleCopy = (TreeMap)visible.clone();

		// Only derived names are made unique; a display name passed in is used as given.
		if (disp == null) { 
		    String base = info.getDisplayName();
		    disp = base;
		    String check;
		    int oi = 1;

		    /* construct a display name for this client by appending a
		     * number to the end of basic display name (getDisplayName)
		     * makes the name unique
		     */
		    while (((check = (String)revDisp.get(disp)) != null) &&
			   !check.equals(name)) {
			// Example: if base "Ann" belongs to another client, the loop tries "Ann #2", then "Ann
			// #3", and stops at a name with no revDisp entry or whose entry is this client's own
			// name; the pre-increment makes the first suffix 2.
			disp = base + " #" + ++oi;
			info.setDisplayName(disp);
		    }
		}

		// Recorded in both directions, so later reserves see the name as taken and the same client
		// name maps back to it.
		display.put(name, disp);
		revDisp.put(disp, name);

		visibleCopy.put(disp, info);
		visible = visibleCopy;
	    }

	    // State 1 is the reserved state commit checks for; no listener has been told of the client
	    // yet.
	    info.setState((byte) 1);
	}
        Debug.lockLeave(this, "reserve", null, this);
    }

    /**
     * Ignores an unknown address, but throws IllegalStateException for a known client not in state
     * 1, for example on a second commit. On success the client moves to state 2, receives the
     * default client properties, and only then is announced.
     */
    private void commit(short addr) {
	ClientInfo ci = get(addr);

	if (ci == null) {
	    return;
	}

	if (DebugFlags.CLIENTS.show()) {
	    Debug.message(this, "commit", 
			  "Committing " + ci.getName() + " on client list");
	}

	if (ci.getState() != 1) {
	    throw new IllegalStateException
		("Commit of client " + ci.getName() + 
		 " when not in the Reserved state.");
	}

	ci.setState((byte) 2);
	defaultClientProps.copy(ci);
	fireAddClient(ci);
    }

    /**
     * Removing our own client clears the whole list, groups included. For any other client, only
     * one in state 2 gets its properties reset and a removal event; a merely reserved one is
     * dropped silently. The group id is then set to -32767 with no join event, the client leaves
     * all three indexes, and it is marked state 3.
     */
    private void remove(short addr) {
	ClientInfo ci = get(addr);

	if (ci == null) {
	    return;
	}

        // Read before any change because they are the keys into byName and visible.
        String name = ci.getName();
        String vName = ci.getDisplayName();

        if (DebugFlags.CLIENTS.show()) {
            Debug.message(this, "remove", 
			  "Removing " + name + " from client list.");
        }
            
        if (me == ci) {
            /* if it's me, clear everything else also */
            clear();
	} else {
            if (ci.getState() == 2) {  
		ci.resetProperties();
		fireRemoveClient(ci);
	    }

            /* remove the client from the client group */
            ci.setGroupID((short) -32767);

            Debug.lockEnter(this, "remove", null, this);
	    synchronized (this) {
		TreeMap byNameCopy = (TreeMap)byName.clone();
		HashMap byAddrCopy = (HashMap)byAddr.clone();
		TreeMap visibleCopy = (TreeMap)visible.clone();

		byNameCopy.remove(name);
		byAddrCopy.remove(new Short(ci.getAddress()));
		visibleCopy.remove(vName);

		byName = byNameCopy;
		byAddr = byAddrCopy;
		visible = visibleCopy;
	    }

            Debug.lockLeave(this, "remove", null, this);

            /* (could be in Reserved state) */
            ci.setState((byte) 3);
        }
    }

/////////// PUBLIC API

    public Iterator iterator() {
        // Iterates the byName snapshot current at the call, in comparator order; later reserves
        // and removals are not reflected.
        return byName.values().iterator();
    }

    /**
     * Same snapshot rule as iterator(), over visible clients in display-name order.
     */
    public Iterator visibleIterator() {
        return visible.values().iterator();
    }

    /**
     * Reads the field under the same monitor that reserve, remove and clear hold when they swap
     * it.
     */
    public ClientInfo get(String name) {
        Debug.lockEnter(this, "get", null, this);
	ClientInfo ci;

	synchronized (this) {
	    ci = (ClientInfo)byName.get(name);
	}

	Debug.lockLeave(this, "get", null, this);
        return ci;
    }

    /**
     * Returns null for an unknown address; commit, remove and joinGroup rely on that to skip such
     * callbacks.
     */
    public ClientInfo get(short addr) {
        Debug.lockEnter(this, "get", null, this);
	ClientInfo ci;

	synchronized (this) {
	    ci = (ClientInfo)byAddr.get(ShortList.get(addr));
	}

        Debug.lockLeave(this, "get", null, this);
        return ci;
    }

    /**
     * Looks up by display name, not by client name.
     */
    public ClientInfo getVisible(String name) {
        Debug.lockEnter(this, "getVisible", null, this);
	ClientInfo ci;

	synchronized (this) {
	    ci = (ClientInfo)visible.get(name);
	}

	Debug.lockLeave(this, "getVisible", null, this);
	return ci;
    }

    /**
     * Counts every indexed client, reserved or committed, visible or not.
     */
    public int size() {
        Debug.lockEnter(this, "size", null, this);
	int count;

	synchronized (this) {
	    count = byName.size();
	}

        Debug.lockLeave(this, "size", null, this);
        return count;
    }

    public int getVisibleSize() {
        Debug.lockEnter(this, "getVisibleSize", null, this);
	int count;

	synchronized (this) {
	    count = visible.size();
	}

        Debug.lockLeave(this, "getVisibleSize", null, this);
        return count;
    }

    /**
     * Deletes each group in turn, announces removal of clients in state 2, marks every client
     * state 3, then installs empty maps and drops me. The group loop always ends, because
     * deleteGroup removes the id in its finally block even when a step throws.
     */
    private void clear() {
	/* remove all groups */
	while (!groups.isEmpty()) {
	    try {
		// Takes whichever key comes first; the order does not matter because every group is
		// deleted.
		Short id = (Short)groups.keySet().iterator().next();
		deleteGroup(id.shortValue());
            } catch (Exception ex) {
                /* ignore */
            }
        }

	/* remove all clients and announce that they have been removed */
	for (Iterator i = byName.values().iterator(); i.hasNext(); ) {
	    ClientInfo ci = (ClientInfo)i.next();

	    // Same rule as remove: only clients announced by commit are announced as leaving.
	    if (ci.getState() == 2) {  
		ci.resetProperties();
		fireRemoveClient(ci);
	    }

	    /* (could be in Reserved state) */
	    ci.setState((byte) 3);
        }

	/* clear out all collections */
        Debug.lockEnter(this, "clear", null, this);

	synchronized (this) {
	    // New maps rather than cleared ones, so iterators handed out earlier keep their old
	    // contents.
	    byName = new TreeMap(comparator);
	    byAddr = new HashMap();
	    visible = new TreeMap(comparator);
	    groups = new HashMap();
	    me = null;
	}

        Debug.lockLeave(this, "clear", null, this);
    }

    /**
     * Gets my own client from the list.
     *
     * @return my client
     */
    public ClientInfo getMyClient() { return me; }

    /**
     * A convenience method that is equivalent to getMyClient().getName().
     *
     * @return my name
     */
    public String getMyName() {
        // Reads me once into a local, so a concurrent clear cannot null it between the check and
        // the call.
        ClientInfo ci = me;

        if (ci == null) {
            return null;
        }

        return ci.getName();
    }

    /**
     * Returns the display name reserve settled on, which may carry a numeric suffix, or null while
     * our own client is absent.
     */
    public String getMyDisplayName() {
	ClientInfo ci = me;

	if (ci == null) {
	    return null;
	}

	return ci.getDisplayName();
    }

    /**
     * A convenience method that is equivalent to 
     * getMyClient().getAddress().
     *
     * @return my address
     */
    public short getMyAddress() {
        ClientInfo ci = me;

        if (ci == null) {
            // The same value that remove writes as a removed client's group id and that the source
            // accessors return for a wrong type.
            return -32767;
        }

        return ci.getAddress();
    }

    /**
     * Returns the group of my own client.
     *
     * @return my group
     */
    public ClientGroup getMyGroup() {
	// Null when our client is absent or its group id is not in the map.
	return (ClientGroup)groups.get(ShortList.get(getMyGroupID()));
    }

    /**
     * A convenience method that is equivalent to
     * getMyClient().getGroupID().
     *
     * @return my group ID
     */
    public short getMyGroupID()
    {
        ClientInfo ci = me;

        if (ci == null)
        {
            return -32767;
        }

        return ci.getGroupID();
    }

    /**
     * False until our own client is reserved, so the server-only checks below fail before then.
     */
    public boolean isServer()
    {
        ClientInfo ci = me;

        if (ci == null)
        {
            return false;
        }

        return ci.isServer();
    }

/////////// PROPERTY STORE IMPL

    public boolean isPropertyDefined(String name)
    {
        // Only names declared or defined through this class count, since scopeMap is their single
        // registry.
        return scopeMap.containsKey(name);
    }

    public byte getPropertyScope(String name)
    {
        // Throws for an undefined name rather than returning a default scope.
        Byte scope = (Byte)scopeMap.get(name);

        if (scope != null)
        {
            return scope.byteValue();
        }
        else
        {
            throw new IllegalArgumentException
                ("Unknown property '" + name + "'");
        }
    }

    /**
     * Shared if any of the three stores marks it so: the list itself, the client defaults or the
     * group defaults.
     */
    public boolean isPropertyShared(String name)
    {
        return isShared(name) ||
	    defaultClientProps.isShared(name) ||
            defaultGroupProps.isShared(name);
    }

    /**
     * Server only. Rejects a name already on the list or in the client defaults, then registers it
     * for the scope. For scopes 0 and 2 the default store assigns the id and each existing client
     * or group gets the property under it; later ones get it through copy. The scope is recorded
     * last, so an invalid scope throws with scopeMap unchanged.
     */
    public void declareSharedProperty
        (String name, byte scope, Serializable defaultValue)
    {
        if (!isServer())
        {
            throw new IllegalStateException
                ("Shared properties may only be declared on the server.");
        }

        if (contains(name) || defaultClientProps.contains(name))
        {
            throw new IllegalArgumentException
                ("Property " + name + " is already declared.");
        }

	short id;

	switch (scope) {
	case 0:
            id = defaultClientProps.declareSharedProperty(name, defaultValue);

	    for (Iterator i = byName.values().iterator(); i.hasNext(); ) {
		ClientInfo ci = (ClientInfo)i.next();
		ci.defineSharedProperty(name, id, defaultValue);
	    }
            break;

	case 1:
            // Scope 1 uses the inherited two-argument declareSharedProperty on this store itself.
            declareSharedProperty(name, defaultValue);
            break;

	case 2:
            id = defaultGroupProps.declareSharedProperty(name, defaultValue);

	    for (Iterator i = groups.values().iterator(); i.hasNext(); ) {
		ClientGroup cg = (ClientGroup)i.next();
		cg.defineSharedProperty(name, id, defaultValue);
	    }
            break;

	default:
            throw new IllegalArgumentException
                ("Invalid scope: " + scope);
	}

	scopeMap.put(name, Bytes.get(scope));
    }

    /**
     * Server only; the name must be defined and shared. The controller is set on the default store
     * for the scope and on each client or group that exists now.
     */
    public void setPropertyAccessController
        (String name, PropertyAccessController ctl)
    {
        if (!isServer())
        {
            throw new IllegalStateException
                ("Shared properties may only have access "
                 + "controllers on the server.");
        }

        if (!isPropertyDefined(name))
        {
            throw new IllegalArgumentException
                ("Property '" + name + "' is not defined.");
        }

        if (!isPropertyShared(name))
        {
            throw new IllegalArgumentException
                ("The '" + name + "' property is not shared and"
                 + " may not have an access controller defined for it.");
        }

        // scopeMap holds only 0, 1 or 2, because both paths that fill it throw or return on any
        // other scope, so every stored scope reaches a case.
        switch (getPropertyScope(name))
        {
        case 0:
            defaultClientProps.setAccessController(name, ctl);

	    for (Iterator i = byAddr.values().iterator(); i.hasNext(); ) {
		ClientInfo ci = (ClientInfo)i.next();
		ci.setAccessController(name, ctl);
	    }
            break;

        case 1:
            setAccessController(name, ctl);
            break;

        case 2:
            defaultGroupProps.setAccessController(name, ctl);
	    for (Iterator i = groups.values().iterator(); i.hasNext(); ) {
		ClientGroup cg = (ClientGroup)i.next();
		cg.setAccessController(name, ctl);
	    }
            break;
        }
    }

/////////// PROPERTY INITIALIZATION

    private void sendPropertyDefs(short to)
    {
        // Writes this list's definitions, then the client defaults, then the group defaults into
        // one object stream in that order, and sends it to the given address. When all three
        // report zero, nothing is sent.
        ProtocolBuffer buf = ProtocolBuffer.getInstance();
        int count = 0;

        try
        {
            ObjectOutputStream out =
                new ObjectOutputStream(buf.addPayload());

            count += encodePropertyDefs(out);
            count += defaultClientProps.encodePropertyDefs(out);
            count += defaultGroupProps.encodePropertyDefs(out);

            if (count > 0)
            {
                connection.sendPropertyDef(out, buf, to);
            }
            else
            {
                // Nothing was written, so the stream is closed and the buffer disposed instead of
                // sent.
                out.close();
                buf.dispose();
            }
        }
        catch (IOException ex)
        {
            Debug.exception(this, "sendPropertyDefs", ex, true);
        }
    }

    /**
     * Writes the current property values of every client except the recipient, then of every
     * group, each encoded with its default store passed in. The counts are summed, and zero means
     * nothing is sent.
     */
    private void sendProperties(short to)
    {
        ProtocolBuffer buf = ProtocolBuffer.getInstance();
        int count = 0;

        try
        {
            ObjectOutputStream out =
                new ObjectOutputStream(buf.addPayload());

            for (Iterator i = iterator(); i.hasNext(); )
            {
                ClientInfo ci = (ClientInfo)i.next();

                // The recipient is skipped, so it is not sent values for its own entry.
                if (ci.getAddress() != to)
                {
                    count += ci.encodeProperties(out, defaultClientProps);
                }
            }

            for (Iterator i = groupIterator(); i.hasNext(); )
            {
                ClientGroup cg = (ClientGroup)i.next();
                count += cg.encodeProperties(out, defaultGroupProps);
            }

            if (count > 0)
            {
                connection.sendProperty(out, buf, to);
            }
            else
            {
                out.close();
                buf.dispose();
            }
        }
        catch (IOException ex)
        {
            Debug.exception(this, "sendProperties", ex, true);
        }
    }

    /**
     * Applies a definition from the network whose id is already chosen; unlike
     * declareSharedProperty it does no server or duplicate check. An unknown scope is logged and
     * leaves scopeMap untouched. For scopes 0 and 2, existing members get the property before the
     * default store does.
     */
    void onDefineProperty(String name, short id, byte scope, Serializable value)
    {
        switch (scope)
        {
        case 0:
	    for (Iterator i = iterator(); i.hasNext(); )
            {
                ClientInfo ci = (ClientInfo)i.next();
                ci.defineSharedProperty(name, id, value);
            }

            defaultClientProps.defineSharedProperty(name, id, value);
	    break;

        case 1:
            defineSharedProperty(name, id, value);
            break;

        case 2:
            for (Iterator i = groupIterator(); i.hasNext(); )
            {
                ClientGroup cg = (ClientGroup)i.next();
                cg.defineSharedProperty(name, id, value);
            }

            defaultGroupProps.defineSharedProperty(name, id, value);
            break;

        default:
            Debug.error(this, "onDefineProperty",
                        "Invalid property scope " + scope);
            return;
        }

        scopeMap.put(name, Bytes.get(scope));
    }

/////////// EVENT HANDLERS

    public void addPropertyChangeListener
        (byte scope, PropertyChangeListener lst)
    {
        // Routes by scope byte and throws for anything but 0, 1 or 2; scope 1 goes to the
        // inherited one-argument form on this list itself.
        switch (scope)
        {
        case 0:
            addClientPropertyChangeListener(lst);
            break;

        case 1:
            addPropertyChangeListener(lst);
            break;

        case 2:
            addGroupPropertyChangeListener(lst);
            break;

        default:
            throw new IllegalArgumentException
                ("Invalid property scope: " + scope);
        }
    }

    public void addPropertyChangeListener
        (String prop, byte scope, PropertyChangeListener lst)
    {
        // Same routing as the overload above, limited to the named property.
        switch (scope)
        {
        case 0:
            addClientPropertyChangeListener(prop, lst);
            break;

        case 1:
            addPropertyChangeListener(prop, lst);
            break;

        case 2:
            addGroupPropertyChangeListener(prop, lst);
            break;

        default:
            throw new IllegalArgumentException
                ("Invalid property scope: " + scope);
        }
    }

    /**
     * Removal counterpart of the scope-routed add, with the same scope rules.
     */
    public void removePropertyChangeListener
        (byte scope, PropertyChangeListener lst)
    {
        switch (scope)
        {
        case 0:
            removeClientPropertyChangeListener(lst);
            break;

        case 1:
            removePropertyChangeListener(lst);
            break;

        case 2:
            removeGroupPropertyChangeListener(lst);
            break;

        default:
            throw new IllegalArgumentException
                ("Invalid property scope: " + scope);
        }
    }

    /**
     * Removal counterpart of the named-property add, with the same scope rules.
     */
    public void removePropertyChangeListener
        (String prop, byte scope, PropertyChangeListener lst)
    {
        switch (scope)
        {
        case 0:
            removeClientPropertyChangeListener(prop, lst);
            break;

        case 1:
            removePropertyChangeListener(prop, lst);
            break;

        case 2:
            removeGroupPropertyChangeListener(prop, lst);
            break;

        default:
            throw new IllegalArgumentException
                ("Invalid property scope: " + scope);
        }
    }

    /**
     * Registers on the default client store and on each client in byName at the call; this loop
     * does not reach clients reserved afterwards.
     */
    public void addClientPropertyChangeListener(PropertyChangeListener lst)
    {
        defaultClientProps.addPropertyChangeListener(lst);

	for (Iterator i = iterator(); i.hasNext(); )
        {
            ClientInfo ci = (ClientInfo)i.next();
            ci.addPropertyChangeListener(lst);
        }
    }

    public void addClientPropertyChangeListener(String prop, 
						PropertyChangeListener lst)
    {
        defaultClientProps.addPropertyChangeListener(prop, lst);

        for (Iterator i = iterator(); i.hasNext(); )
        {
            ClientInfo ci = (ClientInfo)i.next();
            ci.addPropertyChangeListener(prop, lst);
        }
    }

    /**
     * Removes from the default client store and from each client in byName at the call.
     */
    public void removeClientPropertyChangeListener(PropertyChangeListener lst)
    {
        defaultClientProps.removePropertyChangeListener(lst);

        for (Iterator i = iterator(); i.hasNext(); )
        {
            ClientInfo ci = (ClientInfo)i.next();
            ci.removePropertyChangeListener(lst);
        }
    }

    public void removeClientPropertyChangeListener(String prop,
						   PropertyChangeListener lst)
    {
        defaultClientProps.removePropertyChangeListener(prop, lst);

        for (Iterator i = iterator(); i.hasNext(); )
        {
            ClientInfo ci = (ClientInfo)i.next();
            ci.removePropertyChangeListener(prop, lst);
        }
    }

    /**
     * Registers on the default group store and on each group in the current map.
     */
    public void addGroupPropertyChangeListener(PropertyChangeListener lst)
    {
        defaultGroupProps.addPropertyChangeListener(lst);

        for (Iterator i = groupIterator(); i.hasNext(); )
        {
            ClientGroup cg = (ClientGroup)i.next();
            cg.addPropertyChangeListener(lst);
        }
    }

    public void addGroupPropertyChangeListener(String prop, 
					       PropertyChangeListener lst)
    {
        defaultGroupProps.addPropertyChangeListener(prop, lst);

        for (Iterator i = groupIterator(); i.hasNext(); )
        {
            ClientGroup cg = (ClientGroup)i.next();
            cg.addPropertyChangeListener(prop, lst);
        }
    }

    /**
     * Removes from the default group store and from each group in the current map.
     */
    public void removeGroupPropertyChangeListener(PropertyChangeListener lst)
    {
        defaultGroupProps.removePropertyChangeListener(lst);

        for (Iterator i = groupIterator(); i.hasNext(); )
        {
            ClientGroup cg = (ClientGroup)i.next();
            cg.removePropertyChangeListener(lst);
        }
    }

    public void removeGroupPropertyChangeListener(String prop, 
						  PropertyChangeListener lst)
    {
        defaultGroupProps.removePropertyChangeListener(prop, lst);

        for (Iterator i = groupIterator(); i.hasNext(); )
        {
            ClientGroup cg = (ClientGroup)i.next();
            cg.removePropertyChangeListener(prop, lst);
        }
    }

/////////// SOURCE ACCESSORS

    public short getPropertyOwner(Object src)
    {
        // Returns the address when src is a ClientInfo and -32767 for any other type. A null src
        // passes the cast and then throws NullPointerException at getAddress.
        try
        {
            ClientInfo ci = (ClientInfo)src;
            return ci.getAddress();
        }
        catch (ClassCastException ccx)
        {
            return -32767;
        }
    }

    /**
     * Returns the group id when src is a ClientGroup and -32767 for any other type; a null src
     * throws NullPointerException at getGroupID.
     */
    public short getPropertyGroup(Object src)
    {
        try
        {
            ClientGroup cg = (ClientGroup)src;
            return cg.getGroupID();
        }
        catch (ClassCastException ccx)
        {
            return -32767;
        }
    }
}
