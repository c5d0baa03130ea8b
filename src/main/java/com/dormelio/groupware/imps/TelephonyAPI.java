package com.dormelio.groupware.imps;

import com.dormelio.imps.ImpsAPI;

import java.beans.PropertyChangeListener;

/**
 * A telephony API.  This API allows applications to determine the state
 * of the telephony service and add listeners for changes to the state
 * information.
 *
 */
public interface TelephonyAPI extends ImpsAPI {
	/** Constant key for a property change indicator on the enabled value. */
	public static final String ENABLED_PROP = "TelephonyAPI.enabled";

	/** Constant key for a property change indicator on the connected state. */
	public static final String CONNECTED_PROP = "TelephonyAPI.connected";

	/** Constant key for a property change indicator on the accrued time. */
	public static final String CONNECTED_TIME_PROP =
		"TelephonyAPI.accruedTime";

	/** Constant key for a property change indicator on the time limit. */
	public static final String CONNECTED_LIMIT_PROP =
		"TelephonyAPI.timeLimit";

	/** Constant key for a property change indicator on the audio mode. */
	public static final String AUDIO_MODE_PROP =
		"TelephonyAPI.audioMode";

	/** Constant key for a property change indicator on the participant telephone. */
	public static final String PART_TELEPHONE_PROP =
		"TelephonyAPI.participantTelephone";

	/** Constant key for a property change indicator on the participant PIN. */
	public static final String PART_PIN_PROP =
		"TelephonyAPI.participantPIN";

	/** Constant key for a property change indicator on the moderator telephone. */
	public static final String CHAIR_TELEPHONE_PROP =
		"TelephonyAPI.moderatorTelephone";

	/** Constant key for a property change indicator on the moderator PIN. */
	public static final String CHAIR_PIN_PROP =
		"TelephonyAPI.moderatorPIN";

	/** The prefix shared by the property keys of this interface. */
	public static final String PROPERTY_PREFIX = "TelephonyAPI.";

	/** None of the other modes are currently set. */
	public static final int AUDIO_MODE_INVALID = 0;

	/** The audio mode for VOIP audio. */
	public static final int AUDIO_MODE_VOIP = 1;

	/** The audio mode for telephone audio. */
	public static final int AUDIO_MODE_TELEPHONE = 2;

	/** The audio mode for bridged audio. */
	public static final int AUDIO_MODE_BRIDGE = 3;

	/**
	 * Return an indicator of whether the telephony service is enabled.
	 *
	 * @return <code>true</code> if the telephony service is enabled.
	 */
	public boolean isEnabled();


	/**
	 * Return an indicator of whether the telephony service is connected.
	 *
	 * @return <code>true</code> if the telephony service is connected.
	 */
	public boolean isConnected();


	/**
	 * Return an indicator of whether the specified user is a bridge.
	 *
	 * @param user the ID number of some user for which the status of the
	 * bridge service is needed.
	 * @return <code>true</code> if the specified user is a bridge.
	 */
	public boolean isBridge(short user);


	/**
	 * Return the audio mode of the specified user.
	 *
	 * @param user the ID number of the user whose audio mode is needed.
	 * @return the current mode, one of the <code>AUDIO_MODE_...</code>
	 * constants.
	 */
	public int getAudioMode(short user);


	/**
	 * Set the audio mode.
	 *
	 * @param mode the desired mode.
	 */
	public void setAudioMode(int mode);


	/**
	 * Return the telephone number that will be used for participants.
	 *
	 * @return the phone number for participants.
	 */
	public String getParticipantTelephone();


	/**
	 * Return the PIN that will be used for participants.
	 *
	 * @return the PIN for participants.
	 */
	public String getParticipantPIN();


	/**
	 * Return the telephone number that will be used for the moderator.
	 *
	 * @return the phone number for the moderator.
	 */
	public String getModeratorTelephone();


	/**
	 * Return the PIN that will be used for the moderator.
	 *
	 * @return the PIN for the moderator.
	 */
	public String getModeratorPIN();


	/**
	 * Return the value of a property of this interface.
	 *
	 * @param key the name of a property within this interface.
	 * @return the value of the specified property.
	 */
	public Object getProperty(String key);


	/**
	 * Add a listener for changes to the specified property.
	 *
	 * @param property the property to watch in this interface.
	 * @param listener the listener to receive value changes.
	 * @see #removePropertyChangeListener
	 */
	public void addPropertyChangeListener(String property, PropertyChangeListener listener);


	/**
	 * Add a listener for changes to all properties.
	 *
	 * @param listener the listener to receive all property value changes.
	 * @see #removePropertyChangeListener
	 */
	public void addPropertyChangeListener(PropertyChangeListener listener);


	/**
	 * Remove a listener for changes to the specified property.
	 *
	 * @param property the property watched in this interface.
	 * @param listener the listener to remove.
	 * @see #addPropertyChangeListener
	 */
	public void removePropertyChangeListener(String property, PropertyChangeListener listener);



	/**
	 * Remove a listener for changes to all properties.
	 *
	 * @param listener the listener to remove.
	 * @see #addPropertyChangeListener(PropertyChangeListener)
	 */
	public void removePropertyChangeListener(PropertyChangeListener listener);
}
