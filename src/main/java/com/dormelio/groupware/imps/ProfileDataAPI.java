package com.dormelio.groupware.imps;

import com.dormelio.imps.ImpsAPI;

import java.awt.Image;

/**
 * An interface for accessing user profile data.
 *
 * Note that it contains methods to retrieve Text and Images from a profile
 * as well as the entire profile in a single HTML String.
 */
public interface ProfileDataAPI extends ImpsAPI {

	/**
	 * Return a page of HTML information that can be displayed using a JEditorPane
	 * in response to the specified user's request for information.
	 *
	 * @param src indicates which user is requesting the profile information,
	 * whose role must be taken into account when providing the data.
	 *
	 * @return <code>String</code> An HTML Profile page.
	 **/
	public String getProfileHTML( short src );

	/**
	 * Return the minimum height the HTML profile displayed by a JEditorPane
	 * should have in order to show all of the HTML content.
	 *
	 * @param src indicates which user is requesting the profile information,
	 * whose role must be taken into account when providing the data.
	 *
	 * @return <code>int</code> The minimum height to give a JEditorPane
	 * showing the profile data.
	 **/
	public int getHtmlMinimumHeight( short src );


	/**
	 * Return true if the given user has made available a profile with data 
	 * available.
	 *
	 * @param src indicates which user's profile is being queried.
	 *
	 * @return <code>boolean</code> true if the user has stored a profile with
	 * data fields in it.
	 **/
	public boolean hasProfile(short src);


	/**
	 * Return true if the given user's profile has the given fieldName available
	 * for display.
	 *
	 * @param src indicates which user is requesting the profile information,
	 * whose role must be taken into account when providing the data.
	 * @param fieldName the name of the field (e.g. "email") whose existence is
	 * being queried.
	 *
	 * @return <code>boolean</code> true if a value is stored for the parameter
	 * field name.
	 **/
	public boolean hasProfileInfo(short src, String fieldName);

	
	/**
	 * Return a MIME Type string which describes the MIME type of the
	 * information being returned for the given field name.
	 *
	 * @param src indicates which user is requesting the profile information,
	 * whose role must be taken into account when providing the data.
	 * @param fieldName the name of the field (e.g. "URL") whose MIME type
	 * is requested.
	 *
	 * @return <code>String</code> the MIME Type String for the object which
	 * would be returned for the given field name.
	 **/
	public String getMimeType(short src, String fieldName);
		
	/**
	 * Return the string from the profile for the given field name requested.
	 * If the field name does not exist or if the data is an image, null is
	 * returned.
	 *
	 * @param src indicates which user is requesting the profile information,
	 * whose role must be taken into account when providing the data.
	 * @param fieldName the name of the field (e.g. "email") whose data is
	 * requested.
	 *
	 * @return <code>String</code> the String profile data for the given field
	 * name, null if the field name does not exist, or if the field name is for
	 * an image.
	 **/
	public String getProfileText(short src, String fieldName);	

	/**
	 * Return the <code>Image</code> from the profile for the given field name
	 * requested.
	 * If the field name does not exist or if the data is a string, null is
	 * returned.
	 *
	 * @param src indicates which user is requesting the profile information,
	 * whose role must be taken into account when providing the data.
	 * @param fieldName the name of the field (e.g. "photo") whose data is
	 * requested.
	 *
	 * @return <code>Image</code> the Image profile data for the given field
	 * name, null if the field name does not exist, or if the field name is for
	 * a String.
	 **/
	public Image getProfileImage(short src, String fieldName);
	
} // ProfileDataAPI
