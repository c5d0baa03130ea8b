package com.dormelio.jinx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class AuthResponseTest
{
    /** The self-test prints both replies localized through the jinx Strings bundle. */
    @Test
    void mainPrintsLocalizedReplies() throws Exception
    {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        PrintStream old = System.out;
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try
        {
            AuthResponse.main(new String[0]);
        }
        finally
        {
            System.setOut(old);
        }
        String[] lines = buf.toString("UTF-8").split("\\r?\\n");
        assertEquals(2, lines.length);
        assertEquals("The session \"BAD\" could not be started for \"BOB\": \"BUSTED ROOM\"", lines[0]);
        assertEquals("The session bad'room could not be started for bob: everything is 'busted'", lines[1]);
    }

    @Test
    void parsesServerReplyLines()
    {
        AuthResponse r = new AuthResponse("403 Access denied");
        assertEquals(AuthResponse.ACCESS_DENIED, r.getResponseCode());
        assertEquals("Access denied", r.getResponseMessage());
        assertTrue(r.isError());
        assertFalse(r.isSuccess());

        r = new AuthResponse("201 7");
        assertTrue(r.isSuccess());
        assertEquals("7", r.getRawResponseMessage());

        // A keyed reply is localized; its raw text stays as sent.
        r = new AuthResponse("404 *confNotFound bob'Math\\'s room'");
        assertEquals(AuthResponse.CONFERENCE_NOT_FOUND, r.getResponseCode());
        assertEquals("There is no session named Math's room.", r.getResponseMessage());
        assertEquals("*confNotFound bob'Math\\'s room'", r.getRawResponseMessage());

        // Anything not "NNN text" is undecipherable and kept whole.
        r = new AuthResponse("HTTP/1.0 200 OK");
        assertEquals(AuthResponse.UNDECIPHERABLE_RESPONSE, r.getResponseCode());
        assertEquals("HTTP/1.0 200 OK", r.getResponseMessage());
        assertEquals(AuthResponse.SERVER_ERROR, new AuthResponse(42, "x").getResponseCode());
    }
}
