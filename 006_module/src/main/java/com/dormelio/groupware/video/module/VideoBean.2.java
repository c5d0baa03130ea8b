package com.dormelio.groupware.video.module;
import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.imps.ImageAcceptAPI;
import com.dormelio.groupware.imps.ImageAcceptAccessibleListener;
import com.dormelio.groupware.imps.ImageAcceptData;
import com.dormelio.groupware.video.VideoBlock;
import com.dormelio.groupware.video.VideoDebug;
import com.dormelio.gui.MediaBorder;
import com.dormelio.gui.ModalDialog;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelEvent;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.WorkerThread;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class VideoBean extends ApplicationBean
        implements ChannelDataListener, ChannelListener, ImageAcceptAccessibleListener,
                   PropertyChangeListener, ReceiveListener
{
    /** Button labels and icons. */
    private final String AdvancedLabel;
    private final String DeviceLabel;
    private final ImageIcon ExpandIcon;
    private final String PreviewLabel;
    private final ImageIcon ShrinkIcon;
    private final ImageIcon SnapshotIcon;
    private final String TransmitLabel;

    /**
     * The video module.
     */
    VideoModule module = null;

    /** Internationalization data */
    final I18n i18n = new I18n(this);

    /** Media interfaces */
    private VideoSupport nativeVideoSupport = null;

    VideoSupport videoSupport = null;

    /**
     * Main view information.  Note that unlike the other views, we know that
     * the main view is always present.
     */
    ViewInf mainView = null;

    /**
     * The video views available for display.
     */
    ViewInf[] viewsInf = new ViewInf[10];

    /**
     * This array holds all the information we have on those who want to film
     * in this conference.
     */
    private FilmerInf[] filmersInf = new FilmerInf[9];

    /**
     * The my addr field tells us what ID we have received from the channel as
     * our ID for the current connection; -32767 while none is known.
     */
    private short myAddr = -32767;

    /**
     * Tells whether the camera is opened to capture.
     */
    boolean cameraIsOpen = false;

    /**
     * Tells whether the camera connect call has succeeded.
     */
    boolean cameraIsConnected = false;

    /**
     * The list of listeners for myself (changes to the share state).  Since
     * there is not an object containing the set of objects that is the current
     * state of the shared video object, I need someplace to hang listeners.
     */
    private ArrayList changeListeners = new ArrayList();

    /**
     * The following Box is the root container of the entire GUI for this
     * module.
     */
    private Box beanBox = Box.createVerticalBox();

    /**
     * The following Box panel holds the main (top-level) controls in the
     * module.
     */
    private Box primaryPanel = Box.createVerticalBox();

    /**
     * The "Follow Me" filming request feature.
     */
    JCheckBox followMeCheckBox = new JCheckBox();

    /**
     * The following container is where we display the local and remote views;
     * the primary view is the largest, and the secondary views are smaller.
     */
    private JPanel viewsPanel = new JPanel(viewsLayout);

    /**
     * Following are the icon buttons for controlling the video program.
     */
    private JButton expandViewBtn = new JButton();

    private JButton shrinkViewBtn = new JButton();

    private JButton snapshotBtn = new JButton();

    private JButton moreDlgBtn = new JButton();

    /**
     * This button turns on capturing.
     */
    JToggleButton previewBtn = new JToggleButton();

    /**
     * This button turns on transmiting.
     */
    JToggleButton transmitBtn = new JToggleButton();

    /**
     * The following indicates that preview was turned on for display in the
     * Properties dialog.
     */
    private boolean previewForPropsDlg = false;

    /**
     * Set while a toggle button is being flipped back by code, so that its
     * listener ignores the change.
     */
    private boolean settingButtonState = false;

    /**
     * The following is the panel that contains controls that relate to main
     * (rather than secondary) actions.
     */
    private JPanel mainControlsPanel = new JPanel(mainControlsLayout);

    /**
     * ...and the following panel is the holder for the icon buttons and its
     * core panel.
     */
    private JPanel iconBtnsPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));

    private JPanel iconBtnsCore = new JPanel(iconBtnsLayout);

    /**
     * ...likewise the preview/transmit panel and its core panel.
     */
    private JPanel previewTransmitPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));

    private JPanel previewTransmitCore = new JPanel(previewTransmitLayout);

    /**
     * This panel contains the signal change threshold slider.
     */
    private JPanel sigChgPanel = new JPanel();

    /**
     * Signal change tune slider.
     */
    private JSlider sigChgSlider = null;

    /**
     * The following panel holds the "Follow Me" check box at the top.
     */
    private JPanel followMePanel = new JPanel(new BorderLayout());

    /**
     * The secondary panel is essentially a panel of things that live at the
     * bottom of the module.
     */
    private Box secondaryPanel = Box.createVerticalBox();

    private JSeparator secondarySeparator = new JSeparator(JSeparator.HORIZONTAL);

    private JPanel secondaryCore = new JPanel(secondaryCoreLayout);

    /**
     * Holds the device and advanced buttons.
     */
    private JPanel deviceAdvancedPanel = new JPanel(deviceAdvancedLayout);

    JButton deviceBtn = new JButton();

    JButton advancedBtn = new JButton();

    private JPanel qualityPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 2));

    /**
     * The combo box for choosing the video quality.
     */
    private JComboBox qualityCombo = new JComboBox();

    /**
     * A quality combo items is literally what gets put into the quality combo
     * box.  Normally, combo boxes want strings but I want a bit more control
     * over what the strings look like.  So, I will use this class to help in
     * that job.
     */
    private static class QualityComboItem
    {
        private String text = null;

        public QualityComboItem(String s)
        {
            text = s;
        }

        /**
         * The combo box shows whatever toString returns, which is the translated text as given.
         */
        public String toString()
        {
            return text;
        }
    }

    /**
     * One slot per quality level, filled by buildQualityPanel.
     */
    private Object[] comboItemProxy = new Object[6];

    /**
     * The following stuff is used for 'snapshotted' video frames.
     */
    private ImageAcceptData snapshotData = null;
    private ImageAcceptAPI snapshotAPI = null;

    /**
     * The number of pending button updates.  While any are pending, toggles of
     * the preview and transmit buttons are reverted instead of acted on.
     */
    volatile int buttonUpdatesPending = 0;

    /**
     * Reserving main view happens when the user does not get permission to
     * switch.
     */
    boolean reservingMainView = false;

    /**
     * The button that the user toggled last.
     */
    private JToggleButton lastToggledBtn = null;

    /**
     * Suspension state of the video handling.
     */
    private volatile boolean suspended = false;

    private volatile boolean suspending = false;

    /**
     * The current size of the main view.
     */
    private int mainViewSize = 1;

    /**
     * Is it allowed for the main view to be set to very large?
     */
    private boolean largeMainViewAllowed = false;

    /**
     * Does the "more details dialog" want to be shown?
     */
    private boolean showMoreDlg = false;

    /**
     * A convenience method to tell if there is a way to acquire video: native
     * support or the test pattern.
     *
     * @return true if video can be acquired
     */
    private boolean canAcquireVideo()
    {
        // Without video support nothing can be acquired.
        if (videoSupport == null) {
            return false;
        }

        // There might be native support.
        if (nativeVideoSupport == null) {
            // Without native support, video can be acquired only when the test pattern debug
            // option is enabled.
            return VideoDebug.TEST_PATTERN.isEnabled();
        }
        else {
            return true;
        }
    }

    /**
     * Maps the channel state to an update of the video state.
     */
    public void channelStateChanged(ChannelEvent event)
    {
        // Channel state 1 maps to video state 2, and channel state 2 maps to video state 1. Any
        // other value is logged and leaves the video state unchanged.
        switch (event.getState()) {
            case 1:
                updateState(2, null);
                break;
            case 2:
                updateState(1, null);
                break;
            default:
                {
                    String msg = "Invalid channel state: " + event.getState();
                    Debug.exception(this, "channelStateChanged", new RuntimeException(msg), false);
                    break;
                }
        }
    }

    /**
     * Removes every known filmer.
     */
    private void clearAllFilmers()
    {
        for (int i = 0; i < filmersInf.length; i++) {
            // Every slot of filmersInf must already hold a FilmerInf; only slots with a real
            // address are passed to removeFilmer.
            short filmerAddr = filmersInf[i].filmerAddr;

            if (filmerAddr != -32767) {
                removeFilmer(filmerAddr);
            }
        }

        // The filmer description is updated once, after all removals, not once per filmer.
        updateFilmerDesc();
    }

    /**
     * Resets the video status of all clients.
     */
    private void clearStatusIndicators()
    {
        Iterator iter = clients.iterator();

        while (iter.hasNext()) {
            ClientInfo ci = (ClientInfo)iter.next();
            // Every client in the list is reset to video status 0, whether or not it had one set.
            ci.setProperty("videoStatus", 0);
        }
    }

    /**
     * This method signals to the listeners that the state of the video
     * module has changed.
     */
    protected void fireChangeEvent()
    {
        Debug.lockEnter(this, "fireChangeEvent", "changeListeners", changeListeners); // (debug)

        // Listeners are called while holding the changeListeners lock, so adding or removing a
        // listener from another thread waits until all are notified. A listener must not add or
        // remove listeners from inside stateChanged, or the ArrayList iterator fails. One
        // listener's Exception is logged and the rest are still called.
        synchronized (changeListeners) {
            Iterator i = changeListeners.iterator();
            // One event object is shared by every listener.
            ChangeEvent e = new ChangeEvent(this);

            while (i.hasNext()) {
                ChangeListener cl = (ChangeListener)i.next();

                try {
                    cl.stateChanged(e);
                }
                catch (Exception ex) {
                    Debug.exception(this, "fireChangeEvent", ex, true);
                }
            }
        }

        Debug.lockLeave(this, "fireChangeEvent", "changeListeners", changeListeners); // (debug)
    }

    /**
     * Data class created for every view.  A filmerAddr of -32767 marks the
     * view as unused.
     */
    class ViewInf
    {
        short filmerAddr = -32767;
        VideoDisplayPanel viewPane = null;
        JPanel viewPanel = null;
    }

    /**
     * This method put all the pieces of the video control together.
     */
    private void buildBeanBox()
    {
        /** Put together the primary panel with its child components */
        buildPrimaryPanel();

        /** Add in the following content panel */
        buildSecondaryPanel();

        /** Now go for the structure that defines how the pieces fit on screen. */
        beanBox.add(primaryPanel);
        beanBox.add(secondaryPanel);
    }

    /**
     * Initialize the set of control buttons needed to control the device that
     * captures the video (i.e. the camera).
     */
    private void buildDeviceAdvancedPanel()
    {
        /**
         * Device button, used to set capture device properties.
         */
        deviceBtn.setEnabled(false);
        deviceBtn.setText(DeviceLabel);
        deviceBtn.setToolTipText(i18n.getString("VideoBean.deviceTip"));
        deviceBtn.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    final ToolWindow parentFrame = (ToolWindow)SwingUtilities.getRoot(VideoBean.this);

                    // Keep exceptions in the Debug log.
                    try {
                        // The dialog opens on a later event-queue pass, after this click handler
                        // returns. The catch covers only the scheduling call; anything the dialog
                        // throws happens later on the event thread.
                        EventQueue.invokeLater(new Runnable()
                            {
                                public void run()
                                {
                                    DevicePanel.showPropertiesDlg(parentFrame,
                                        VideoBean.this.module.getPageComponent().getDoubleBuffer());
                                }
                            });
                    }
                    catch (RuntimeException e) {
                        Debug.exception(this, "actionPerformed", e, false);
                    }
                }
            });

        /**
         * Advanced button, used to show the advanced settings.
         */
        advancedBtn.setEnabled(false);
        advancedBtn.setText(AdvancedLabel);
        advancedBtn.setToolTipText(i18n.getString("VideoBean.advancedTip"));
        advancedBtn.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    ToolWindow parentFrame = (ToolWindow)SwingUtilities.getRoot(VideoBean.this);
                    AdvancedChannelPanel.showMoreDlg(parentFrame,
                        VideoBean.this.module.getPageComponent(), VideoBean.this);
                }
            });

        /** Put these buttons together into a horizontal group */
        deviceAdvancedPanel.add(deviceBtn);
        deviceAdvancedPanel.add(advancedBtn);
    }

    /**
     * Builds the panel with the "follow me" checkbox.
     */
    private void buildFollowMePanel()
    {
        followMeCheckBox.setText(i18n.getString("VideoBean.followMeTitle"));
        followMeCheckBox.setToolTipText(i18n.getString("VideoBean.followMeTip"));
        followMeCheckBox.addItemListener(new ItemListener()
            {
                public void itemStateChanged(ItemEvent ie)
                {
                    if (followMeCheckBox.isSelected()) {
                        // Announce follow-me, then ask to stare at the filmer
                        // in the main view.
                        fireChannelData((byte) 22);

                        // The stare request is sent only when the main view shows a filmer and the
                        // main view is not reserved. Clearing the check box sends nothing.
                        if ((mainView.filmerAddr != -32767) && !reservingMainView) {
                            fireChannelData((byte) 21, mainView.filmerAddr);
                        }
                    }
                }
            });

        followMePanel.add(followMeCheckBox, BorderLayout.EAST);
    }

    /**
     * The following method creates the icon button panel for this module.
     */
    private void buildIconBtnsPanel()
    {
        /**
         * The following button is for expanding the views.
         */
        expandViewBtn.setIcon(ExpandIcon);
        expandViewBtn.setMargin(new Insets(0, 0, 0, 0));
        expandViewBtn.setToolTipText(i18n.getString("VideoBean.expandTip"));
        expandViewBtn.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    // Make the views larger if possible, then adjust the
                    // quality to (probably) match the new sizes.
                    if (mainViewSize < 3) {
                        mainViewSize++;
                        sendMaximumQuality();
                        layoutWindow();
                    }

                    // Choose the new focus point.
                    if (mainViewSize < 2 ||
                            (mainViewSize < 3 && largeMainViewAllowed)) {
                        expandViewBtn.requestFocus();
                    }
                    else {
                        shrinkViewBtn.requestFocus();
                    }
                }
            });

        /** ...shrinking the views with the following button. */
        shrinkViewBtn.setIcon(ShrinkIcon);
        shrinkViewBtn.setMargin(new Insets(0, 0, 0, 0));
        shrinkViewBtn.setToolTipText(i18n.getString("VideoBean.shrinkTip"));
        shrinkViewBtn.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    // Make the views smaller, then adjust the quality to
                    // match the new sizes.
                    if (mainViewSize > 1) {
                        mainViewSize--;
                        sendMaximumQuality();
                        layoutWindow();
                    }

                    // Choose the new focus point.
                    if (mainViewSize > 1) {
                        shrinkViewBtn.requestFocus();
                    }
                    else {
                        expandViewBtn.requestFocus();
                    }
                }
            });

        /**
         * Snapshot button lets a user share a snapshot of the main view.
         */
        snapshotBtn.setEnabled(false);
        snapshotBtn.setIcon(SnapshotIcon);
        snapshotBtn.setMargin(new Insets(0, 0, 0, 0));
        snapshotBtn.setToolTipText(i18n.getString("VideoBean.snapshotTip"));
        snapshotBtn.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    if (snapshotAPI == null) {
                        return;
                    }

                    snapshotData = new ImageAcceptData((byte) 8, (byte) 0, (byte) 0);

                    // Clear the text on the display before the snapshot.
                    mainView.viewPane.setText(null);

                    // Turn off the watermark text so that it is not part of
                    // the shared image.
                    String watermark = mainView.viewPane.getWatermarkText();
                    // The watermark is saved first so it can be put back after the image is taken.
                    mainView.viewPane.setWatermarkText(null);

                    snapshotData = snapshotAPI.setImage(mainView.viewPane, i18n.getString("VideoBean.snapshotTitle"),
                            snapshotData);

                    // Put back the watermark text.
                    mainView.viewPane.setWatermarkText(watermark);

                    // setImage reports failure through the returned data rather than by throwing,
                    // and the message is shown in an asynchronous error dialog.
                    if (snapshotData.getException() != null) {
                        ModalDialog.showMessageDialogAsync(-1, VideoBean.this,
                            snapshotData.getException().getMessage(), i18n.getString("VideoBean.videoErrorTitle"),
                            JOptionPane.ERROR_MESSAGE);
                    }
                }
            });

        /**
         * The following button shows or hides the more details dialog.
         */
        moreDlgBtn.setMargin(new Insets(0, 0, 0, 0));
        moreDlgBtn.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    /**
                     * When pressed, toggle the status of the "more details"
                     * dialog.
                     */
                    showMoreDlg = !showMoreDlg;
                    layoutWindow();
                    moreDlgBtn.requestFocus();
                }
            });

        /**
         * Select preferred sizes for the buttons, and then line them up
         * horizontally.
         */
        int iconBtnSize = Math.max(expandViewBtn.getPreferredSize().height, previewBtn.getPreferredSize().height);

        Dimension iconBtnDim = new Dimension(iconBtnSize, iconBtnSize);
        expandViewBtn.setPreferredSize(iconBtnDim);
        shrinkViewBtn.setPreferredSize(iconBtnDim);
        moreDlgBtn.setPreferredSize(iconBtnDim);
        snapshotBtn.setPreferredSize(iconBtnDim);

        iconBtnsCore.add(shrinkViewBtn);
        iconBtnsCore.add(expandViewBtn);
        iconBtnsCore.add(snapshotBtn);
        iconBtnsCore.add(moreDlgBtn);

        iconBtnsPanel.add(iconBtnsCore);
    }

    /**
     * The following controls are place into a panel together.  This includes
     * buttons for the main controls mechanisms.
     */
    private void buildMainControlsPanel()
    {
        /** The icon buttons come first. */
        buildIconBtnsPanel();

        /**
         * Include the transmit/preview pair to control content generation..
         */
        buildPreviewTransmitPanel();

        /** Put the "buttons" together into two panels.  */
        mainControlsPanel.add(iconBtnsPanel);
        mainControlsPanel.add(previewTransmitPanel);
    }

    /**
     * Builds the panel with the preview and transmit buttons.
     */
    private void buildPreviewTransmitPanel()
    {
        previewBtn.setEnabled(false);
        previewBtn.setText(PreviewLabel);
        previewBtn.setToolTipText(i18n.getString("VideoBean.previewTip"));
        previewBtn.addItemListener(new ItemListener()
            {
                public void itemStateChanged(ItemEvent ie)
                {
                    if (settingButtonState) {
                        return;
                    }

                    // Before we take action, verify that another button update
                    // isn't in progress.  If it is then ignore the current
                    // transition, and revert the button.
                    if (buttonUpdatesPending < 1) {
                        // Only a toggle that is acted on is recorded; a reverted toggle leaves
                        // lastToggledBtn unchanged.
                        lastToggledBtn = previewBtn;

                        // Check state of button and react accordingly.
                        if (previewBtn.isSelected()) {
                            // A preview the user turns on is not one opened for the Properties
                            // dialog, so that flag is cleared before the state change is
                            // requested.
                            previewForPropsDlg = false;
                            updateState(9, null);
                        }
                        else {
                            updateState(10, null);
                        }
                    }
                    else {
                        // Revert the toggle without reacting to it.
                        settingButtonState = true;
                        // Flipping the button back here fires itemStateChanged again on this same
                        // thread. settingButtonState makes that nested call return at once.
                        // Without it, the nested call would also see updates pending and flip the
                        // button again, recursing without end.
                        previewBtn.setSelected(!previewBtn.isSelected());
                        settingButtonState = false;
                    }
                }
            });

        transmitBtn.setEnabled(false);
        transmitBtn.setText(TransmitLabel);
        transmitBtn.setToolTipText(i18n.getString("VideoBean.transmitTip"));
        transmitBtn.addItemListener(new ItemListener()
            {
                public void itemStateChanged(ItemEvent e)
                {
                    if (settingButtonState) {
                        return;
                    }

                    // Before we take action, verify that another button update
                    // isn't in progress.  If it is then ignore the current
                    // transition, and revert the button.
                    if (buttonUpdatesPending < 1) {
                        lastToggledBtn = transmitBtn;

                        // Check state of button and react accordingly.
                        if (transmitBtn.isSelected()) {
                            updateState(14, null);
                        }
                        else {
                            updateState(15, null);
                        }
                    }
                    else {
                        // Revert the toggle without reacting to it.
                        settingButtonState = true;
                        // The same guard as for the preview button: the nested itemStateChanged
                        // from this setSelected returns early instead of flipping the button back
                        // again.
                        transmitBtn.setSelected(!transmitBtn.isSelected());
                        settingButtonState = false;
                    }
                }
            });

        /** ...and as their sizes diverge at times, choose the max value. */
        Dimension preferredBtnDim = new Dimension(Math.max(previewBtn.getPreferredSize().width,
                    transmitBtn.getPreferredSize().width),
                Math.max(previewBtn.getPreferredSize().height, transmitBtn.getPreferredSize().height));

        previewBtn.setPreferredSize(preferredBtnDim);
        transmitBtn.setPreferredSize(preferredBtnDim);

        /**
         * Add the two buttons together as a unit.
         */
        previewTransmitCore.add(previewBtn);
        previewTransmitCore.add(transmitBtn);
        previewTransmitPanel.add(previewTransmitCore);
    }

    /**
     * The primary panel is where most of the controls appear.
     */
    private void buildPrimaryPanel()
    {
        /** The "follow me" checkbox appears at the top */
        buildFollowMePanel();

        /** Then the views. */
        buildViewsPanel();

        /** Following the views are the main controls. */
        buildMainControlsPanel();

        /* Finally, build in the signal change slider. */
        buildSigChgPanel();

        /** Add the components in sequence to this panel. */
        primaryPanel.add(followMePanel);
        primaryPanel.add(viewsPanel);
        primaryPanel.add(mainControlsPanel);
        primaryPanel.add(sigChgPanel);
    }

    /**
     * Fills the quality combo box with the translated quality descriptions.
     */
    private void buildQualityPanel()
    {
        // Six levels, keys qualityDesc0 to qualityDesc5, one per comboItemProxy slot. The combo
        // index is the quality value passed to setVideoQuality.
        for (int i = 0; i < 6; i++) {
            String desc = i18n.getString("VideoBean.qualityDesc" + i);
            comboItemProxy[i] = new QualityComboItem(desc);

            qualityCombo.addItem(comboItemProxy[i]);
        }

        qualityCombo.setToolTipText(i18n.getString("VideoBean.qualityComboTip"));

        // The listener is added only after the items are filled in. Adding the first item to an
        // empty JComboBox selects it and fires an action event, which would otherwise call
        // setVideoQuality while the panel is being built.
        qualityCombo.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    int q = qualityCombo.getSelectedIndex();

                    // getSelectedIndex is -1 when nothing is selected; that case sends no quality
                    // change.
                    if (q >= 0) {
                        setVideoQuality(q);
                    }
                }
            });

        qualityPanel.add(qualityCombo);
    }

    /**
     * The secondary panel is essentially a panel of things that live at the
     * bottom of the module.
     */
    private void buildSecondaryPanel()
    {
        /** The quality panel has it's own display for view. */
        buildQualityPanel();

        /**
         * ...as does the device and advanced buttons panel.
         */
        buildDeviceAdvancedPanel();

        /** Add the components in sequence. */
        secondaryCore.add(qualityPanel);
        secondaryCore.add(deviceAdvancedPanel);

        /** Put the pieces together */
        secondaryPanel.add(Box.createVerticalStrut(2));
        secondaryPanel.add(secondarySeparator);
        secondaryPanel.add(secondaryCore);
    }

    /**
     * The following method creates a slider and add it to the screen.
     */
    private void buildSigChgPanel()
    {
        // Range 0 to 32, starting at the current VideoBlock.sigChg. JSlider rejects a starting
        // value outside that range, so sigChg must lie in 0..32 when the panel is built. Minor
        // ticks of 1 with snapping allow every integer.
        sigChgSlider = new JSlider(0, 32, VideoBlock.sigChg);
        sigChgSlider.setMajorTickSpacing(4);
        sigChgSlider.setMinorTickSpacing(1);
        sigChgSlider.setPaintLabels(true);
        sigChgSlider.setPaintTicks(true);
        sigChgSlider.setPaintTrack(true);
        sigChgSlider.setSnapToTicks(true);
        sigChgSlider.addChangeListener(new ChangeListener()
            {
                public void stateChanged(ChangeEvent ce)
                {
                    // Written on every change, including while dragging. The value is static, so
                    // it applies to every VideoBlock user, not just this bean.
                    VideoBlock.sigChg = sigChgSlider.getValue();
                }
            });
        sigChgPanel.add(sigChgSlider);
    }

    private void buildViewsPanel()
    {
        // Slot 0 is the main view at 640x480, a quarter larger than nothing else: the other nine
        // slots are 160x120, one quarter of its width and height.
        for (int i = 0; i < viewsInf.length; i++) {
            ViewInf viewInf = viewsInf[i] = new ViewInf();

            if (i == 0) {
                viewInf.viewPane = new VideoDisplayPanel(640, 480);
                mainView = viewInf;
            }
            else {
                viewInf.viewPane = new VideoDisplayPanel(160, 120);
            }

            viewInf.viewPane.addMouseListener(new MouseAdapter()
                {
                    public void mouseClicked(MouseEvent me)
                    {
                        // Only a double click with no modifier keys counts. Double clicking the
                        // main view, index 0, sends nothing.
                        if ((me.getClickCount() == 2) && (me.getModifiersEx() == 0)) {
                            for (int i = 0; i < viewsInf.length; i++) {
                                if (viewsInf[i].viewPane == me.getSource()) {
                                    // Double clicking a non-main view requests
                                    // to stare at its filmer.
                                    if (i > 0) {
                                        fireChannelData((byte) 21, viewsInf[i].filmerAddr);
                                    }

                                    break;
                                }
                            }
                        }
                    }
                });

            JPanel viewPanelCore = new JPanel(new BorderLayout());

            // Only the main view gets the media border.
            if (i == 0) {
                // The MediaBorder marks the main view only; the smaller views have none.
                viewPanelCore.setBorder(new MediaBorder());
            }

            viewPanelCore.add(viewInf.viewPane, BorderLayout.CENTER);

            // The centered FlowLayout with no gaps keeps each view at its preferred size instead
            // of stretching it.
            viewInf.viewPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
            viewInf.viewPanel.add(viewPanelCore);
        }

        // Tell our views panel to leave the proper spaces.
        viewsPanel.setBorder(BorderFactory.createEmptyBorder(2, 2, 0, 2));
    }

    /**
     * Closes and disconnects the camera on a separate thread.
     */
    public void close()
    {
        // The wait and the device calls run on a worker thread named "VideoCloser", so close()
        // returns without blocking for up to two seconds.
        Thread closerThread = new WorkerThread(new Runnable()
                {
                    public void run()
                    {
                        // A suspension is requested only if none is finished or in progress, so
                        // calling close twice does not request it twice.
                        if (!suspended && !suspending) {
                            updateState(12, null);
                        }

                        // Wait up to two seconds for the suspension to finish.
                        long start = Platform.currentTimeMillis();

                        // Polls every 50 ms for at most 2000 ms, about 40 sleeps. If suspension
                        // has not finished by then, close and disconnect go ahead anyway.
                        // suspended is volatile, so a change made on another thread is seen here.
                        while (!suspended && (Platform.currentTimeMillis() - start < 2000)) {
                            try {
                                Thread.sleep(50);
                            }
                            catch (Throwable t) {
                                // do nothing
                            }
                        }

                        // If camera is open, we need to close it.
                        if (cameraIsOpen) {
                            // The camera is closed before it is disconnected. Each step runs only
                            // if its flag is set, and a failure in one is logged without stopping
                            // the other.
                            try {
                                videoSupport.close();
                            }
                            catch (Throwable t) {
                                Debug.exception(this, "close", t, false);
                            }
                        }

                        // If the camera connect succeeded, we need to disconnect.
                        if (cameraIsConnected) {
                            try {
                                videoSupport.disconnect();
                            }
                            catch (Throwable t) {
                                Debug.exception(this, "close", t, false);
                            }
                        }
                    }
                }, "VideoCloser");

        // Not a daemon thread, so the close and disconnect can finish.
        closerThread.setDaemon(false);
        closerThread.start();
    }

    /**
     * Counts the number of views that are in use.
     */
    private int countActiveViews()
    {
        int viewCnt = 0;

        for (int i = 0; i < viewsInf.length; i++) {
            // The main view counts too when it shows a filmer; -32767 marks an unused view.
            if (viewsInf[i].filmerAddr != -32767) {
                viewCnt++;
            }
        }

        return viewCnt;
    }

    /**
     * Counts the filmers, optionally leaving out ourselves.
     */
    private int countFilmers(boolean excludeSelf)
    {
        int filmerCnt = 0;

        for (int i = 0; i < filmersInf.length; i++) {
            // Our own slot counts only once our address is known; slots holding -32767 are empty.
            // Example: with myAddr 5 and slots holding 5 and 7, excludeSelf true gives 1 and false
            // gives 2.
            if ((filmersInf[i].filmerAddr == myAddr) && (myAddr != -32767)) {
                if (!excludeSelf) {
                    filmerCnt++;
                }
            }
            else if (filmersInf[i].filmerAddr != -32767) {
                filmerCnt++;
            }
        }

        return filmerCnt;
    }

    /**
     * Returns true or false as to whether or not we should disconnect. This
     * is decided based upon user preference.
     */
    private boolean disconnectOnClose()
    {
        // The preference is read with the module's prefix, so module must be set before this is
        // called.
        return getPreferredDisconnectOnClose(module.getPrefix(),
            module.getPreferences());
    }

}
