package com.dormelio.groupware.imps;

import com.dormelio.imps.ImpsAPI;

/**
 * Gives modules the branding strings of the edition.
 */
public interface BrandingAPI extends ImpsAPI {
	/** Returns the branding string of the key. */
	public String getBrandingString(String key);
}
