package com.dormelio.groupware.whiteboard.module;

import com.dormelio.util.I18n;

/**
 * A loader that starts and drives a StarOffice installation. Its
 * implementation is loaded through the installation's own JARs, see
 * {@link StarOfficeInformation#createLoader(I18n, String, String)}.
 */
public interface StarOfficeLoaderInterface
{
   /**
    * Prepares the loader to reach the office service.
    *
    * @param host The host the service listens on
    * @param port The port the service listens on
    * @param programPath The path of the office program
    * @param i18n The internationalization support of the caller
    */
   public void initialize(String host, String port, String programPath, I18n i18n);

   /**
    * Stops the office program started by this loader.
    */
   public void stopStarOffice();
}
