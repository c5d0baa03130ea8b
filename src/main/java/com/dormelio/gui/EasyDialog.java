package com.dormelio.gui;

import com.dormelio.compatibility.CDialog;
import com.dormelio.platform.Platform;
import com.dormelio.util.I18n;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * EasyDialog is an encapsulation of a JDialog object which attempts to
 * make dialogs easier to program.  To use the class, simply do the
 * following:
 * <ol>
 * <li>Create and instance of the EasyDialog object, giving it an owner
 * component (from which the parent frame is looked up), a title string
 * and optionally a boolean indicating whether it is modal.
 * <li>Install a JPanel into the content area using the
 * <code>setContent(Component)</code> method.  Insets for the content area can
 * be set using the <code>setInsets(Insets)</code> method, otherwise a
 * standard default will be used.
 * <li>Add a cancel button to the bottom panel using the
 * <code>addCancelButton(JButton)</code> method.  EasyDialog attaches an
 * action listener to the cancel button which sets the canceled state.
 * <li>Action buttons are added using the
 * <code>addActionButton(JButton)</code> and
 * <code>addAlternateActionButton(JButton)</code> methods.
 * <li>Passive controls that are unique to the dialog (e.g. a slider
 * control that adjust a display characteristic, or a checkbox) can be
 * added with the <code>addPassiveComponent(Component)</code> method.
 * <li>To detect the cancel state of a dialog, use the
 * <code>wasCanceled()</code> method.  To detect the clicking of the action
 * button, add an action listener on it.
 * <li>Code that must cancel the dialog outside of the cancel button may use
 * <code>programmaticCancel()</code>, which hides the dialog with the
 * <code>wasCanceled()</code> state set to <code>true</code>.
 * </ol>
 *
 * <p>The default button (i.e. the one which is pressed when ENTER is
 * hit) is the last button added with <code>isDefault</code> set to
 * <code>true</code>.</p>
 *
 * <p>EasyDialog installs a property change listener on all JButton objects
 * you add to it.  The override of the dispose() method removes those
 * listeners again.</p>
 */
public class EasyDialog extends CDialog
{
    /** The cancel button return value. */
    public static final int CANCEL = 0;

    /** The OK button return value. */
    public static final int OK = 1;

    /** The Yes button return value. */
    public static final int YES = 2;

    /** The No button return value. */
    public static final int NO = 3;

    /** The Done button return value. */
    public static final int DONE = 4;

    /** The minimum width of a button */
    private static final int MIN_BUTTON_WIDTH = 65;

    /** The component internationalization handler */
    private I18n i18n = new I18n( this );

    /** The content panel */
    private JPanel contentPanel;

    /** The bottom button panel */
    private JPanel bottomPanel;

    /** The left side panel in the bottom button panel */
    private JPanel passivePanel;

    /** The right side panel in the bottom button panel */
    private JPanel dismissPanel;

    /** The border layout that maintains the three panels displayed */
    private BorderLayout dialogLayout;

    /** The amount of space between components in the Dismiss Panel */
    private int componentSpace;

    /** The configured inset area for the dialog content */
    private Insets insets;

    /** The dialog's creator and reference window for placement */
    private Component owner;

    /** The main "action" button being added to the dialog */
    private JButton actionButton;

    /** The cancel button being added to the dialog */
    JButton cancelButton;

    /** The array of any alternate action buttons being added */
    private ArrayList alternateActionButtons = new ArrayList();

    /** The array of passive components being added */
    private ArrayList passiveComponents = new ArrayList();

    /** The default button on the dialog */
    private JButton defaultButton;

    /** The component that gets the focus after the dialog is activated */
    Component initialFocusComponent;

    /** Flag for dialog being canceled by some means */
    boolean canceled = false;

    /** Listener to handle setting the 'canceled' flag to true */
    private ActionListener cancelButtonListener = new ActionListener()
    {
        @Override
		public void actionPerformed( ActionEvent e )
        {
            // Replacing the cancel button removes this listener from the old one, so only the
            // current cancel button sets the flag.
            canceled = true;
        }
    };

    /** Listener to handle button-size normalization */
    private PropertyChangeListener buttonTextListener = new PropertyChangeListener()
    {
        @Override
		public void propertyChange( PropertyChangeEvent e )
        {
            // A text change can alter a button's natural width, so the minimum-width rule is
            // reapplied to keep the pinned preferred size in step with the new text.
            if( e.getPropertyName().equals( "text" ) )
            {
                Object src = e.getSource();
                if( src instanceof JButton )
                    normalizeButtonWidth( (JButton)src );
            }
        }
    };

    /** Flag for display of the dialog for the first time */
    private boolean initialShowDone = false;

    /** Flag for initial focus set on display */
    boolean initialFocusSet = false;

    /** Placed-manually flag */
    private boolean placedManually = false;

    /** Sized-manually flag */
    private boolean sizedManually = false;

    /**
     * Create a new, empty easy dialog.
     *
     * @param owner    the dialog's owner who opens the dialog and also gets
     *                 the focus back when the dialog returns/closes; this
     *                 can be any component and the dialog will look up the
     *                 component tree until it finds a frame to which the
     *                 dialog will be modal
     * @param title    the dialog title
     */
    public EasyDialog( Component owner, String title )
    {
        // Dialogs are modal unless the three-argument constructor says otherwise.
        this( owner, title, true );
    }

    /**
     * Create a new, empty easy dialog.
     *
     * @param owner    the dialog's owner who opens the dialog and also gets
     *                 the focus back when the dialog returns/closes; this
     *                 can be any compoennt and the dialog will look up the
     *                 component tree until it finds a frame to which the
     *                 dialog will be modal
     * @param title    the dialog title
     * @param modal     this dialog will be modally deployed if true,
     *              otherwize it will not be modal.
     */
    public EasyDialog( Component owner, String title, boolean modal )
    {
        // The owner may be any component. The dialog attaches to its enclosing frame, or to the
        // shared root frame when there is none.
        super( getParentFrame( owner ), title, modal );
        this.owner = owner;

        setResizable( false );

        JPanel c = (JPanel) getContentPane();
        dialogLayout = new BorderLayout( 0, 0 );
        c.setLayout( dialogLayout );

        contentPanel = new JPanel( new BorderLayout( 0, 0 ) );
        c.add( contentPanel, BorderLayout.CENTER );

        bottomPanel = new JPanel( new BorderLayout( 0, 0 ) );
        c.add( bottomPanel, BorderLayout.SOUTH );

        passivePanel = new JPanel( new GridBagLayout() );
        bottomPanel.add( passivePanel, BorderLayout.WEST );

        dismissPanel = new JPanel( new GridBagLayout() );
        bottomPanel.add( dismissPanel, BorderLayout.EAST );

        // Platform defaults are applied here but can be overridden before the first show, because
        // insets and component space are only used when the bottom panel is laid out.
        int laf = Platform.getLAF();
        setInsets( getStandardInsets( laf ) );
        setPanelGap( getStandardPanelGap( laf ) );
        setComponentSpace( getStandardComponentSpace( laf ) );

        // This also decides what buttons from makeButton do, and what ESC does when there is no
        // cancel button: they hide and dispose the dialog.
        setDefaultCloseOperation( DISPOSE_ON_CLOSE );

        addWindowListener(new WindowAdapter()
        {
            @Override
			public void windowActivated( WindowEvent e )
            {
                // Focus is requested only on the first activation after each show; show() clears
                // initialFocusSet again.
                if( !initialFocusSet && initialFocusComponent != null )
                {
                    initialFocusSet = true;
                    initialFocusComponent.requestFocus();
                }
            }

            @Override
			public void windowClosing( WindowEvent e )
            {
                // Closing through the window frame counts as a cancel.
                canceled = true;
            }
        });

        AbstractAction escAction = new AbstractAction( "cancel-dialog" )
        {
            @Override
			public void actionPerformed( ActionEvent e )
            {
                // If we have a cancel button, do it as if it were pushed
                // to trigger whatever is listening. Other wise, trigger
                // a close operation.
                canceled = true;
                // The flag is set first so it holds even without a cancel button. Clicking the
                // cancel button also runs its listeners, including the one that sets the flag.
                if( cancelButton != null )
                    cancelButton.doClick();
                else
                    performDefaultCloseOperation();

            }
        };
        // Bound through the root pane so ESC works whichever child has focus.
        setEscapeAction( escAction );
    }

    /**
     * Set the action taken when the <b>ESC</b> key is pressed.
     *
     * @param escAction    the action to take
     */
    public void setEscapeAction( Action escAction )
    {
        KeyStroke escKey = KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 );
        // The action's NAME is the key shared by both maps. Installing another action replaces the
        // previous ESC binding, since the keystroke is the same.
        String name = (String)escAction.getValue( Action.NAME );
        // This condition fires the binding whenever focus is anywhere inside the dialog.
        InputMap imap = getRootPane().getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT );
        ActionMap amap = getRootPane().getActionMap();
        imap.put( escKey, name );
        amap.put( name, escAction );
    }


    /**
     * Sets the insets used in the content area.  The insets are installed
     * when the dialog is laid out.
     * @param insets The new insets used.
     */
    public void setInsets( Insets insets )
    {
        // Only stored here. assignInsets applies it on the first show and on every later size
        // query.
        this.insets = insets;
    }

    /**
     * Assigns border areas based the content insets.
     */
    private void assignInsets()
    {
        // Null insets mean no border at all.
        int right = 0, bottom = 0, left = 0, top = 0;
        if( insets != null )
        {
            top = insets.top;
            left = insets.left;
            bottom = insets.bottom;
            right = insets.right;
        }
        // With buttons shown, the content gets no bottom inset and the buttons no top inset; the
        // panel gap supplies the space between them. This reads bottomPanel visibility, so it must
        // run after layoutBottomPanel.
        if( bottomPanel.isVisible() )
        {
            contentPanel.setBorder(
                BorderFactory.createEmptyBorder( top, left, 0, right ) );
            bottomPanel.setBorder(
                BorderFactory.createEmptyBorder( 0, left, bottom, right ) );
        }
        else
        {
            contentPanel.setBorder(
                BorderFactory.createEmptyBorder( top, left, bottom, right ) );
        }
    }

    /**
     * Gets the standard insets (depending on the current platform).
     *
     * @return an <code>Insets</code> object containing the four additional
     *         insets of border to place around the dialog content
     */
    public static Insets getStandardInsets()
    {
        return getStandardInsets( Platform.getLAF() );
    }

    /**
     * Gets the standard insets (depending on the given look and feel).
     *
     * @param laf    the look and feel identifier from
     *               <code>Platform.getLAF()</code>
     * @return an <code>Insets</code> object containing the four additional
     *         insets of border to place around the dialog content
     */
    protected static Insets getStandardInsets( int laf )
    {
        // laf values as returned by Platform.getLAF()
        switch( laf )
        {
        // Insets are top, left, bottom, right in pixels.
        case 502:
            return new Insets( 14, 20, 20, 20 );

        case 503:
            return new Insets( 14, 14, 14, 14 );

        default:
            return new Insets( 12, 12, 12, 12 );
        }
    }

    /**
     * Sets the vertical gap that exists between panel areas of the
     * dialog (from top to bottom: content area and dismissal area).
     *
     * @param space    the size in pixels of the gap to be added
     */
    public void setPanelGap( int space )
    {
        dialogLayout.setVgap( space );
    }

    /**
     * Gets the standard panel gap (depending on the current platform).
     *
     * @return an the pixel size of the gap between panels
     */
    public static int getStandardPanelGap()
    {
        return getStandardPanelGap( Platform.getLAF() );
    }

    /**
     * Gets the standard panel gap (depending on the given look and feel).
     *
     * @param laf    the look and feel identifier from
     *               <code>Platform.getLAF()</code>
     * @return an the pixel size of the gap between panels
     */
    protected static int getStandardPanelGap( int laf )
    {
        // laf values as returned by Platform.getLAF()
        switch( laf )
        {
        case 502:
            return 10;

        case 503:
            return 14;

        default:
            return 17;
        }
    }

    /**
     * Sets the horizontal gap which exists horizontally between
     * components in the dialog dismissal button panel.
     *
     * @param space    the size in pixels of the gap to be added
     */
    public void setComponentSpace( int space )
    {
        componentSpace = space;
    }

    /**
     * Gets the standard component space (depending on the current
     * platform).
     *
     * @return an the pixel size of the gap between components
     */
    public static int getStandardComponentSpace()
    {
        return getStandardComponentSpace( Platform.getLAF() );
    }

    /**
     * Gets the standard component space (depending on the given look and
     * feel space).
     *
     * @param laf    the look and feel identifier from
     *               <code>Platform.getLAF()</code>
     * @return an the pixel size of the gap between components
     */
    protected static int getStandardComponentSpace( int laf )
    {
        // The same spacing is used for every look and feel.
        return 6;
    }

    /**
     * Moves and resizes this component.  The new location of the top-left
     * corner is specified by <code>x</code> and <code>y</code>, and the new
     * size is specified by <code>width</code> and <code>height</code>.
     *
     * @param x the new <i>x</i>-coordinate of this component
     * @param y the new <i>y</i>-coordinate of this component
     * @param width the new <code>width</code> of this component
     * @param height the new <code>height</code> of this component
     * @see     java.awt.Component#getBounds
     * @see     java.awt.Component#setLocation(int, int)
     * @see     java.awt.Component#setLocation(Point)
     * @see     java.awt.Component#setSize(int, int)
     * @see     java.awt.Component#setSize(Dimension)
     */
    @Override
	public void setBounds( int x, int y, int width, int height )
    {
        // Before the first show, any call that changes location or size marks the dialog as placed
        // or sized by hand; AWT's setLocation and setSize route through setBounds. show() then
        // skips setLocationRelativeTo or pack. After the first show, nothing is tracked.
        if( !initialShowDone )
        {
            Point pt = getLocation();
            if( x != pt.x || y != pt.y )
                placedManually = true;
            Dimension s = getSize();
            if( width != s.width || height != s.height )
                sizedManually = true;
        }
        super.setBounds( x, y, width, height );
    }


    /**
     * Add a component to the panel that will be the main dialog content.
     * Typically this will be a set of common controls which are the reason
     * for this dialog.
     *
     * @param component    the new content component
     */
    public void setContent( Component component )
    {
        // The content fills the center of the content panel, inside the border set by
        // assignInsets.
        contentPanel.add( component, BorderLayout.CENTER );
    }


    /**
     * Add a component which remains passive, e.g. a check box which controls
     * and appearance characteristic for the main dialog content, or a slider
     * which adjusts an amount or rate.
     *
     * @param component    the new passive component
     */
    public void addPassiveComponent( Component component )
    {
        // Only recorded; passive components enter the panel when the bottom panel is laid out.
        passiveComponents.add( component );
    }


    /**
     * Add a cancel button to the dialog.  There can only be one cancel
     * button; the new button will replace any existing button.  After
     * pressing a cancel button, the dialog object will return
     * <code>true</code> from calls to <code>wasCanceled()</code>.
     *
     * @param button    the new cancel button
     */
    public void addCancelButton( JButton button )
    {
        addCancelButton( button, false );
    }


    /**
     * Add a cancel button to the dialog.  There can only be one cancel
     * button; the new button will replace any existing button.  After
     * pressing a cancel button, the dialog object will return
     * <code>true</code> from calls to <code>wasCanceled()</code>.
     *
     * @param button    the new cancel button
     * @param isDefault if this is the default button of the dialog (causing
     * it to be pressed when enter is hit no matter what focus state may be in
     * effect).
     */
    public void addCancelButton( JButton button, boolean isDefault )
    {
        // Listeners move from the old cancel button to the new one. Passing null leaves no cancel
        // button, so ESC falls back to the default close operation.
        if( cancelButton != null )
        {
            cancelButton.removeActionListener( cancelButtonListener );
            cancelButton.removePropertyChangeListener( buttonTextListener );
        }

        cancelButton = button;
        if( cancelButton != null )
        {
            cancelButton.addActionListener( cancelButtonListener );
            cancelButton.addPropertyChangeListener( buttonTextListener );
        }
        // The last button added with isDefault set becomes the default; passing false leaves an
        // earlier choice in place.
        if( isDefault )
            defaultButton = button;
    }


    /**
     * Add a an action (OK, Yes, etc.) button to the dialog.  There is only
     * ever one; the new button replaces any existing action button.
     *
     * @param button    the new action button
     */
    public void addActionButton( JButton button )
    {
        addActionButton( button, false );
    }


    /**
     * Add a an action (OK, Yes, etc.) button to the dialog.  There is only
     * ever one; the new button replaces any existing action button.
     *
     * @param button    the new action button
     * @param isDefault if this is the default button of the dialog (causing
     * it to be pressed when enter is hit no matter what focus state may be in
     * effect).
     */
    public void addActionButton( JButton button, boolean isDefault )
    {
        if( actionButton != null )
            actionButton.removePropertyChangeListener( buttonTextListener );

        actionButton = button;
        if( actionButton != null )
            actionButton.addPropertyChangeListener( buttonTextListener );

        if( isDefault )
            defaultButton = button;
    }


    /**
     * Add an alternate action button to the dialog.
     *
     * @param button                the new alternate action button
     */
    public void addAlternateActionButton( JButton button )
    {
        addAlternateActionButton( button, false );
    }


    /**
     * Add an alternate action button to the dialog.
     *
     * @param button                the new alternate action button
     * @param isDefault if this is the default button of the dialog (causing
     * it to be pressed when enter is hit no matter what focus state may be in
     * effect).
     */
    public void addAlternateActionButton( JButton button, boolean isDefault )
    {
        // Alternate buttons accumulate and are never replaced. A null button throws
        // NullPointerException at the next line.
        alternateActionButtons.add( button );
        button.addPropertyChangeListener( buttonTextListener );
        if( isDefault )
            defaultButton = button;
    }

    /**
     * Gets the minimum size required for the dialog.  This override
     * sets up the bottom panel.
     */
    @Override
	public Dimension getMinimumSize()
    {
        // Size queries rebuild the bottom panel first, so pack() and layout see the current
        // buttons and insets. Re-adding a component already in a panel removes and appends it, so
        // repeated calls keep the same order and count.
        layoutBottomPanel();
        assignInsets();
        return super.getMinimumSize();
    }

    /**
     * Gets the preferred size of the dialog.  This override sets up
     * the bottom panel.
     */
    @Override
	public Dimension getPreferredSize()
    {
        layoutBottomPanel();
        assignInsets();
        return super.getPreferredSize();
    }

    /**
     * Gets the maximum size of the dialog.  This override sets up the
     * bottom panel.
     */
    @Override
	public Dimension getMaximumSize()
    {
        layoutBottomPanel();
        assignInsets();
        return super.getMaximumSize();
    }


    /**
     * Sets the component which gets the focus the first time the dialog
     * is activated.
     *
     * @param component    the component selected for focus.
     */
    public void setInitialFocus( Component component )
    {
        initialFocusComponent = component;
    }


    /**
     * This method is an override of the Component.show() method.  The
     * override lays out the dialog the first time it is called, packing it
     * unless it was sized manually and placing it relative to the owner
     * unless it was placed manually (doing it then instead of in the
     * constructor means the public methods on this dialog can be called
     * after constructor time).
     */
    @Override
	public void show()
    {
        if( !initialShowDone )
        {
            // Set before pack and setLocationRelativeTo, whose own setBounds calls would otherwise
            // be recorded as manual sizing and placement.
            initialShowDone = true;
            layoutBottomPanel();
            assignInsets();
            if( !sizedManually )
                pack();
            if( !placedManually )
                setLocationRelativeTo( owner );
        }
        // Lets the first activation of every showing move focus to initialFocusComponent.
        initialFocusSet = false;
        // Each showing starts without a cancel recorded.
        canceled = false;
        super.show();
    }


    /**
     * Dispose of this dialog.
     */
    @Override
	public void dispose()
    {
        // Removes the text listener from each button so the buttons no longer reference this
        // dialog through it.
        if( actionButton != null )
            actionButton.removePropertyChangeListener( buttonTextListener );
        if( cancelButton != null )
            cancelButton.removePropertyChangeListener( buttonTextListener );
        int n = alternateActionButtons.size();
        for( int i = 0; i < n; i++ )
        {
            JButton b = (JButton)alternateActionButtons.get( i );
            b.removePropertyChangeListener( buttonTextListener );
        }
        super.dispose();
    }

    /**
     * May be used by any Code that overrides the basic <code>actionPerformed()</code>
     * handler to produce a cancel exit, even if the action didn't come via the
     * cancel button (e.g. an ESC key).
     */
    public void programmaticCancel()
    {
        canceled = true;
        // Hides without disposing, so the dialog can be shown again.
        setVisible( false );
    }


    /**
     * Returns true if this dialog was canceled.
     *
     * @return true if the dialog was canceled, otherwise false
     */
    public boolean wasCanceled()
    {
        return canceled;
    }

    /**
     * Adjusts as necessary for button widths, etc.
     */
    private void layoutBottomPanel()
    {
        // Widths are normalized before the buttons are placed, so the panel measures the adjusted
        // sizes.
        int n = alternateActionButtons.size();
        for( int i = 0; i < n; i++ )
        {
            JButton b = (JButton)alternateActionButtons.get( i );
            normalizeButtonWidth( b );
        }
        if( cancelButton != null )
            normalizeButtonWidth( cancelButton );
        if( actionButton != null )
            normalizeButtonWidth( actionButton );

        GridBagConstraints gbc = new GridBagConstraints();
        // Each passive component gets space on its right; dismiss buttons get it on their left.
        gbc.insets.right = componentSpace;
        n = passiveComponents.size();
        for( int i = 0; i < n; i++ )
        {
            Component comp = (Component)passiveComponents.get( i );
            passivePanel.add( comp, gbc );
        }
        // An empty panel is hidden so BorderLayout gives it no space.
        if( passivePanel.getComponentCount() == 0 )
            passivePanel.setVisible( false );

        gbc = new GridBagConstraints();
        gbc.insets.left = componentSpace;
        // button order depends on the look and feel
        if( Platform.getLAF() == 502 )
        {
            // With default constraints, GridBagLayout places components left to right in the order
            // added. For look and feel 502 the order is alternates, then cancel, then action at
            // the far right. Otherwise it is action first, then alternates, with cancel last.
            n = alternateActionButtons.size();
            for( int i = 0; i < n; i++ )
            {
                JButton b = (JButton)alternateActionButtons.get( i );
                dismissPanel.add( b, gbc );
            }
            if( cancelButton != null )
                dismissPanel.add( cancelButton, gbc );
            if( actionButton != null )
                dismissPanel.add( actionButton, gbc );
        }
        else
        {
            if( actionButton != null )
                dismissPanel.add( actionButton, gbc );
            n = alternateActionButtons.size();
            for( int i = 0; i < n; i++ )
            {
                JButton b = (JButton)alternateActionButtons.get( i );
                dismissPanel.add( b, gbc );
            }
            if( cancelButton != null )
                dismissPanel.add( cancelButton, gbc );
        }
        if( dismissPanel.getComponentCount() == 0 )
            dismissPanel.setVisible( false );

        // When both halves are empty, the whole bottom panel is hidden and assignInsets gives the
        // content all four insets.
        if( !passivePanel.isVisible() && !dismissPanel.isVisible() )
            bottomPanel.setVisible( false );

        // Enter triggers this button through the root pane.
        if( defaultButton != null )
            getRootPane().setDefaultButton( defaultButton );
    }

    /**
     * Finds the frame that a dialog needs to have us in a modal state for.
     *
     * @param    c
     *       Component to search for a frame parent of.
     * @return
     *       The frame of the component, or the shared root frame if the
     *       component has no frame.
     */
    private static Frame getParentFrame( Component c )
    {
        return JOptionPane.getFrameForComponent( c );
    }

    /**
     * Sets a button to the minimum allowed width if it is less wide than
     * the normal minimum button width.  Typical use of this is to normalize
     * all the buttons to the same minimum size.  However, individual buttons
     * can be wider if they contain long messages.
     *
     * @param button    the button that should meet the width rule
     */
    private static void normalizeButtonWidth( JButton button )
    {
        // Clearing any earlier pinned size first lets the natural width shrink after a text
        // change. For example, a natural width of 48 is pinned to 65, while 90 stays 90.
        button.setPreferredSize( null );
        Dimension s = button.getPreferredSize();
        if( s.width < MIN_BUTTON_WIDTH )
            button.setPreferredSize(
                new Dimension( MIN_BUTTON_WIDTH, s.height ) );
    }

    /**
     * Convenience method to return standard button types.
     * @param type one of CANCEL, OK, YES, NO or DONE
     * @return The button, or null for an unknown type.
     */
    public JButton makeButton( int type )
    {
        String text = null;

        // Labels come from the i18n resources; an unknown type gives null.
        switch( type )
        {
        case CANCEL:
            text = i18n.getString( "EasyDialog.cancelBtn" );
            break;
        case OK:
            text = i18n.getString( "EasyDialog.okBtn" );
            break;
        case YES:
            text = i18n.getString( "EasyDialog.yesBtn" );
            break;
        case NO:
            text = i18n.getString( "EasyDialog.noBtn" );
            break;
        case DONE:
            text = i18n.getString( "EasyDialog.doneBtn" );
            break;
        default:
            return null;
        }

        return makeButton( text );
    }

    /**
     * Convenience method which can be used to return button types we don't
     * already provide.
     * @param text the button text
     * @return a button that performs the default close operation
     */
    public JButton makeButton( String text )
    {
        // Every button made here closes the dialog through the default close operation, in
        // addition to any listener added later.
        JButton b = new JButton( text );
        b.addActionListener( new ActionListener()
        {
            @Override
			public void actionPerformed( ActionEvent e )
            {
                performDefaultCloseOperation();
            }
        } );

        return b;
    }

    /**
     * Performs the default close operation specified with {@link
     * javax.swing.JDialog#setDefaultCloseOperation}.
     * @see javax.swing.JDialog
     */
    protected void performDefaultCloseOperation()
    {
        // DO_NOTHING_ON_CLOSE and any other value leave the dialog open. EXIT_ON_CLOSE ends the
        // whole JVM with status 0.
        switch( getDefaultCloseOperation() )
        {
        case HIDE_ON_CLOSE :
            setVisible( false );
            break;
        case DISPOSE_ON_CLOSE :
            setVisible( false );
            dispose();
            break;
        case EXIT_ON_CLOSE :
            System.exit( 0 );
            break;
        }
    }

}
