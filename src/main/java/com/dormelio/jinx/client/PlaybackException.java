package com.dormelio.jinx.client;

import java.net.URL;

/**
 * This class is used to indicate an error with a playback URL. The URL
 * involved is kept and included in the string form of the exception.
 */

public class PlaybackException extends Exception {

  URL url;

  public PlaybackException (URL url) {

    this.url = url;
  }

  public PlaybackException (URL url, String msg) {

    super(msg);
    this.url = url;
  }

  public URL getURL () {

    return url;
  }

  public String toString () {

    // With the URL-only constructor the message is null, so the text begins with "null".
    return getMessage ()+"\n  "+url;
  }
}
