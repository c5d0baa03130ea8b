package com.dormelio.util;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.EventObject;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * A state machine that checks its definition during construction.
 * <P>
 * A {@code StateMachine} consists of one or more states and
 * one or more transitions between states.  A current state is kept, and the
 * machine always starts in an initial state.  The state is changed by
 * applying state events, which are known internally to the machine.
 * <P>
 * <STRONG>Definition:</STRONG><BR>
 * A mapping of states and their events is maintained in two arrays, the
 * state keys array and the events array.  States and events are identified
 * by arbitrary key objects that represent the states or events.  Keys are
 * kept in sorted maps, so they must be mutually comparable.</P>
 * <P>
 * States are defined by having one or more events associated with them.
 * A state definition consists of a state key, plus one or more event keys
 * for the events that exist for that state.  Event keys are normally
 * reused across the various state definitions.  For each event defined,
 * state-specific record is retained (ie, an event cannot be defined more
 * than once per state).</P>
 * <P>
 * A state transition is the association of a destination state to a
 * particular event.  No consistency checks are performed to make sure
 * that the event is legitimately defined for the destination state. The
 * destination state can be the same state as the state which the event
 * was defined for, or another legitimate state.  It is legal to have null
 * transitions (those that do not move out of the same state),
 * however, it is illegal to perform state transitions to an undefined
 * state.  Initial and ending state definitions should be included in the
 * state definitions array.</P>
 * <P>
 * A {@code StateMachine} is checked during construction,
 * including the following safety checks:</P>
 * <UL>
 * <LI>States must be unique.</LI>
 * <LI>Event definitions must have proper lengths, non-null event keys
 *     and uniqueness per state.</LI>
 * <LI>Transitions must reference appropriate states and
 *     events, and each event may have only one transition.</LI>
 * <LI>The initial state must exist.</LI>
 * </UL>
 * <P>
 * If any of these conditions are not met, an
 * {@link IllegalArgumentException} will be thrown by the
 * constructor.</P>
 * <P>
 * Finally, a transition can be defined using a
 * {@link ConditionalTransition}, which can then make a runtime decision
 * on which state to transition to.</P>
 * <P>
 * <STRONG>Runtime Behavior:</STRONG><BR>
 * The public methods that change the state are synchronized on the
 * machine, and the state and event listeners are notified while the
 * machine is synchronized.  Care must be taken to avoid deadlock when
 * listeners of one machine interact with other machines or threads.</P>
 * <P>
 * <EM>It is important to not use the {@code applyEvent()} or {@code
 * applyEventIfInState()} methods from within a state listener which is
 * added to the same machine</EM>.  To do so would cause the application
 * thread to notify the state/event listeners of the follow-on event
 * before the first has finished, which could unexpectedly result in an
 * undesired transition state.</P>
 * <P>
 * <STRONG>Listeners:</STRONG><BR>
 * State and event listeners for a state machine can be added to
 * specific states and events (or to all states and events).
 * Consequently, each {@link State} object keeps a list of its state
 * listeners, and each {@link Event} object keeps a list of its event
 * listeners.  A {@code StateMachineStateListener} is notified that a
 * state has been exited and entered after a transition
 * occurs.  A {@code StateMachineEventListener} is notified when
 * a particular event is fired.  It is then the responsibility of this
 * listener use the {@link StateMachineEvent} to its full advantage by
 * calling the appropriate methods of that object (see details in that
 * class).  A given listener is kept only once per state or event;
 * repeated additions are ignored.</P>
 * <P>
 * For methods where states and/or events are fired, there are effectively
 * three sets of listeners that get notified:</P>
 * <OL>
 * <LI>State-specific listeners.</LI>
 * <LI>Global state listeners (for the entire state machine).</LI>
 * <LI>Global event listeners (for the entire state machine).</LI>
 * </OL>
 * <P>
 * State-specific listeners are notified first for state transitions.
 * Listeners within a list are notified in the order they were added.</P>
 * <P>
 * <STRONG>Error Handling/Tracing:</STRONG><BR>
 * To prevent a bug in a listener from causing unrecoverable state
 * machine corruption, the state and event listeners are isolated within
 * try-catch statements.  An exception thrown by an event listener aborts
 * the pending transition; an exception thrown by a state listener does
 * not affect the transition.  Errors and exceptions are logged but not
 * rethrown.</P>
 * <P>
 * To help with state machine debugging and tracing, all state transitions
 * are logged if the debug flag {@link UtilDebug#STATE_CHANGE} is set.
 * In addition, the logging can be toggled at run-time by calling
 * the {@code setTracing()} method.</P>
 *
 * @see StateMachineEvent
 * @see StateMachineStateListener
 * @see StateMachineEventListener
 * @see ConditionalTransition
 */
public class StateMachine
{
    /**
     * Checked by setState together with the debug flag; it is read and written without the machine
     * lock.
     */
    private boolean           tracing;          // if set, logs transitions
    private State             curState;         // current state
    /**
     * Maps each state key to its one State object. Only the constructor adds entries, which lets
     * isValidState and getStates read it without the lock. Keys must be non-null and mutually
     * comparable.
     */
    private TreeMap           stateMap;         // all states
    /**
     * Maps an event key to an ArrayList of global event listeners. A list is created on the first
     * add and stays even when emptied. The key need not be defined for any state.
     */
    private TreeMap           eventListenerMap; // global event listener map
    /**
     * Notified after the state-specific listeners of every transition, in the order they were
     * added.
     */
    private ArrayList         globalStateListeners; // global state listeners

    /**
     * Creates the state machine from the passed definition information.
     *
     *  @param stateKeys   list of unique state keys
     *  @param stateEvents a list of events mapped to a state (see details
     *                     above)
     *  @param transitions list of valid state transitions (see details
     *                     above)
     *  @param initialState the initial state
     *  @throws IllegalArgumentException if any argument is invalid
     */
    public StateMachine(
        Object[]   stateKeys,
        Object[][] stateEvents,
        Object[][] transitions,
        Object     initialState)
    {
        tracing = false;
        curState = null;
        stateMap = new TreeMap();
        eventListenerMap = new TreeMap();
        globalStateListeners = new ArrayList();

        //
        // Add all of the states
        //
        for (int ix = 0; ix < stateKeys.length; ix++) {
            // A stored value is never null, so a non-null result means the key is already present.
            if (stateMap.get(stateKeys[ix]) != null) {
                if (UtilDebug.STATE_MACHINE.show()) {
                    Debug.message(this, "<init>", "Duplicate state key, " +
                        ix + ": " + stateKeys[ix]);
                }
                throw new IllegalArgumentException(
                    "Duplicate state key, " + ix + ": " + stateKeys[ix]);
            }

            // createState can be overridden and runs during this constructor, before any subclass
            // constructor body. An override must not rely on subclass fields.
            stateMap.put(stateKeys[ix], createState(stateKeys[ix]));
        }

        //
        // Add all of the events for each state
        //
        for (int ix = 0; ix < stateEvents.length; ix++) {
            // Each row is {stateKey, eventKey, eventKey, ...} and must name at least one event,
            // for example {"IDLE", "start", "stop"}. The same state may appear in several rows,
            // and its events accumulate.
            Object[] def = stateEvents[ix];
            if (def == null || def.length < 2) {
                if (UtilDebug.STATE_MACHINE.show()) {
                    Debug.message(this, "<init>", "Malformed event definition, " +
                        ix + ": " + StringUtils.getStringValue(def));
                }
                throw new IllegalArgumentException(
                    "Malformed event definition, " + ix + ": " +
                    StringUtils.getStringValue(def));
            }

            // The state must already be registered, which is why the state loop runs first.
            State state = getState(def[0]);
            if (state == null) {
                if (UtilDebug.STATE_MACHINE.show()) {
                    Debug.message(this, "<init>", "Invalid state key '" +
                        def[0] + "' in event definition, " + ix + ": " +
                        StringUtils.getStringValue(def));
                }
                throw new IllegalArgumentException(
                    "Invalid state key '" + def[0] + "' in event definition, " +
                    ix + ": " + StringUtils.getStringValue(def));
            }

            for (int evIdx = 1; evIdx < def.length; evIdx++) {
                if (def[evIdx] == null) {
                    if (UtilDebug.STATE_MACHINE.show()) {
                        Debug.message(this, "<init>", "Null event key in " +
                            "event definition, " + ix + ": " +
                            StringUtils.getStringValue(def));
                    }
                    throw new IllegalArgumentException(
                        "Null event key in event definition, " + ix + ": " +
                        StringUtils.getStringValue(def));
                }

                // Uniqueness is per state and also holds across rows, so "start" listed twice for
                // "IDLE" in two rows is rejected.
                if (state.getEvent(def[evIdx]) != null) {
                    if (UtilDebug.STATE_MACHINE.show()) {
                        Debug.message(this, "<init>", "Event '" + def[evIdx] +
                            "' already defined for state, " + ix + ": " +
                            StringUtils.getStringValue(def));
                    }
                    throw new IllegalArgumentException(
                        "Event '" + def[evIdx] + "' already defined for " +
                        "state, " + ix + ": " + StringUtils.getStringValue(def));
                }

                // Routes through State.createEvent, so an override of the machine's createEvent
                // factory applies.
                state.addEvent(def[evIdx]);
            }
        }

        //
        // Now, hook up all the transitions
        //
        for (int ix = 0; ix < transitions.length; ix++) {
            // Each row is {origStateKey, eventKey, destination}. The destination is a state key or
            // a ConditionalTransition. Events must be defined first, because the row is resolved
            // through the origin state's events.
            Object[] trans = transitions[ix];
            if (trans == null || trans.length != 3) {
                if (UtilDebug.STATE_MACHINE.show()) {
                    Debug.message(this, "<init>", "Malformed transition, " +
                        ix + ": " + StringUtils.getStringValue(trans));
                }
                throw new IllegalArgumentException(
                    "Malformed transition, " + ix + ": " +
                    StringUtils.getStringValue(trans));
            }

            State origState = getState(trans[0]);
            if (origState == null) {
                if (UtilDebug.STATE_MACHINE.show()) {
                    Debug.message(this, "<init>", "No state '" + trans[0] +
                        "' in transition, " + ix + ": " +
                        StringUtils.getStringValue(trans));
                }
                throw new IllegalArgumentException(
                    "No state '" + trans[0] + "' in transition, " + ix + ": " +
                    StringUtils.getStringValue(trans));
            }

            // The event must be defined for the origin state. Being defined for some other state
            // is not enough.
            Event ev = origState.getEvent(trans[1]);
            if (ev == null) {
                if (UtilDebug.STATE_MACHINE.show()) {
                    Debug.message(this, "<init>", "No event '" + trans[1] +
                        "' in transition, " + ix + ": " +
                        StringUtils.getStringValue(trans));
                }
                throw new IllegalArgumentException(
                    "No event '" + trans[1] + "' in transition, " + ix + ": " +
                    StringUtils.getStringValue(trans));
            }

            // Each event of a state gets at most one transition. An event with no transition row
            // keeps the machine in its own state at runtime.
            if (ev.getTransition() != null) {
                if (UtilDebug.STATE_MACHINE.show()) {
                    Debug.message(this, "<init>", "Event '" + ev.getKey() +
                        " of state '" + origState.getKey() + "'" +
                        "' already has transition, " + ix + ": " +
                        StringUtils.getStringValue(trans));
                }
                throw new IllegalArgumentException(
                    "Event '" + ev.getKey() + " of state '" +
                    origState.getKey() + "'" +
                    "' already has transition, " + ix + ": " +
                    StringUtils.getStringValue(trans));
            }

            // A conditional destination is not checked here. The key it returns is checked on
            // every apply, and an unknown key throws a RuntimeException at that point.
            if (trans[2] instanceof ConditionalTransition) {
                ev.setTransition(trans[2]);
                continue;
            }

            State destState = getState(trans[2]);
            if (destState == null) {
                if (UtilDebug.STATE_MACHINE.show()) {
                    Debug.message(this, "<init>", "No state '" + trans[2] +
                        "' in transition, " + ix + ": " +
                        StringUtils.getStringValue(trans));
                }
                throw new IllegalArgumentException(
                    "No state '" + trans[2] + "' in transition, " + ix + ": " +
                    StringUtils.getStringValue(trans));
            }

            // Stored as the State object, so runtime lookup needs no map access. A destination
            // equal to the origin is allowed.
            ev.setTransition(destState);
        }

        //
        // Finally, set the initial state (which must have all states defined)
        //
        State state = getState(initialState);
        // A null initial key also lands here, because getState returns null for null.
        if (state == null) {
            if (UtilDebug.STATE_MACHINE.show()) {
                Debug.message(this, "<init>", "Invalid initial state: " +
                    initialState);
            }
            throw new IllegalArgumentException(
                "Invalid initial state: " + initialState);
        }

        // Sets the state without notifying anyone; no listener can have been added yet. Tracing is
        // still false, so only the debug flag can log this.
        setState(state);
    }

    /**
     * Returns all of the states defined for this machine.
     *
     * @return array of state keys
     */
    public Object[] getStates()
    {
        // The keys come back in TreeMap key order, not in definition order.
        return(stateMap.keySet().toArray());
    }

    /**
     * Returns whether the passed-in key is a valid state for this
     * machine.  Test is fast, has no synchronization overhead, as it
     * uses the internal state TreeMap.
     *
     * @return {@code true} if legitimate state
     */
    public boolean isValidState(Object key)
    {
        return(getState(key) != null);
    }

    /**
     * Returns the current state.
     *
     * @return current state key
     */
    public synchronized Object getCurrentState()
    {
        // The constructor always ends with a non-null state or throws, so null can only be seen
        // while construction is still running.
        if (curState == null) {
            return(null);
        }

        return(curState.getKey());
    }

    /**
     * Set the state to the specified destination state.  Provides a way
     * to set an explicit transition to the state machine without the need
     * to define an appropriate transition.
     * The state machine must contain this state and not be null.  If
     * the machine is already in the passed in state, no notification of
     * transition is made.
     *
     * @param stateKey destination state.
     * @param data additional data to pass
     * @throws IllegalArgumentException if state is null or not valid
     */
    public synchronized void setCurrentState(Object stateKey, Object data)
    {
        // internally set the state, and perform any special actions
        State origState = curState;
        // Validated before the same-state test, so an unknown key throws even when nothing would
        // change.
        State destState = getState(stateKey);
        if (destState == null) {
            throw new IllegalArgumentException(
                "Invalid destination state: " + stateKey);
        }

        // Identity comparison is enough, because each key maps to exactly one State object.
        if (destState == curState) {
            return;  // no state change, no notify
        }

        // The state is switched before notifying, so listeners see the new state through
        // getCurrentState and as the destination in their event.
        setState(destState);

        // A null event key marks a direct set. No event listeners run on this path. The order is
        // origin state listeners, then destination state listeners, then global listeners.
        origState.fireStateListeners(null, origState.getKey(), data);
        destState.fireStateListeners(null, origState.getKey(), data);
        fireGlobalStateListeners(null, origState.getKey(), data);
    }

    /**
     * Conditional set of the current state.  Same functionality as {@link
     * #setCurrentState}, except done only if the machine is currently
     * in a specified state.
     *
     * @param inStateKey   conditional transition state.
     * @param toStateKey   the destination state if in transition state
     * @param data         additional data to pass
     * @throws IllegalArgumentException if any state is null or not valid
     * @return {@code true} if in valid state
     */
    public synchronized boolean setCurrentStateConditional(
        Object inStateKey, Object toStateKey, Object data)
    {
        // check conditional run state
        State origState = curState;
        // Both keys are validated before the in-state test, so a bad key throws even when the
        // machine is not in inState.
        State inState = getState(inStateKey);
        if (inState == null) {
            throw new IllegalArgumentException(
                "Invalid conditional state: " + inStateKey);
        }

        // internally set the state, and perform any special actions
        State destState = getState(toStateKey);
        if (destState == null) {
            throw new IllegalArgumentException(
                "Invalid destination state: " + toStateKey);
        }

        // Returns false both when the machine is elsewhere and, below, when it is already at the
        // destination.
        if (inState != origState) {
            return(false);  // no transition due to invalid state
        }

        if (destState == origState) {
            return(false);  // no state change, no notify
        }

        setState(destState);

        // inState is origState here, so its key is the original state.
        origState.fireStateListeners(null, inState.getKey(), data);
        destState.fireStateListeners(null, inState.getKey(), data);
        fireGlobalStateListeners(null, inState.getKey(), data);
        return(true);
    }

    /**
     * Apply the event.  If the event has an appropriate transition
     * definition, the current state will be updated to that next
     * state.  Events that are not defined for the current state
     * are ignored.
     *
     * @param event the event to apply
     * @param data additional data to pass
     * @return the current state after applying event
     */
    public synchronized Object applyEvent(Object event, Object data)
    {
        // apply the current event
        // (updates the internal state if transition is valid)
        State origState = curState;
        // curState is non-null after construction. An event not defined for the current state
        // changes nothing, but the global event listeners below are still called.
        curState.applyEvent(event, data);

        // origState is captured before applying, so global listeners see the state the event was
        // applied in. Their event's destination is the post-transition state, which already
        // reflects aborts and requested changes. Nothing reads a transition request made on this
        // event, so these listeners cannot alter the transition.
        fireGlobalEventListeners(event, origState.getKey(), data);
        return(curState.getKey());
    }

    /**
     * Conditionally apply the event, dependent on the current state.
     * Equivalent to a call to {@link #applyEvent}, but the event is
     * applied <EM>only if</EM> the current state is {@code
     * inStateKey}.
     *
     * @return the current state after applying the event (which is unchanged
     *         if the conditional state did not match)
     * @param inStateKey the state to check against
     * @param event the event to apply
     * @param data an object with extra data, may be null
     * @throws IllegalArgumentException if conditional state is null or not
     *         valid
     */
    public synchronized Object applyEventIfInState(
        Object inStateKey, Object event, Object data)
    {
        // check conditional run state
        State origState = curState;
        State inState = getState(inStateKey);
        if (inState == null) {
            throw new IllegalArgumentException(
                "Invalid conditional state: " + inStateKey);
        }

        // Returns the unchanged current state; the caller tells success from failure by comparing
        // keys.
        if (inState != curState) {
            return(curState.getKey());  // no transition due to invalid state
        }

        // apply the event
        // (updates the internal state if transition is valid)
        curState.applyEvent(event, data);

        // Same ordering as applyEvent: state listeners fire inside curState.applyEvent, and global
        // event listeners fire last.
        fireGlobalEventListeners(event, origState.getKey(), data);
        return(curState.getKey());
    }

    /**
     * Returns whether this machine is tracing state transitions.
     * Method is {@code public} so caller can toggle the mode.
     *
     * @return {@code true} to trace
     */
    public boolean isTracing()
    {
        return(tracing);
    }

    /**
     * Debug tracing of state transitions.  Method is public so caller can
     * toggle the mode.
     *
     * @param trace if {@code true} output trace debugging
     */
    public void setTracing(boolean trace)
    {
        tracing = trace;
    }

    /**
     * Returns a short description of the state machine, containing
     * basic state information.  Subclasses can add additional
     * information, but should retain these elements for consistency.
     *
     * @return short text description
     */
    public String toString()
    {
        // Reads curState without the lock, so the result may lag a concurrent transition.
        State       state = getState();
        StringBuffer states = new StringBuffer();

        Object[] stateList = getStates();
        for (int ix = 0; ix < stateList.length; ix++) {
            if (ix > 0) {
                states.append(',');
            }
            states.append(stateList[ix]);
        }

        return(super.toString() + " curState=" +
            (state == null ? null : state.getKey()) + " states=[" +
            states.toString() + ']');
    }

    /**
     * Adds a state listener for <EM>all</EM> states of this
     * machine.  The global state listener is called
     * <EM>after</EM> all state-specific listeners are called for the
     * new states.  See {@code addStateListener} for notification order
     * between listeners.
     *
     * @param l the state listener
     */
    public synchronized void addGlobalStateListener(
        StateMachineStateListener l)
    {
        // add as listener if not already added
        if (globalStateListeners.contains(l)) {
            return;  // quietly ignore this request
        }
        globalStateListeners.add(l);
    }

    /**
     * Removes a previously added global state listener to this machine.
     *
     * @param l the listener originally added
     */
    public synchronized void removeGlobalStateListener(
        StateMachineStateListener l)
    {
        globalStateListeners.remove(l);
    }

    /**
     * Fires all of the appropriate global state listeners associated with
     * this machine that should be notified for a given state change.
     *
     * @param eventKey if the state change occurred due to an event, this
     *        is the event key, null if no event occurred
     * @param origState the original state of the state machine
     * @param data additional data, may be null
     */
    protected void fireGlobalStateListeners(
        Object eventKey, Object origState, Object data)
    {
        // One event object is shared by all listeners of this firing. It is built only if at least
        // one listener exists.
        StateMachineEvent   ev = null;
        StateMachineStateListener l;

        // notify all listeners
        for (Iterator itr = globalStateListeners.iterator(); itr.hasNext();) {
            l = (StateMachineStateListener)itr.next();
            if (ev == null) {
                // curState has already been switched, so the destination here is the new state.
                ev = new StateMachineEvent(this, eventKey, origState, curState.getKey(), data);
            }

            // Every listener gets both calls. An exception in stateExited skips that listener's
            // stateEntered, but later listeners still run and the transition stands.
            try {
                // no need to setState after this, this is a global listener,
                // not a cascaded state, state already set
                l.stateExited(ev);
                l.stateEntered(ev);
            }
            catch (Throwable t) {
                Debug.exception(this, "fireListeners", t, true);
            }
        }
    }

    /**
     * Adds a state listener for the specified state of this
     * machine.  Adding the same listener again to a state is ignored.
     * <P>
     * The following notification underlies the notification order of
     * listeners, which can be used to facilitate state machine
     * coordination between multiple machines.  See detailed class
     * comments for more information.</P>
     * <OL>
     * <LI> State-specific listeners are notified before any global state
     *      listeners.</LI>
     * <LI> If a listener is added to more than one state, it will only be
     *      notified twice if both states are transitioned to or from.</LI>
     * <LI> Global listeners are notified before global event listeners.</LI>
     * <LI> Listeners within the same list (state, global state, etc), are
     *      notified in the order they were added.</LI>
     * </OL>
     *
     * @param stateKey the state
     * @param l the state listener
     * @throws NullPointerException if state is null or invalid
     */
    public synchronized void addStateListener(
        Object stateKey, StateMachineStateListener l)
    {
        // add as listener if not already added
        State state = getState(stateKey);
        // An unknown or null state key yields null here, and the call then throws a
        // NullPointerException.
        state.addStateListener(l);
    }

    /**
     * Removes a previously added state listener to the specified
     * state of this machine.
     *
     * @param stateKey the state for which the listener was
     *        added
     * @param l the listener originally added
     * @throws NullPointerException if state is null or invalid
     */
    public synchronized void removeStateListener(
        Object stateKey, StateMachineStateListener l)
    {
        State state = getState(stateKey);
        state.removeStateListener(l);
    }

    /**
     * Adds a event listener for the specified initial state and
     * associated event.  The order and effect of adding a listener
     * is as described in {@link #addStateListener(Object,
     * StateMachineStateListener)}.
     *
     * @param stateKey the initial state
     * @param eventKey the fired event
     * @param l the event listener
     * @throws NullPointerException if eventKey is null or invalid,
     *         state is null or invalid
     */
    public synchronized void addEventListener(
        Object stateKey, Object eventKey, StateMachineEventListener l)
    {
        // add as listener if not already added
        State state = getState(stateKey);
        // The event must be defined for this state; otherwise State.addEventListener throws a
        // NullPointerException.
        state.addEventListener(eventKey, l);
    }

    /**
     * Removes a previously added event listener to the specified
     * initial state and event of this machine.
     *
     * @param stateKey the initial state for which the listener was added
     * @param eventKey the event for which the listener was added
     * @param l the listener originally added
     * @throws NullPointerException if eventKey is null or invalid,
     *         state is null or invalid
     */
    public synchronized void removeEventListener(
        Object stateKey, Object eventKey, StateMachineEventListener l)
    {
        State state = getState(stateKey);
        state.removeEventListener(eventKey, l);
    }

    /**
     * Adds a global event listener for the specified event for <EM>any</EM>
     * state of this machine.  Used primary as a way to receive
     * notifcation of an event, regardless of the initial state for
     * which the event was applied.
     *
     * @param eventKey the fired event
     * @param l the event listener
     */
    public synchronized void addGlobalEventListener(
        Object eventKey, StateMachineEventListener l)
    {
        // Any event key is accepted, including one no state defines. Such listeners are simply
        // never called.
        ArrayList listenerList = (ArrayList)eventListenerMap.get(eventKey);
        if (listenerList == null) {
            listenerList = new ArrayList();
            eventListenerMap.put(eventKey, listenerList);
        }

        // add as listener if not already added
        if (listenerList.contains(l)) {
            return;  // quietly ignore this request
        }
        listenerList.add(l);
    }

    /**
     * Removes a previously added global event listener for the specified
     * event of this machine.
     *
     * @param eventKey the event for which the listener was added
     * @param l the listener originally added
     */
    public synchronized void removeGlobalEventListener(
        Object eventKey, StateMachineEventListener l)
    {
        ArrayList listenerList = (ArrayList)eventListenerMap.get(eventKey);
        // Removing from a key that was never added is a no-op. The map entry stays even when the
        // list becomes empty.
        if (listenerList == null) {
            return;  // no such list
        }
        listenerList.remove(l);
    }

    /**
     * Fires all of the appropriate global event listeners associated with
     * the specified event originally applied to a state.
     *
     * @param eventKey the applied event
     * @param origState the initial state
     * @param data additional data, may be null
     */
    protected void fireGlobalEventListeners(
        Object eventKey, Object origState, Object data)
    {
        // Called for every applied event, defined or not for the state, and even when the
        // transition was aborted.
        ArrayList listenerList = (ArrayList)eventListenerMap.get(eventKey);
        if (listenerList == null) {
            return;  // no such list
        }

        StateMachineEvent   ev = null;
        StateMachineEventListener l;

        // notify all listeners
        for (Iterator itr = listenerList.iterator(); itr.hasNext();) {
            l = (StateMachineEventListener)itr.next();
            if (ev == null) {
                // The destination is the state after the transition, not the event's default
                // target.
                ev = new StateMachineEvent(this, eventKey, origState, curState.getKey(), data);
            }

            try {
                // Exceptions are logged only. Unlike per-state event listeners, they cannot abort
                // anything, because the transition is already done.
                l.eventFired(ev);
            }
            catch (Throwable t) {
                Debug.exception(this, "fireListeners", t, true);
            }
        }
    }

    /**
     * Returns the current state.  Does not perform runtime validation,
     * so if internal state is corrupted, no errors will be generated.
     * Subclasses who specialize the state object can quickly call this
     * method to get the internal state object.
     * No synchronization is performed.
     *
     * @return current state object
     */
    protected State getState()
    {
        return(curState);
    }

    /**
     * Returns the internal state object for a key.  Returns
     * {@code null} if stateKey is null or does not exist.
     *
     * @param stateKey the state key to find
     * @return the internal state object, or {@code null} if not found
     */
    protected State getState(Object stateKey)
    {
        // Short-circuits null, which TreeMap with natural ordering would reject with a
        // NullPointerException.
        if (stateKey == null) {
            return(null);
        }

        return((State)stateMap.get(stateKey));
    }

    /**
     * Sets the current to the specified state and logs a transition
     * (if enabled).
     *
     * @param destState the new state
     */
    protected void setState(State destState)
    {
        // Logs before assigning, so curState still holds the old state for the "old=" part.
        if (tracing || UtilDebug.STATE_CHANGE.show()) {
            Debug.message(this, "setState", super.toString() + " old=" +
                ((curState == null) ? null : curState.getKey()) + " new=" +
                ((destState == null) ? null : destState.getKey()));
        }

        // Does not notify listeners. The callers fire them afterwards.
        curState = destState;
    }

    /**
     * Creates a new State object to store state information.
     *
     * @param key the state key
     * @return the new state object
     */
    protected State createState(Object key)
    {
        // Factory hook for subclasses that need a richer State. It is called from the constructor.
        return(new State(key));
    }

    /**
     * Creates a new Event object to store state information.
     *
     * @param state  the state object associated with the event
     * @param key the event key
     * @return The new event object
     */
    protected Event createEvent(State state, Object key)
    {
        // Factory hook for subclasses that need a richer Event. The event is bound to its owning
        // state.
        return(new Event(state, key));
    }


    /**
     * A local internal state object that can be subclassed if more
     * state data is desired.
     */
    protected class State
    {
        // private data
        private Object            key;         // state key
        /**
         * Maps event key to Event. Values are never null, so a null lookup means the event is not
         * defined for this state.
         */
        private TreeMap           eventMap;    // all events
        private ArrayList         stateListeners; // local state listeners

        /**
         * Base constructor to create the state object and prevent
         * external creation of state objects.  For internal use by
         * state machine implementations.
         *
         * @param key the state key
         * @throws IllegalArgumentException if key is null
         */
        protected State(Object key)
        {
            eventMap = new TreeMap();
            stateListeners = new ArrayList();

            if (key == null) {
                throw new IllegalArgumentException("Null state key");
            }
            this.key = key;
        }

        /**
         * Returns the key object for this state definition.
         *
         * @return the state key
         */
        public Object getKey()
        {
            return(key);
        }

        /**
         * Returns all of the events associated with the state.
         *
         * @return array of event keys
         */
        public Object[] getEvents()
        {
            return(eventMap.keySet().toArray());
        }

        /**
         * Returns a human readable representation of the state
         * object.
         *
         * @return state description
         */
        public String toString()
        {
            return(super.toString() + " key=" + key + " events=" +
                StringUtils.getStringValue(getEvents()));
        }

        /**
         * Returns the specified event for the state.
         *
         * @param key the event key
         * @return the event for the state
         */
        protected Event getEvent(Object key)
        {
            return((Event)eventMap.get(key));
        }

        /**
         * Adds a blank event to the particular state.
         *
         * @param eventKey the event to add
         */
        protected void addEvent(Object eventKey)
        {
            addEvent(eventKey, createEvent(eventKey));
        }

        /**
         * Adds the event to the particular state.
         *
         * @param eventKey the event to add
         * @param event the event to add
         */
        protected void addEvent(Object eventKey, Event event)
        {
            // Replaces any existing mapping silently. Duplicates are rejected by the machine's
            // constructor, not here.
            eventMap.put(eventKey, event);
        }

        /**
         * Adds a state listener for this state.
         *
         * @param l the state listener
         */
        protected void addStateListener(StateMachineStateListener l)
        {
            // add as listener if not already added
            if (stateListeners.contains(l)) {
                return;  // quietly ignore this request
            }
            stateListeners.add(l);
        }

        /**
         * Removes a previously added state listener.
         *
         * @param l the listener originally added
         */
        protected void removeStateListener(StateMachineStateListener l)
        {
            stateListeners.remove(l);
        }

        /**
         * Fires all of the appropriate state listeners associated with
         * this state's transition.
         *
         * @param eventKey if the state change occurred due to an event, this
         *        is the event key, null if no event occurred
         * @param origState the original state of the state machine
         * @param data additional data, may be null
         */
        protected void fireStateListeners(
            Object eventKey, Object origState, Object data)
        {
            StateMachineEvent   ev = null;
            StateMachineStateListener l;

            // notify all listeners
            for (Iterator itr = stateListeners.iterator(); itr.hasNext();) {
                l = (StateMachineStateListener)itr.next();
                if (ev == null) {
                    // Built with the machine's current state, which is already the destination.
                    // Listeners of the origin state and of the destination state therefore see the
                    // same origin and destination keys.
                    ev = new StateMachineEvent(StateMachine.this, eventKey, origState, curState.getKey(), data);
                }

                try {
                    // Both calls go to every listener of this state, whether this state is being
                    // left or entered. A listener tells which by comparing the event's keys with
                    // its own state.
                    l.stateExited(ev);
                    l.stateEntered(ev);
                }
                catch (Throwable t) {
                    Debug.exception(this, "fireListeners", t, true);
                }
            }
        }

        /**
         * Adds a event listener for a particular event in this state.
         * Adding the same listener again to an event is ignored.
         *
         * @param eventKey the fired event
         * @param l the event listener
         * @throws NullPointerException if eventKey is null or invalid
         */
        protected void addEventListener(
            Object eventKey, StateMachineEventListener l)
        {
            // add as listener if not already added
            Event event = getEvent(eventKey);
            // getEvent returns null for an event not defined here, so this throws a
            // NullPointerException.
            event.addEventListener(l);
        }

        /**
         * Removes a previously added event listener for a particular
         * event of this state.
         *
         * @param eventKey the event for which the listener was added
         * @param l the listener originally added
         * @throws NullPointerException if eventKey is null,
         *         or invalid
         */
        protected void removeEventListener(
            Object eventKey, StateMachineEventListener l)
        {
            Event event = getEvent(eventKey);
            event.removeEventListener(l);
        }

        /**
         * Apply the event for this state.  If the event has an
         * appropriate transition definition, the current state will be
         * updated to that next state.  Events that are not defined for
         * this state are ignored.
         *
         * @param eventKey the event to apply
         * @param data additional data, may be null
         * @throws RuntimeException if event transition invalid
         */
        protected void applyEvent(Object eventKey, Object data)
        {
            // get current state
            State origState = curState;

            // find the event, trigger the event listeners
            Event event = getEvent(eventKey);
            // An undefined event is ignored without error; no per-state event listener runs.
            if (event != null) {
                // May throw a RuntimeException for an invalid conditional or raw target before any
                // listener runs. The state is then unchanged, and the exception skips the global
                // event listeners in the caller.
                event.apply(data);
            }

            // notify the state listeners only if the state changed
            if (curState != origState) {
                // Reached only if apply moved the machine. A transition to the same state, an
                // abort, or a conditional null result fires no state listeners. The order is
                // origin, destination, then global.
                origState.fireStateListeners(eventKey, origState.getKey(), data);
                curState.fireStateListeners(eventKey, origState.getKey(), data);
                fireGlobalStateListeners(eventKey, origState.getKey(), data);
            }
        }

        /**
         * Creates a new Event object to store state information.
         *
         * @param eventKey the event key
         * @return the new, attached event object
         */
        protected Event createEvent(Object eventKey)
        {
            // Delegates to the outer factory, so overriding StateMachine.createEvent covers every
            // event.
            return(StateMachine.this.createEvent(this, eventKey));
        }
    }


    /**
     * A local internal event object that can be subclassed if more event
     * data is desired.
     */
    protected class Event
    {
        // private data
        private Object    key;        // event key
        /**
         * The state this event is defined for, which is the origin. It is also the target when no
         * transition is set.
         */
        private State     state;      // initial state
        /**
         * The constructor stores either a State or a ConditionalTransition. Any other object is
         * looked up as a key by getTargetState.
         */
        private Object    transition; // null, raw state or ConditionalTransition
        private ArrayList eventListeners; // local event listeners

        /**
         * Base constructor to create the event object and prevent
         * external creation of event objects.  For internal use by
         * state machine implementations.
         *
         * @param state the state object
         * @param key the event key
         * @throws IllegalArgumentException if state is null or
         *         if key is null
         */
        protected Event(State state, Object key)
        {
            eventListeners = new ArrayList();

            if (state == null) {
                throw new IllegalArgumentException(
                    "Null state for event " + key);
            }

            if (key == null) {
                throw new IllegalArgumentException("Null event key");
            }

            this.key = key;
            this.state = state;
        }

        /**
         * Returns the key object for this event definition.
         *
         * @return the event key
         */
        public Object getKey()
        {
            return(key);
        }

        /**
         * Returns a human readable representation of the event
         * object.
         *
         * @return event description
         */
        public String toString()
        {
            return(super.toString() + " key=" + key + " state=" +
                ((state == null) ? null : state.getKey()) +
                " transition=" + getTransitionText());
        }

        /**
         * Returns the state object for this event definition.
         *
         * @return the event state
         */
        protected State getState()
        {
            return(state);
        }

        /**
         * Sets the destination state for the event.
         *
         * @param transition the destination state
         */
        protected void setTransition(Object transition)
        {
            this.transition = transition;
        }

        /**
         * Returns the transition object for the event.  May be the
         * destination state, a ConditionalTransition or {@code null}.
         *
         * @return previously set transition object
         */
        protected Object getTransition()
        {
            return(transition);
        }

        /**
         * Returns the transition text for output.  Returns the simple
         * state key or the toString() for a conditional transition.
         *
         * @return transition text, {@code null} if transition is {@code null}
         */
        protected String getTransitionText()
        {
            if (transition == null) {
                return(null);
            }
            else if (transition instanceof State) {
                // Concatenating with "" turns the key into a String whatever its type.
                return(((State)transition).getKey() + "");
            }

            return(transition.toString());
        }

        /**
         * Returns the state this event leads to.
         *
         * @param data additional data, may be null
         * @return the target state
         */
        protected State getTargetState(Object data)
        {
            // no transition defined, target is initial state
            if (transition == null) {
                // With no transition the event keeps the machine in place. Event listeners still
                // run, and isStateChanging is false.
                return(state);
            }
            else if (transition instanceof State) {
                return((State)transition);
            }
            else if (transition instanceof ConditionalTransition) {
                ConditionalTransition ct = (ConditionalTransition)transition;
                // Called with the machine lock held, and given the origin state key and this
                // event's key.
                Object stateKey = ct.checkTransition(
                        StateMachine.this, state.getKey(), key, data);
                if (stateKey == null) {
                    // null means stay. The event is still delivered to listeners, with destination
                    // equal to origin.
                    return(state);
                }

                State dest = StateMachine.this.getState(stateKey);
                if (dest == null) {
                    throw new RuntimeException(
                        "Invalid state transition: " + stateKey);
                }

                return(dest);
            }

            // be nice to raw keys, not just State objects
            State dest = StateMachine.this.getState(transition);
            if (dest == null) {
                throw new RuntimeException(
                    "Invalid state transition: " + transition);
            }

            return(dest);
        }

        /**
         * Apply the event.  If the event has an appropriate transition
         * definition, the current state will be updated to the next
         * state.
         *
         * @param data additional data, may be null
         * @throws RuntimeException if the transition leads to an
         *         invalid state.
         */
        protected void apply(Object data)
        {
            // create the state machine event object
            State destState = getTargetState(data);
            // Carries the default destination. For a transition that stays put, origin equals
            // destination and isStateChanging is false.
            StateMachineEvent ev = new StateMachineEvent(StateMachine.this,
                key, state.getKey(), destState.getKey(), data);

            // pass state machine event through event listeners
            // before the state change
            fireEventListeners(ev);

            // reassign the destination state.  This will be different after
            // calling requestStateChange() or abortTransition().
            destState = StateMachine.this.getState(ev.getTransitionState());

            // if is valid, make the state change.
            if (destState != null && destState != curState) {
                // destState is null after an abort, so the machine stays. It is also left alone
                // when the resolved target is already the current state.
                setState(destState);
            }
        }

        /**
         * Adds a event listener for this event.
         *
         * @param l the event listener
         */
        protected void addEventListener(StateMachineEventListener l)
        {
            // add as listener if not already added
            if (eventListeners.contains(l)) {
                return;  // quietly ignore this request
            }
            eventListeners.add(l);
        }

        /**
         * Removes a previously added event listener.
         *
         * @param l the listener originally added
         */
        protected void removeEventListener(StateMachineEventListener l)
        {
            eventListeners.remove(l);
        }

        /**
         * Triggers all the appropriate event listeners.  The
         * state machine event is passed to each listener in turn.
         *
         * @param ev the event object
         */
        protected void fireEventListeners(StateMachineEvent ev)
        {
            // notify all listeners
            StateMachineEventListener l;
            // Listeners must not add or remove listeners on this event during the loop.
            // ArrayList's iterator would throw ConcurrentModificationException from next(),
            // outside the try.
            for (Iterator itr = eventListeners.iterator(); itr.hasNext();) {
                l = (StateMachineEventListener)itr.next();
                // After a failure, the remaining listeners still run and see isTransitionAborted()
                // as true.
                try {
                    l.eventFired(ev);
                }
                catch (Throwable t) {
                    // a listener failure aborts the transition to prevent
                    // state machine corruption; the logged exception
                    // serves as warning to the developer.
                    ev.abortTransition();
                    Debug.exception(this, "fireListeners", t, true);
                }
            }
        }
    }

    /**
     * A class that represents a state machine transition event.
     *
     * @see StateMachineEventListener
     */
    public static class StateMachineEvent extends EventObject
    {
        // event data
        private Object    event;
        private Object    origState;
        private Object    destState;
        private Object    data;       // general data for the event
        /**
         * Fixed at construction and not changed by requestStateChange or abortTransition.
         */
        private boolean   stateChange;  // true if immediate state change
        /**
         * Set at most once; requestStateChange refuses a second, different request.
         */
        private Object    postState = null; // delayed state change from listener
        private boolean   transitionAborted = false;

        /**
         * Creates a new state machine event object with the specified
         * originating state transition.
         *
         * @param machine the state machine source
         * @param event   the originating event
         * @param origState the starting state
         * @param destState the destination state
         * @param data    general data to associate with the event, may be null
         */
        public StateMachineEvent(
            StateMachine machine, Object event, Object origState,
            Object destState, Object data)
        {
            super(machine);

            this.event = event;
            this.origState = origState;
            this.destState = destState;
            this.data = data;

            // == covers identical keys and null==null. equals covers distinct but equal keys, for
            // example "A" and new String("A") give false.
            if (origState == destState) {
                stateChange = false;
            }
            else if (origState == null) {
                // A null origin with any non-null destination counts as a change.
                stateChange = true;
            }
            else {
                stateChange = !origState.equals(destState);
            }
        }

        /**
         * Returns the source {@code StateMachine} object for the event.
         *
         * @return the event's state machine.
         */
        public StateMachine getStateMachine()
        {
            return((StateMachine)getSource());
        }

        /**
         * Returns the original event that caused the state transition.
         *
         * @return the event
         */
        public Object getEvent()
        {
            return(event);
        }

        /**
         * Returns whether the event causes a state change, that is,
         * whether the destination state differs from the original state.
         * A different state change can be requested via use of {@link
         * #requestStateChange}.
         *
         * @return {@code true} if a state change will occur as a
         *         result of the event
         */
        public boolean isStateChanging()
        {
            return(stateChange);
        }

        /**
         * Returns the original state before the event was applied.{@link
         * #isStateChanging} indicates whether the transition state differs
         * from this state.
         *
         * @return the object for the original state
         */
        public Object getOriginalState()
        {
            return(origState);
        }

        /**
         * Returns the state that will be transitioned to (if {@link
         * #isStateChanging} is {@code true}) if the event is allowed to
         * occur.  If {@code isStateChanging()} is {@code false}, this will be
         * equal to the original state.
         *
         * @return the object for the destination state
         */
        public Object getDestinationState()
        {
            return(destState);
        }

        /**
         * The optional data that can be provided when the event is fired.
         *
         * @return the data object
         */
        public Object getData()
        {
            return(data);
        }

        /**
         * Returns whether a state AND/OR event transition will be performed.
         * This method is NOT affected if {@link #abortTransition} has been
         * called and only indicates if the state machine intends to
         * transition.
         *
         * @return {@code true} if the state machine will change state
         *         as a result of the event
         * @see #isStateChanging
         */
        public boolean isStateChangePending()
        {
            // True when the defined transition leaves the origin or a listener has requested a
            // state. An abort does not clear it.
            return(stateChange || postState != null);
        }

        /**
         * Aborts any transitions that should be performed in association
         * with this event firing.  Useful if a listener has other means to
         * detect errors in the implementation.  A listener could abort the
         * transition by calling this method, allowing the rest of the
         * listeners to act on the event change as if the transition was
         * legitimate.
         * <P>
         * If a transition pending, calling this method will cause it to be
         * ignored.</P>
         * <P>
         * Any state requested by {@link #requestStateChange} will be ignored
         * after this method is called, and {@link #getTransitionState} will
         * return {@code null}.</P>
         * <P>
         * Cannot be "undone".</P>
         */
        public void abortTransition()
        {
            transitionAborted = true;
        }

        /**
         * The checked state of aborting the event transition.
         *
         * @return {@code true} if {@link #abortTransition} was called.
         */
        public boolean isTransitionAborted()
        {
            return(transitionAborted);
        }

        /**
         * Requests a state change.  Repeating the request for the current
         * transition state is ignored; requesting a different state while a
         * state change is already requested throws an exception.  The
         * transition will be invalidated if {@link #abortTransition} is
         * called subsequently.
         *
         * @param stateKey the state to change to
         * @throws IllegalArgumentException if stateKey is null or does not
         *         represent a valid state for the state machine
         * @throws IllegalStateException if a state change to a different
         *         state is already requested.
         */
        public void requestStateChange(Object stateKey)
        {
            // Checks the key against the machine's state map, which is read without the lock.
            if (stateKey == null || !getStateMachine().isValidState(stateKey)) {
                throw new IllegalArgumentException("Invalid state: " + stateKey);
            }

            // repeated requests are ok if they are the same (quietly ignored)
            if (stateKey.equals(getTransitionState())) {
                return;
            }

            // order matters, so don't allow second transition request
            if (postState != null) {
                throw new IllegalStateException(
                    "State change already pending to " + getTransitionState());
            }

            // Read back through getTransitionState by Event.apply once all listeners have run.
            postState = stateKey;
        }

        /**
         * The state that the state machine will transition to (if not
         * {@code null}).
         * This value may be different than {@link #getDestinationState} if:
         * <UL>
         * <LI>a listener called {@link #abortTransition}, or</LI>
         * <LI>a listener called {@link #requestStateChange}</LI>
         * </UL>
         *
         * @return {@code null} if {@code abortTransition()} was called,
         *         otherwise the requested state if one was requested,
         *         otherwise the destination state.
         */
        public Object getTransitionState()
        {
            // An abort overrides any requested state, whatever order the two calls came in.
            if (transitionAborted) {
                return(null);
            }
            else if (postState != null) {
                return(postState);
            }

            return(destState);
        }
    }


    /**
     * A specific state machine state listener that can
     * be added to a state machine, or more specifically, to a state.
     * A listener is kept only once per state; repeated additions are
     * ignored.  A single listener can be used on any number of state
     * machines (the event's {@code getStateMachine()} tells which machine
     * the event applies to).
     * <P>
     * This listener should not cause "futher" state transitions to occur,
     * to prevent unexpected "daisy-chain" transitions (unless
     * explicitly desired).</P>
     *
     * @see StateMachine
     * @see StateMachineEvent
     */
    public interface StateMachineStateListener extends EventListener
    {
        /**
         * Called when the state machine has left a state.  This is
         * called immediately before {@code stateEntered}.
         *
         * The {@link StateMachine.StateMachineEvent} includes the previous
         * state and the current state.
         *
         * @param ev the state machine event object
         */
        void stateExited(StateMachineEvent ev);

        /**
         * Called when the state machine has entered a state.
         * This is called immediately after the interface's {@code
         * stateExited} is called.
         *
         * The {@link StateMachine.StateMachineEvent} includes the previous
         * state and the current state.
         *
         * @param ev the state machine event object
         */
        void stateEntered(StateMachineEvent ev);
    }

    /**
     * A specific state machine event listener that can be added to
     * a state machine, or more specifically, to a state.
     * A listener is kept only once per event; repeated additions are
     * ignored.  A single listener can be used on any number of state
     * machines (the event's {@code getStateMachine()} tells which machine
     * the event applies to).
     * <P>
     * The {@link StateMachine.StateMachineEvent} includes the event
     * fired. The event instance may also be used to select a new state.
     * The logic is as follows:</P>
     *
     * <OL>
     * <LI> By default the machine transitions to the destination state
     *      of the event's transition.</LI>
     * <LI> A listener may call {@code requestStateChange} to request a
     *      different state; a later request for another state while a
     *      change is pending throws an exception.</LI>
     * <LI> A listener may call {@code abortTransition}, or throw an
     *      exception, to prevent any transition.</LI>
     * </OL>
     *
     * <STRONG>Notes:</STRONG>
     * <UL>
     *      <LI>The {@code requestStateChange} method is the preferred method of
     *          callers in this listener, not the {@code setCurrentState*}
     *          methods.</LI>
     * </UL>
     *
     * @see StateMachine
     * @see StateMachineEvent
     */
    public interface StateMachineEventListener extends EventListener
    {
        /**
         * Called when an event is applied, before the state machine
         * changes to the destination state.
         *
         * The {@link StateMachine.StateMachineEvent} includes the event fired
         * and state changing.
         * <P>
         * It is strongly recommended that state machine notifications in this
         * method call nothing on the state machine that woud trigger nested
         * firings of event listeners (i.e., no {@code setCurrentState*}
         * methods), and use {@link StateMachineEvent#requestStateChange}
         * instead.</P>
         *
         * @param ev the state machine event object
         */
        void eventFired(StateMachineEvent ev);
    }

    /**
     * Interface for conditionally determining a specific state
     * transition at runtime of a event object.
     */
    public interface ConditionalTransition
    {
        /**
         * Checks the validity of an event transition for a state, and
         * overrides the default state transition dynamically.
         * Returns {@code null} if the state should stay unchanged,
         * otherwise returns its desired state.  The "data" parameter is
         * the optional object passed when the event was applied, or
         * may be {@code null} if not set.
         *
         * @param machine the state machine being checked
         * @param state the state checked
         * @param event the event checked
         * @param data the data to associate with the state, may be null
         * @return new state, or {@code null} to stay in the state
         */
        Object checkTransition(
            StateMachine machine, Object state, Object event, Object data);
    }
}
