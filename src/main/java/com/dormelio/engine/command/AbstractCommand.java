package com.dormelio.engine.command;

import com.dormelio.engine.CommandExecutionException;
import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.Module;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientList;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEditSupport;

/**
 * This is the base implementation for the command abstraction. This class
 * defaults its undo/redo behavior based on the existence of {@code unexecute}
 * and {@code reexecute} methods in the concrete command implementation.
 *
 */
public abstract class AbstractCommand extends AbstractUndoableEdit
    implements Command
{
    protected Module module;

    private UndoableEditSupport undoSupport;
    /**
     * Computed once per instance. Null means not yet checked.
     */
    private Boolean undoable = null, redoable = null;

    /**
     * Instantiates a new command.
     *
     * @param   module  the module from which the command originates.
     */
    protected AbstractCommand(Module module)
    {
        this.module = module;
    }

    /**
     * Irrelevant for non-undoable commands. Undoable commands must set the
     * undo support.
     *
     * @see com.dormelio.engine.ConferencingEngine
     */
    public void setUndoSupport(UndoableEditSupport undoSupport)
    {
        this.undoSupport = undoSupport;
    }

    /**
     * Implements the Command.execute() method by invoking the abstract
     * doexecute() method followed by a call to undoSupport.postEdit() if
     * an undo support has been set.
     */
    public final void execute() throws CommandExecutionException
    {
        // The edit is posted only after doexecute() returns normally. If it throws, nothing is
        // posted.
        doexecute();

        if (undoSupport != null)
            undoSupport.postEdit(this);
    }

    /**
     * Implements AbstractUndoableEdit.canUndo().
     */
    public final boolean canUndo()
    {
        if (undoable == null)
        {
            try
            {
                // getDeclaredMethod looks only at the runtime class itself. A command that
                // inherits unexecute() from an intermediate subclass, rather than declaring it,
                // reports false.
                getClass().getDeclaredMethod("unexecute", (Class[])null);
                undoable = Boolean.TRUE;
            }
            catch (Exception ex)
            {
                undoable = Boolean.FALSE;
            }
        }

        return(undoable.booleanValue());
    }

    /**
     * Implements AbstractUndoableEdit.undo().
     *
     * @exception   CannotUndoException an exception occurred during unexecution
     *      of the command.
     */
    public final void undo() throws CannotUndoException
    {
        // super.undo() is not called, so no done/undone state is tracked. canUndo() still returns
        // true after an undo.
        try
        {
            unexecute();
        }
        catch (CommandExecutionException ex)
        {
            // The CommandExecutionException's message and cause are not passed on.
            throw new CannotUndoException();
        }
    }

    /**
     * Implements AbstractUndoableEdit.canRedo().
     */
    public final boolean canRedo()
    {
        if (redoable == null)
        {
            try
            {
                // Same rule as canUndo(): reexecute() must be declared on the runtime class
                // itself.
                getClass().getDeclaredMethod("reexecute", (Class[])null);
                redoable = Boolean.TRUE;
            }
            catch (Exception ex)
            {
                redoable = Boolean.FALSE;
            }
        }

        return(redoable.booleanValue());
    }

    /**
     * Implements AbstractUndoableEdit.redo().
     *
     * @exception   CannotRedoException an exception occurred during reexecution
     *      of the command.
     */
    public final void redo() throws CannotRedoException
    {
        try
        {
            reexecute();
        }
        catch (CommandExecutionException ex)
        {
            throw new CannotRedoException();
        }
    }

    public final String getPresentationName()
    {
        // Empty by default, since getLocalizedDescription() returns "".
        return(getLocalizedDescription());
    }


    /**
     * @return   whether the client is currently online, that is it is not a
     * playback session and the connection to the server is currently present.
     */
    public boolean isOnline()
    {
        ApplicationBean bean = module.getBean();
        // A missing bean or client counts as online. A playback client is never online.
        Client client = (bean != null) ? bean.getClient() : null;
        if (client != null)
            return(!client.isPlayback() && client.isConnected());
        else
            return(true);
    }

    /**
     * @return   whether the client is currently a chair as determined by the
     * {@link com.dormelio.groupware.ChairProtocol}.
     */
    public boolean isChair()
    {
        ApplicationBean bean = module.getBean();
        ClientList clients = (bean != null) ? bean.getClientList() : null;
        // Without a client list, the caller is treated as chair.
        if (clients != null)
        {
            return(ChairProtocol.getChair(clients).isMe());
        }
        else
            return(true);
    }

    /**
     * Throws an exception if the executor of this command is not the chair.
     *
     * @exception   CommandExecutionException   not the chair.
     */
    public void validateIsChair() throws CommandExecutionException
    {
        if (!isChair())
            throw new CommandExecutionException("Not a chair/moderator for th"
                + "is session");
    }

    /**
     * Throws an exception if the client isn't online.
     *
     * @exception   CommandExecutionException   not online.
     * @see #isOnline()
     */
    public void validateIsOnline() throws CommandExecutionException
    {
        if (!isOnline())
            throw new CommandExecutionException("Not online");
    }

    /**
     * Throws an exception if the client either isn't online or the client
     * isn't chair.
     *
     * @exception   CommandExecutionException   not on-line or not approved.
     * @see #isOnline()
     * @see #isChair()
     */
    public void validateIsOnlineAndIsChair() throws CommandExecutionException
    {
        // Online is checked first, so a client that is offline and not chair gets "Not online".
        validateIsOnline();
        validateIsChair();
    }

    /**
     * Returns a list of valid schemes applicable to the execution.
     *
     * @return  an array of schemes.
     */
    protected String[] validUriSchemes()
    {
        // Subclasses override this to narrow or widen the allowed schemes. A new array is built on
        // each call.
        return(new String[]{"http", "https", "file", "ftp", "news"});
    }

    /**
     * Verifies that the given scheme matches one of the valid schemes
     * applicable to the command.
     *
     * @param   scheme  the scheme to verify.
     * @return  true if the scheme is valid.
     * @see #validUriSchemes()
     */
    protected boolean verifyScheme(String scheme)
    {
        String[] valid = validUriSchemes();

        // Matching ignores case. A null scheme never matches.
        for (int i=0; i<valid.length; i++)
            if (valid[i].equalsIgnoreCase(scheme))
                return(true);

        return(false);
    }

    /**
     * Implemented by commands to do the actual work of a command.
     *
     * @exception   CommandExecutionException   if something went wrong and the
     *      command did not execute.
     */
    protected abstract void doexecute() throws CommandExecutionException;

    /**
     * Implemented by undoable commands to do the actual work of an undo. By
     * default this executes nothing, which renders an undoable command not
     * undoable (i.e., {@link #canUndo()} will return false).
     *
     * @exception   CommandExecutionException   if something went wrong and the
     *      command did not execute.
     */
    protected void unexecute() throws CommandExecutionException {}

    /**
     * Implemented by redoable commands to do the actual work of a redo. By
     * default this executes nothing, which renders a redoable command not
     * redoable (i.e., {@link #canRedo()} will return false).
     *
     * @exception   CommandExecutionException   if something went wrong and the
     *      command did not execute.
     */
    protected void reexecute() throws CommandExecutionException {}

    /**
     * Implemented by commands to return a string describing the command in a
     * localized representation.
     *
     * @return  localized description should one be accessible; otherwise an
     * empty string.
     */
    protected String getLocalizedDescription()
    {
        return("");
    }
}
