package com.dormelio.groupware;

import com.dormelio.util.Debug;
import com.dormelio.util.DebugFlag;

/**
 * Debugging flags for the groupware framework.
 */
public class GroupwareDebug
{
	/** Show debugging info regarding details moderator code. */
	public static final DebugFlag CHAIR = Debug.getDebugFlag("groupware.chair");

	/** Show debugging info regarding details of client lists and
	 * their handling.
	 */
	public static final DebugFlag CLIENTS = Debug.getDebugFlag("groupware.clients");

	/** Show debugging info regarding details of event processing. */
	public static final DebugFlag EVENTS = Debug.getDebugFlag("groupware.events");
	
	/** Show debugging info regarding details of Presentation Mode */
	public static final DebugFlag PRESENTATION = Debug.getDebugFlag("groupware.presentationMode");
}
