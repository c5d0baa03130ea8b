/*
 * Looks up label text for a client list, passing this package's localized string for the key as
 * the default and falling back to the base label lookup if that fails.
 */
package com.dormelio.groupware;

import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.JinxLabelProps;
import com.dormelio.util.I18n;

public class LabelProps extends JinxLabelProps
{
	public static final String MODERATOR = "Label.moderator";
	public static final String MODERATOR_TITLE = "Label.Moderator";
	public static final String MODERATOR_PLURAL = "Label.moderators";
	public static final String MODERATOR_PLURAL_TITLE = "Label.Moderators";

	private static I18n i18n = new I18n(new Object() {});

	protected LabelProps()
	{
	}

	public static String get(ClientList clients, String prop)
	{
		try {
			return get(clients, prop, i18n.getString(prop));
		} catch (Exception ex) {
			// Reached when the localized-string fetch or the three-argument lookup throws any
			// exception.
			return JinxLabelProps.get(clients, prop);
		}
	}
}
