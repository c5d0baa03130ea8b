package com.dormelio.groupware.imps;

import com.dormelio.imps.ImpsAPI;

/**
 * A service that is used to determine availability of a module or module
 * instance, and to stop or start presentation using it.
 *
 */
public interface PresentationServiceAPI extends ImpsAPI {
    /**
     * Return an indicator of whether the desired functionality is
     * currently available in the session.
     *
     * @param who the ID number of the user for whom the status
     * is to be provided.
     * @return <code>true</code> if the functionality is available.
     */
    public boolean isAvailable(short who);

    /**
     * Return an identifier of the module that is currently presenting.
     * If presentation is not active then the returned value is
     * <code>null</code>.
     *
     * @param who the ID number of the participant to check.
     * @return an opaque identifier of the presenting module, or
     * <code>null</code> if not presenting.
     */
    public String getPresentedModule(short who);

    /**
     * Start presenting using the desired functionality if possible.
     *
     * @param who the ID number of the user who is presenting.
     * @param id the module identifying ID type requesting to present.
     */
    public void presentModule(short who, String id);

    /**
     * Stop presenting using the desired functionality if currently
     * active.  
     *
     * @param who the ID number of the user who is presenting.
     * @param id the module identifying ID type that was presenting.
     */
    public void stopPresenting(short who, String id);
}
