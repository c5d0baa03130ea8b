// Stand-in for Apple's MRJ toolkit (Mac OS only, not available on this machine):
// the About item handler of the Mac application menu.
package com.apple.mrj;

public interface MRJAboutHandler
{
    public void handleAbout();
}
