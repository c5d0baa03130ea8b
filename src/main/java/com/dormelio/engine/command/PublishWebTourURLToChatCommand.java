/*
 * Marker command interface that adds no methods to Command.
 */
package com.dormelio.engine.command;

public interface PublishWebTourURLToChatCommand extends Command
{

}
