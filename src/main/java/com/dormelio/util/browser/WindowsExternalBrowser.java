package com.dormelio.util.browser;

import com.dormelio.platform.Platform;
import com.dormelio.util.ProcessUtils;

import java.io.IOException;

public class WindowsExternalBrowser implements ExternalBrowser
{
	public boolean isAvailable()
	{
		// Accepts the same three codes that locateBrowser maps to this class.
		switch (Platform.getOS())
		{
		case 207:
		case 208:
		case 209:
			return true;
		}

		return false;
	}

	public void launch(String url) throws IOException
	{
		// We don't care about the output of browsers, since they have triple
		// windows errors, etc, that are not interesting, so we just drop it on
		// the floor.
		ProcessUtils.ignoreProcessOutput(Runtime.getRuntime().exec(
			new String[] {
				"rundll32", //$NON-NLS-1$
				"url.dll,FileProtocolHandler", //$NON-NLS-1$
				url
			}
		));
	}
}
