package com.dormelio.compatibility.attendeeService;

/**
 * Takes the text that a subscriber of a text feed types.
 */
public interface AttendeeTextInput
{
    public void textInput(String text);
}
