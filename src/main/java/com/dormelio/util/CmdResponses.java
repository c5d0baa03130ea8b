package com.dormelio.util;

/**
 * Console response conventions. Each response line starts with a three
 * digit code: 2xx success (200 done, 201 information follows), 4xx failure
 * (400 failed or unknown command, 401 bad usage). A multi-line response adds
 * 10 to its code and ends with a line holding only ".".
 *
 * @see CommandAdapter#sendResponse(int, String)
 */
public interface CmdResponses
{
}
