package com.dormelio.engine;

import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.Command;
import com.dormelio.groupware.Module;

import java.lang.reflect.Constructor;
import java.util.HashMap;

import javax.swing.undo.UndoableEditSupport;

/**
 * The conferencing engine understands "commands" that can be carried out to
 * affect the conference. Functionality in various module implementations are
 * accessed through key interfaces that extend a base interface
 * {@link com.dormelio.engine.command.Command}. This engine maintains a map
 * of these modules that are registered to issue commands and their supported 
 * interfaces; and instantiates commands on request.
 */
public class ConferencingEngine
{
    private UndoableEditSupport undoSupport;
    /**
     * Maps a command interface Class to its CommandBinding. Registering the same interface again
     * replaces the earlier binding.
     */
    private HashMap commandMap = new HashMap();

    /**
     * Resolved once by name and then cached.
     */
    static Class commandClass, moduleClass;

    /**
     * Sets the undo support handed to newly created commands.
     */
    public void setUndoSupport(UndoableEditSupport undoSupport)
    {
        this.undoSupport = undoSupport;
    }

    /**
     * Registers command implementations exposed by the given module.
     */
    public void registerCommands(Module module)
    {
        Class[] clss = module.getCommandClasses();
        // A null array means the module registers nothing.
        if (clss != null)
        {
            for (int i=0; i<clss.length; i++)
            {
                Class cls = clss[i];
                // Only interfaces the class declares directly are bound, not superinterfaces. A
                // class implementing LoadFileCommand binds LoadFileCommand but not LoadCommand.
                Class[] intfs = cls.getInterfaces();

                for (int j=0; j<intfs.length; j++)
                {
                    Class intf = intfs[j];
                    if ((commandClass == null? commandClass = classForName("com.dormelio.engine.com"
                        + "mand.Command"):commandClass).isAssignableFrom(intf))
                    {
                        CommandBinding b = new CommandBinding();
                        b.implementationClass = cls;
                        b.module = module;
                        commandMap.put(intf, b);
                    }
                }
            }
        }
    }

    /**
     * Creates a new command for the given interface.
     *
     * @param   commandInterface    the interface of the command to be created.
     * @return  new command.
     * @exception   CommandNotFoundException    no command implementation known
     *      for the requested interface.
     * @exception   CommandInstantiationException   the command implementation
     *      could not be instantiated.
     */
    public Command newCommand(Class commandInterface) throws
        CommandNotFoundException, CommandInstantiationException
    {
        CommandBinding b = (CommandBinding)commandMap.get(commandInterface);
        if (b == null)
            throw new CommandNotFoundException("No command implementation foun"
                + "d for interface " + commandInterface.getName());

        try
        {
            // The implementation needs a public constructor whose single parameter is exactly
            // Module.
            Constructor c = b.implementationClass.getConstructor((moduleClass
                == null? moduleClass = classForName(
                "com.dormelio.groupware.Module"):moduleClass));

            Command cmd = (Command)c.newInstance(b.module);
            
            // Only AbstractCommand subclasses receive undo support.
            if (cmd instanceof AbstractCommand)
                ((AbstractCommand)cmd).setUndoSupport(this.undoSupport);

            return(cmd);
        }
        catch (Exception ex)
        {
            // Every reflective failure, including a class that is not a Command, becomes this
            // exception. Only the message is carried over.
            throw new CommandInstantiationException(ex.getMessage());
        }
    }

    static Class classForName(String className)
    {
        try
        {
            return(Class.forName(className));
        }
        catch (ClassNotFoundException ex)
        {
            // Turns a missing class into an unchecked error, so callers need no checked handling.
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    /**
     * A record for a command binding.
     */
    private static class CommandBinding
    {
        public Class implementationClass;
        public Module module;
    }
}
