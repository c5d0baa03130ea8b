package com.dormelio.jinx.client;

/**
 * Supplies the login of the user when the server asks for it (reply 301)
 * and answers the server's challenges (reply 302).
 *
 * @see Dialer
 */
public interface ClientAuthenticator
{
    /**
     * Returns the user's login name, or null to refuse to log in.
     */
    public String getUserName();

    /**
     * Returns the name shown to the other participants, or null for the
     * login name.
     */
    public String getDisplayName();

    /**
     * Returns the answer to a challenge, or null to refuse it.
     *
     * @param challenge the text of the server's 302 reply
     */
    public String respond(String challenge);
}
