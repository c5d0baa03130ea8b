// Stand-in for Apple's MRJ toolkit (Mac OS only, not available on this machine):
// the Quit item handler of the Mac application menu. Throwing IllegalStateException
// refuses the quit.
package com.apple.mrj;

public interface MRJQuitHandler
{
    public void handleQuit();
}
