package com.dormelio.groupware;

import java.util.EventObject;

/**
 * An event used to notify listeners about changes in the status state of the
 * various UI elements of a GroupWare module.  What is provided here are the
 * identifiers used by the event.  Users of this class can use this information
 * to process the change in the status of whatever element they are dealing
 * with in their listener.
 *
 */
@SuppressWarnings("serial")
public class ModuleUIStatusEvent extends EventObject {
	/**
	 * Set this value as the <code>element</code> field of an event to indicate
	 * it is invalid or was not set.
	 */
	public static final int INVALID           = 0;

	/**
	 * Set this value as the <code>element</code> field of an event to indicate
	 * it applies to the module identified as the source.
	 */
	public static final int CONTAINER_ELEMENT = 1;

	/**
	 * Set this value as the <code>element</code> field of an event to indicate
	 * it applies to the parent module connected to the module identified as
	 * the source.
	 */
	public static final int PARENT_ELEMENT    = 2;

	/**
	 * Set this value as the <code>element</code> field of an event to indicate
	 * it applies to the displayable column connected to the module identified
	 * as the source.
	 */
	public static final int COLUMN_ELEMENT    = 3;

	/**
	 * Set this value as the <code>element</code> field of an event to indicate
	 * it applies to the menu connected to the module identified as the source.
	 */
	public static final int MENU_ELEMENT      = 4;

	/**
	 * Set this value as the <code>element</code> field of an event to indicate
	 * it applies to the popup menu connected to the module identified as the
	 * source.
	 */
	public static final int PI_MENU_ELEMENT   = 5;

	/**
	 * Set this value as the <code>element</code> field of an event to indicate
	 * it applies to the toolbar connected to the module identified as the
	 * source.
	 */
	public static final int TOOLBAR_ELEMENT   = 6;

	/**
	 * Set this value as the <code>element</code> field of an event to indicate
	 * it applies to the status bar connected to the module identified as the
	 * source.
	 */
	public static final int STATUS_BAR_ELEMENT = 7;

	/**
	 * Set this value as the <code>element</code> field of an event to indicate
	 * it applies to the mini controller component of the module identified as
	 * the source.
	 */
	public static final int AUX_CON_ELEMENT        = 8;

	/**
	 * Set this value as the <code>element</code> field of an event to indicate
	 * it applies to the mini controller content visual component of the module
	 * identified as the source.
	 */
	public static final int AUX_CON_CONTENT_ELEMENT = 9;

	/**
	 * Set this value as the <code>newState</code> field of an event to indicate
	 * that the specified part of the module is being shown or has been shown.
	 */
	public static final int STATE_SHOWN        = 1;

	/**
	 * Set this value as the <code>newState</code> field of an event to indicate
	 * that the specified part of the module is being embedded into its parent
	 * or has been embedded.
	 */
	public static final int STATE_EMBEDDED     = 2;

	/**
	 * Set this value as the <code>newState</code> field of an event to indicate
	 * that the specified part of the module is being detached from its parent
	 * or has been.
	 */
	public static final int STATE_DETACHED     = 3;

	/**
	 * Set this value as the <code>newState</code> field of an event to indicate
	 * that the specified part of the module is being unlocked from its parent
	 * or has been.
	 */
	public static final int STATE_UNLOCKED     = 4;

	/**
	 * Set this value as the <code>newState</code> field of an event to indicate
	 * that the specified part of the module is being oriented horizontally
	 * or has been.
	 */
	public static final int STATE_HORIZONTAL   = 5;

	/**
	 * Set this value as the <code>newState</code> field of an event to indicate
	 * that the specified part of the module is being oriented vertically
	 * or has been.
	 */
	public static final int STATE_VERTICAL     = 6;

	/**
	 * Set this value as the <code>newState</code> field of an event to indicate
	 * that the specified part of the module is being activated or has been.
	 */
	public static final int STATE_ACTIVE       = 7;

	/**
	 * Set this value as the <code>newState</code> field of an event to indicate
	 * that the specified part of the module is being deactivated or has been.
	 */
	public static final int STATE_INACTIVE     = 8;

	/**
	 * Set this value as the <code>newState</code> field of an event to indicate
	 * that the specified part of the module is being hidden or has been.
	 */
	public static final int STATE_HIDDEN       = 9;

	/**
	 * Set this value as the <code>newState</code> field of an event to indicate
	 * that the specified part of the module is being disabled or has been.
	 */
	public static final int STATE_DISABLED     = 10;

	/**
	 * Set this value as the <code>newState</code> field of an event to indicate
	 * that the specified part of the module is being iconified or has been or
	 * is in its iconified state.
	 */
	public static final int STATE_ICONIFIED    = 11;

	/**
	 * Set this value as the <code>newState</code> field of an event to indicate
	 * that the specified module is being closed or has been.
	 */
	public static final int STATE_CLOSED       = 12;

	/**
	 * Set this value as the <code>newState</code> field of an event to indicate
	 * that the specified part is now presented or is not presented.
	 */
	public static final int STATE_PRESENTED    = 13;

	/**
	 * Set this value as the <code>newState</code> field of an event to indicate
	 * that the specified part of the module has changed to some unspecified
	 * other state.
	 */
	public static final int STATE_OTHER        = 14;

	/** The textual names of the various elements for <code>toString()</code>. */
	private static final String ELEMENT_NAMES[] = { "Invalid", "Container",
			"Parent", "Column", "Menu", "PI Menu", "Toolbar", "Status Bar",
			"Mini-controller", "Mini-content" };

	/** The textual names of the various states for <code>toString()</code>. */
	private static final String STATE_NAMES[]   = { "Invalid", "Shown",
			"Embedded", "Detached", "Unlocked", "Horizontal", "Vertical",
			"Active", "Inactive", "Hidden", "Disabled", "Iconified", "Closed",
			"Presented", "Other" };

	/** The indicator of the previous state of the element. */
	private int oldState;

	/** The indicator of the new state of the element. */
	private int newState;

	/** The indicator describing the element to which this event applies. */
	private int element;

	/**
	 * An indicator describing whether the element is available for use.
	 */
	private boolean available;

	/**
	 * Create a new event to describe the specified changes to the particular
	 * element of the specified source module.
	 *
	 * @param source   the module that is the source of the event.
	 * @param oldState the identifier of the state that the element was in
	 *  before the change.
	 * @param newState the identifier of the state that the element is now in
	 *  after the change.
	 * @param element  the identifier of the element in the module to which the
	 *  change applies.
	 * @param available An indicator describing whether the element is available
	 *  for use.
	 */
	public ModuleUIStatusEvent(Object source, int oldState, int newState,
							   int element, boolean available) {
		// EventObject rejects a null source with an IllegalArgumentException, so every event must
		// name the module it comes from.
		super(source);

		// The identifiers are stored as given and never checked against the constants. An unknown
		// value only shows up as "Element#n" or "State#n" in toString.
		this.oldState  = oldState;
		this.newState  = newState;
		this.element   = element;
		this.available = available;
	}


	/**
	 * Return an indicator describing whether the element is available for use.
	 *
	 * @return <code>true</code> if and only if the specified element
	 *  is available to be used.
	 */
	public boolean isAvailable() {
		// This flag is kept separately from the states. An element may be reported unavailable
		// whatever its newState is.
		return available;
	}


	/**
	 * Return an identifier describing the element of the event source to which
	 * the event applies.
	 * 
	 * @return an identifier for the element to which the event applies.
	 */
	public int getElement() {
		// This is expected to be one of the *_ELEMENT constants. INVALID (0) means the element was
		// not set.
		return element;
	}


	/**
	 * Return the identifier of the state that the component of the specific
	 * element of the source module is now in.
	 *
	 * @return the identifier for the state.
	 */
	public int getNewState() {
		return newState;
	}


	/**
	 * Return the identifier of the state that the component of the specific
	 * element of the source module was in before the event.
	 *
	 * @return the identifier for the state.
	 */
	public int getOldState() {
		// There is no rule tying oldState to newState, so the two may be equal.
		return oldState;
	}


	/**
	 * Return a textual representation of the event object that may be useful
	 * for debugging.
	 * 
	 * @return a printable representation of this object.
	 */
	@Override
	public String toString() {
		// The class does not override hashCode, so the number after '#' is the identity hash of
		// this event. It tells apart events whose fields are equal. The name lookups below never
		// throw, even for out-of-range identifiers.
		return getClass().getName()+"#"+hashCode()+
		       " element="+getElementName(element)+
		       " oldState="+getStateName(oldState)+
		       " newState="+getStateName(newState)+
		       " available="+available;
	}


	/**
	 * Return the textual name for the specified element.
	 *
	 * @param what the identifier of the element in the module to which the
	 *  change applies.
	 * @return the name for the element or "Element#&lt;number&gt;" if it is
	 *  not recognized.
	 */
	public static String getElementName(int what) {
		// ELEMENT_NAMES is indexed by the element constant itself, so its order must match INVALID
		// through AUX_CON_CONTENT_ELEMENT (0..9). For example, 7 gives "Status Bar". If a new
		// element constant is added without a name here, it prints as "Element#10". A negative
		// value such as -1 prints as "Element#-1".
		if (what>=0 && what<ELEMENT_NAMES.length)
			return ELEMENT_NAMES[what];
		else
			return "Element#"+what;
	}


	/**
	 * Return the textual name for the specified state.
	 *
	 * @param what  the identifier for the state.
	 * @return the name for the state or "State#&lt;number&gt;" if it is
	 *  not recognized.
	 */
	public static String getStateName(int what) {
		// Index 0 holds "Invalid" even though no STATE_ constant uses 0. This keeps STATE_SHOWN
		// (1) through STATE_OTHER (14) lined up with their names; for example, STATE_CLOSED (12)
		// gives "Closed". Any value outside 0..14 prints as "State#n".
		if (what>=0 && what<STATE_NAMES.length)
			return STATE_NAMES[what];
		else
			return "State#"+what;
	}


}
// Class ModuleUIStatusEvent
