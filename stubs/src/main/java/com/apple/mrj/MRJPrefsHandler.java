// Stand-in for Apple's MRJ toolkit (Mac OS only, not available on this machine):
// the Preferences item handler of the Mac application menu.
package com.apple.mrj;

public interface MRJPrefsHandler
{
    public void handlePrefs();
}
