package com.dormelio.util.browser;

import com.dormelio.util.Debug;
import com.dormelio.util.ProcessUtils;

import java.io.IOException;

abstract class AbstractUnixExternalBrowser implements ExternalBrowser
{

	protected String execCommand;

	/**
	 * Set the command that is used to run this browser.
	 * 
	 * @param execCommand
	 *            The command to set
	 */
	protected void setExecCommand(String execCommand)
	{
		this.execCommand = execCommand;
	}

	/**
	 * Get the command used to run this browser.
	 * 
	 * @return The command, or <code>null</code> if one has not been set
	 */
	protected String getExecCommand()
	{
		return this.execCommand;
	}

	/**
	 * @see com.dormelio.util.browser.ExternalBrowser#isAvailable()
	 */
	public boolean isAvailable()
	{
		try
		{
			// `which` exits with status 0 only when the command is found on PATH.
			Process p = Runtime.getRuntime().exec(new String[] { "which", this.execCommand }); //$NON-NLS-1$
			// Waits up to 1000 ms for `which` to finish.
			int returnValue = ProcessUtils.waitFor(p, 1000L, true);
			return returnValue == 0;
		}
		catch (Throwable t)
		{
			Debug.message(this, "isAvailable()", "Throwable caught"); //$NON-NLS-1$ //$NON-NLS-2$
			// Any failure, including a null command, reports the browser as unavailable.
			return false;
		}
	}

	/**
	 * @see com.dormelio.util.browser.ExternalBrowser#launch(String)
	 */
	public void launch(String url) throws IOException
	{
		// Availability is checked again on every launch, running `which` each time.
		if (!isAvailable())
		{
			throw new IOException("The command " + this.execCommand + " is not available to launch this browser"); //$NON-NLS-1$ //$NON-NLS-2$
		}

		// We don't care about the output of browsers, since they have triple
		// windows errors, etc, that are not interesting, so we just drop it on
		// the floor.
		ProcessUtils.ignoreProcessOutput(Runtime.getRuntime().exec(this.getExecStringArray(url)));
	}

	/**
	 * Get the String array that is passed to the exec() call: the exec
	 * command followed by its arguments, including the url.
	 * 
	 * @param url
	 *            The url to browse to
	 * @return The array of parameters.
	 */
	protected abstract String[] getExecStringArray(String url);
}
