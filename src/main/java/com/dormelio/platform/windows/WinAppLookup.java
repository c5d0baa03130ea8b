package com.dormelio.platform.windows;

import com.dormelio.platform.AppLookupAPI;
import com.dormelio.platform.Platform;
import com.ice.jni.registry.Registry;
import com.ice.jni.registry.RegistryKey;

import java.io.File;
import java.util.StringTokenizer;

/**
 * A default implementation of {@link AppLookupAPI}.
 */
public class WinAppLookup
    implements AppLookupAPI
{
    /**
     * {@inheritDoc}
     */
    public File findAppByMIME(String mimeType)
    {
        // Always throws; this class offers no MIME-based lookup.
        throw new UnsupportedOperationException(
                "Method findAppByMIME() not implemented.");
    }

    /**
     * {@inheritDoc}
     */
    public File findAppByExtension(String extension)
    {
        String executable = "";
        File execFile = null;

        // The lookup runs only when getPlatform() returns 1 and the registry is connected.
        // Otherwise the result is null.
        if(Platform.getPlatform() == 1 && Registry.isConnected())
        {
            try
            {
                RegistryKey hkcrKey = Registry.getTopLevelKey("HKEY_CLASSES_ROOT");

                if(hkcrKey != null)
                {
                    // The extension is passed without its dot, so "txt" opens the ".txt" key.
                    RegistryKey appKey = hkcrKey.openSubKey("." + extension, 1);

                    if(appKey != null)
                    {
                        // This value names the class key whose shell\open\command subkey holds the
                        // launch command line.
                        String path = appKey.getStringValue("");

                        appKey = hkcrKey.openSubKey(path + "\\shell\\open\\command", 1);

                        if(appKey != null)
                        {
                            path = appKey.getStringValue("");

                            // parse out the path.  it might have quotes to guard spaces or
                            // it might have parameters to the executable that we need to remove.
                            // we need to determine if quotes are used or not at the first of the
                            // string to determine if we should stop processing on the first space
                            // or if the space is just part of the path.
                            StringTokenizer tokens = new StringTokenizer(path, "\" ", true);
                            // Delimiters come back as tokens. For "C:\Program Files\a.exe" "%1"
                            // the tokens are quote, C:\Program, space, Files\a.exe, quote. Spaces
                            // are kept while quoted and the closing quote stops the loop, giving
                            // C:\Program Files\a.exe.
                            boolean quoted = false;

                            while(tokens.hasMoreTokens())
                            {
                                String token = tokens.nextToken();

                                if(token.equals("\""))
                                {
                                    if(!quoted)
                                    {
                                        quoted = true;

                                        continue;
                                    }

                                    break;
                                }
                                else if(token.equals(" "))
                                {
                                    if(quoted)
                                    {
                                        executable = executable + token;
                                    }

                                    continue;
                                }

                                executable = executable + token;

                                // Unquoted, the first word is the whole path, so C:\a.exe %1
                                // yields C:\a.exe. Leading spaces are skipped.
                                if(!quoted)
                                {
                                    break;
                                }
                            }

                            execFile = new File(executable);

                            // A command that does not name an existing file gives null, not a
                            // File.
                            if(execFile.isFile())
                            {
                                return execFile;
                            }

                            return null;
                        }

                        return execFile;
                    }
                }
            }
            catch(Exception e)
            {
                /* Not Found*/
            }
        }

        // Reached with null when the platform check fails, a key is missing, or a registry call
        // throws.
        return execFile;
    }
}
