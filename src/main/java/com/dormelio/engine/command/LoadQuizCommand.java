package com.dormelio.engine.command;

/**
 * This command interface loads a quiz file from an url.
 */
public interface LoadQuizCommand extends LoadCommand
{
}
