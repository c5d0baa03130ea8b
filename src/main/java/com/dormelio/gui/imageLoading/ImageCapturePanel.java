/*
 * Builds a Swing panel where the user chooses what to capture (a dragged area, the whole desktop,
 * or the whole desktop after a countdown), the output format (PNG or JPEG) and that format's
 * settings, then turns screen pixels into encoded bytes held in memory. snapImage runs the
 * interactive part on the caller's thread: it hides windows, shows the select frame or the
 * countdown, and grabs the pixels. It then hands the work to a daemon worker that calls
 * encodeImage, which scales the image and writes it through Jimi (JPEG) or PngEncoder (PNG). After
 * each capture the hidden windows are restored and the host dialog is hidden. The host then reads
 * isCancelled, getSelectRectangle, getImageBytes and getCaptureSuffix. Static fields keep the
 * user's last choices and the last selection geometry, so a new panel reopens with the previous
 * settings.
 */
package com.dormelio.gui.imageLoading;

import com.dormelio.compatibility.CDialog;
import com.dormelio.compatibility.Compatibility;
import com.dormelio.compatibility.GridBagConstraint;
import com.dormelio.compatibility.Utils;
import com.dormelio.gui.GUIDebug;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.ProgressSteps;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.WorkerThread;
import com.sun.jimi.core.Jimi;
import com.sun.jimi.core.JimiWriter;
import com.sun.jimi.core.options.JPGOptions;
import com.sun.jimi.core.options.OptionException;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

/**
 * The panel only supplies content. The Dialog given to the constructor is the window that is
 * hidden once a capture finishes, and the Frame behind it owns each SelectFrame.
 */
public class ImageCapturePanel
    extends JPanel
{

    /************************************************************************
     * Fields
     ***********************************************************************/
    private I18n             i18n = new I18n(this);

    /**
     * Host dialog. It is hidden at the end of every snapImage path. When the hide-application box
     * is unchecked, it is also the only window hidden while the capture runs.
     */
    private Dialog           parentDialog;
    /**
     * Found from parentDialog in jbInit. It owns each new SelectFrame and is the fallback window
     * to hide when no window list is available. If it is null and no list exists,
     * hideApplicationWindows hides nothing.
     */
    private Frame            appFrame;
    /**
     * Receives cancelDialog when the panel's cancel button is pressed. It may stay null, in which
     * case pressing cancel only sets the cancelled flag.
     */
    private ImageInputDialog cancelListener;

    /** For upscaling of image to desktop max size. */
    private static final boolean ENABLE_SCALE_UP = false;

    /**
     * Size limit shared by three steps: the default select-frame size when no saved geometry is
     * used, the bound passed to setWbBounds, and the target that encodeImage scales toward.
     */
    private int              maxWidth;
    private int              maxHeight;

    private Image            desktop;

    /** Caches selected area until consumed. */
    private Rectangle        selectRectangle = null;

    /** Saves location of the select frame between captures. */
    private static Point     lastSelectLocation = null;

    /** Saves dimensions of the select frame between captures. */
    private static Dimension lastSelectSize = null;

    /** Select frame for grabbing image. */
    private SelectFrame      selectFrame;

    /** Buffer for encoded image until consumed. */
    private ByteArrayOutputStream imageOutputStream;

    //select image panel

    private JPanel           selectTypePanel = new JPanel();
    /**
     * Created with an empty title in jbInit, before the compound border that wraps it is built.
     * The localized title is filled in afterwards.
     */
    private TitledBorder     selectTypeTitle;

    /**
     * Keeps the JPEG and PNG choices mutually exclusive. The buttons are added to the group at the
     * end of jbInit, before setDefaults selects one.
     */
    private ButtonGroup      selectButtonGroup = new ButtonGroup();
    private JRadioButton     encodeAsPNG = new JRadioButton();
    private JRadioButton     encodeAsJPEG = new JRadioButton();
    /**
     * Format codes are stored only in selectButtonDefault. setDefaults treats any value other than
     * ENCODE_AS_JPEG as PNG.
     */
    private static final int ENCODE_AS_JPEG = 1;
    private static final int ENCODE_AS_PNG = 2;
    /**
     * Static, so a format choice made in one panel becomes the starting choice of the next panel
     * created in the same JVM.
     */
    private static int       selectButtonDefault = ENCODE_AS_PNG;

    //image encoding panel
    private JPanel           ImageEncodePanel = new JPanel();
    /**
     * Holds the three capture-area radio buttons in a single row inside its titled border.
     */
    private JPanel           areaPanel = new JPanel();

    /**
     * Ensures exactly one capture mode is chosen. snapImage reads the buttons directly, not
     * areaButtonDefault, to decide between the area path and the desktop path.
     */
    private ButtonGroup      areaButtonGroup = new ButtonGroup();
    private JRadioButton     selectedAreaButton = new JRadioButton();
    private JRadioButton     entireButton = new JRadioButton();
    private JRadioButton     entireDelayedButton = new JRadioButton();
    /**
     * Area-mode codes remembered in areaButtonDefault. setDefaults maps any unknown value to
     * SELECT_AREA.
     */
    private static final int SELECT_AREA = 1;
    private static final int SELECT_ENTIRE = 2;
    private static final int SELECT_ENTIRE_DELAYED = 3;
    /**
     * Static default written by the area button listeners and read back by setDefaults when the
     * next panel is built.
     */
    private static int       areaButtonDefault = SELECT_AREA;

    //jpeg panel
    private JPanel           jpegPanel = new JPanel();
    /**
     * Titled border of the JPEG quality sub-panel. Its title comes from i18n once all listeners
     * are attached.
     */
    private TitledBorder     jpegEncodeSettings;

    /**
     * One quality button at a time. encodeJPEG checks high and low explicitly and falls back to
     * medium for anything else.
     */
    private ButtonGroup      jpegButtonGroup = new ButtonGroup();
    private JRadioButton     lowQualityButton = new JRadioButton();
    private JRadioButton     mediumQualityButton = new JRadioButton();
    private JRadioButton     highQualityButton = new JRadioButton();
    /**
     * Quality codes kept only to restore the selection. The actual JPEG quality numbers come from
     * the imageQuality fields.
     */
    private static final int LOW_QUALITY_JPEG = 1;
    private static final int MEDIUM_QUALITY_JPEG = 2;
    private static final int HIGH_QUALITY_JPEG = 3;
    /**
     * Medium is the starting quality until a button listener overwrites this static.
     */
    private static int       jpegEncodeDefault = MEDIUM_QUALITY_JPEG;

    //png panel

    private JPanel           pngPanel = new JPanel();
    /**
     * Titled border of the PNG compression sub-panel. It wraps pngPanel with 4/10/10/10 pixels of
     * inner padding.
     */
    private TitledBorder     pngPanelTitle;

    /**
     * Groups the four PNG compression choices. encodePNG turns the selected one into a compression
     * level from 0 to 9.
     */
    private ButtonGroup      pngButtonGroup = new ButtonGroup();
    private JRadioButton     pngDefaultCompression = new JRadioButton();
    private JRadioButton     pngNoCompression = new JRadioButton();
    private JRadioButton     pngFastCompression = new JRadioButton();
    private JRadioButton     pngMaxCompression = new JRadioButton();
    /**
     * PNG compression codes for setDefaults. A value that matches none of NO, FAST or MAX selects
     * the default-compression button.
     */
    private static final int DEFAULT_COMP_PNG = 1;
    private static final int NO_COMP_PNG = 2;
    private static final int FAST_COMP_PNG = 3;
    private static final int MAX_COMP_PNG = 4;
    /**
     * Starts at maximum compression, so a fresh JVM encodes PNGs at level 9 until the user picks
     * another option.
     */
    private static int       pngEncodeDefault = MAX_COMP_PNG;

    //action panel
    private JPanel           actuatePanel = new JPanel();
    /**
     * Starts snapImage from its action listener. setButtonsVisible can hide it when the host
     * provides its own controls.
     */
    private JButton          captureButton = new JButton();
    /**
     * When checked, snapImage hides every showing application window; when unchecked, only the
     * host dialog is hidden. It is enabled only if enableHideApp or the APP_SNAP_HIDE debug flag
     * allows it.
     */
    private JCheckBox        hideApplicationCheckbox = new JCheckBox();
    /**
     * Its state is mirrored into scaleUpDefault. The box is hidden because ENABLE_SCALE_UP is
     * false, yet encodeImage still reads the static.
     */
    private JCheckBox        scaleUpToFitCheckbox = new JCheckBox();
    /**
     * Mirrors into scaleDownDefault, which encodeImage reads to decide whether oversized captures
     * are shrunk to maxWidth by maxHeight.
     */
    private JCheckBox        scaleDownToFitCheckbox = new JCheckBox();
    /**
     * Checkbox defaults shared by every panel. Listeners update them and setDefaults copies them
     * back into the boxes.
     */
    private static boolean   hideDefault = true;
    private static boolean   scaleUpDefault = false;
    private static boolean   scaleDownDefault = true;

    /**
     * Layout for the panel itself: the option area goes in CENTER and the action row in SOUTH.
     */
    private BorderLayout     borderLayout2 = new BorderLayout();
    /**
     * Each GridBagLayout serves one container: 1 the action row, 2 ImageEncodePanel, 3 pngPanel, 4
     * jpegPanel, 5 the format row. gridBagLayout6 further down serves areaPanel.
     */
    private GridBagLayout    gridBagLayout1 = new GridBagLayout();
    private GridBagLayout    gridBagLayout2 = new GridBagLayout();
    private GridBagLayout    gridBagLayout3 = new GridBagLayout();
    private GridBagLayout    gridBagLayout4 = new GridBagLayout();
    private GridBagLayout    gridBagLayout5 = new GridBagLayout();
    /**
     * Extension for the capture name. encodeJPEG sets ".jpg" and encodePNG sets ".png", so after
     * an encode it reflects the format last used by this panel. The initial ".jpeg" shows only if
     * no encode has run.
     */
    private String           suffix = ".jpeg";
    /**
     * Shared counter for getCaptureName. It is post-incremented, so the first name uses 0 and each
     * later call in the JVM gets the next number.
     */
    private static int       nextCaptureNumber = 0;
    /**
     * Computed once in the static initializer and returned by canInstantiate. It starts from
     * SelectFrame.isAvailable and can be cleared by the platform check.
     */
    private static boolean   isSupported = false;
    /**
     * Gates the hide-application option. The static initializer sets it to true, and setDefaults
     * selects the checkbox only when both this and hideDefault are true.
     */
    private static boolean   enableHideApp = true;
    
    /*
     * JPEG encoding quality levels
     */
    final double             imageQualityHigh = 0.75;
    /**
     * JPEG qualities as fractions. encodeJPEG multiplies one by 100 and truncates to int before
     * calling setQuality; for example 0.75 becomes 75.
     */
    final double             imageQualityMedium = 0.55;
    final double             imageQualityLow = 0.35;

    static {
        // Screen capture is reported as supported only when SelectFrame reports it is available.
        // The following check can still withdraw that.
        isSupported = SelectFrame.isAvailable();
        
        // Screen capture is not supported on this OS with the given JRE version.
        if (Platform.getOS() == 202) {
            // Applies only when Platform.getOS() returns 202 and checkJREVersion returns true for
            // this version string. In that case canInstantiate reports false.
            if (Platform.checkJREVersion("1.4.1_01-39")){
                isSupported = false;
            }    
        }
        
        // With enableHideApp fixed to true, the next branch never runs. Were it false, hideDefault
        // would be forced off so the checkbox starts unchecked.
        enableHideApp = true;
        if (!enableHideApp)
            hideDefault = false;
    }

    /**
     * Stores the host dialog and size limits before building the UI, because jbInit reads
     * parentDialog to find appFrame and snapImage later reads both limits.
     */
    public ImageCapturePanel(Dialog parent, int maxWidth, int maxHeight) {
        parentDialog = parent;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        try {
            // Any exception from building the UI is logged through Debug.exception rather than
            // thrown. A panel therefore always gets constructed, even if some components were not
            // set up.
            jbInit();
        }
        catch (Exception ex) {
            Debug.exception(this, "<init>", ex, true);
        }
    }

    /**
     * Builds the components, attaches listeners that copy each choice into its static default,
     * lays everything out, and groups the radio buttons. Only after the groups exist does
     * setDefaults select the remembered options, which keeps each selection exclusive.
     */
    private void jbInit() throws Exception {

        // The four titled borders must exist before the compound borders below reference them.
        // Their texts are set later.
        pngPanelTitle = new TitledBorder("");
        jpegEncodeSettings = new TitledBorder("");
        selectTypeTitle = new TitledBorder("");
        areaTitle = new TitledBorder("");

        actuatePanel.setLayout(gridBagLayout1);
        this.setLayout(borderLayout2);

        // The user can toggle hiding only when enableHideApp is on or the APP_SNAP_HIDE debug flag
        // is enabled.
        hideApplicationCheckbox.setEnabled(enableHideApp || GUIDebug.APP_SNAP_HIDE.isEnabled());
        hideApplicationCheckbox.setToolTipText(i18n.getString("ImageCapturePanel.hideApplicationCheckbox.ToolTipText"));
        hideApplicationCheckbox.setText(i18n.getString("ImageCapturePanel.hideApplicationCheckbox.Text"));

        // Writing the static on each click makes the choice carry over to panels created later,
        // not just to this one.
        hideApplicationCheckbox.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                hideDefault = hideApplicationCheckbox.isSelected();
            }
        });
        // The scale-up box is fully wired to scaleUpDefault even though the following line keeps
        // it invisible.
        scaleUpToFitCheckbox.setToolTipText(i18n.getString("ImageCapturePanel.scaleUpToFit.ToolTipText"));
        scaleUpToFitCheckbox.setText(i18n.getString("ImageCapturePanel.scaleUpToFit.Text"));
        scaleUpToFitCheckbox.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                scaleUpDefault = scaleUpToFitCheckbox.isSelected();
            }
        });
        // upscaling is disabled
        scaleUpToFitCheckbox.setVisible(ENABLE_SCALE_UP);

        // Its state feeds scaleDownDefault, which encodeImage reads on the worker thread instead
        // of reading the checkbox itself.
        scaleDownToFitCheckbox.setToolTipText(i18n.getString("ImageCapturePanel.scaleDownToFit.ToolTipText"));
        scaleDownToFitCheckbox.setText(i18n.getString("ImageCapturePanel.scaleDownToFit.Text"));
        scaleDownToFitCheckbox.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                scaleDownDefault = scaleDownToFitCheckbox.isSelected();
            }
        });

        captureButton.setToolTipText(i18n.getString("ImageCapturePanel.snapImage.ToolTipText"));

        captureButton.setText(i18n.getString("ImageCapturePanel.snapImage.Text"));

        // The handler calls snapImage on the event dispatch thread. The select frame and countdown
        // dialog, both modal, therefore block inside this handler until the user finishes.
        captureButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                snapImage();
            }
        });

        encodeAsPNG.setText(i18n.getString("ImageCapturePanel.encodeAsPNG.Text"));
        // Choosing PNG also flips which sub-options are editable: enableEncodeButtons(false)
        // disables the JPEG quality buttons and enables the PNG compression buttons.
        encodeAsPNG.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                selectButtonDefault = ENCODE_AS_PNG;
                enableEncodeButtons(false);
            }
        });

        // Zero alignment places the option area at the top-left when it sits in a box-style
        // container.
        ImageEncodePanel.setAlignmentX((float) 0.0);
        ImageEncodePanel.setAlignmentY((float) 0.0);
        ImageEncodePanel.setLayout(gridBagLayout2);
        encodeAsJPEG.setText(i18n.getString("ImageCapturePanel.encodeAsJPEG.Text"));

        // Choosing JPEG enables the quality buttons and greys out the PNG compression choices, the
        // reverse of the PNG listener.
        encodeAsJPEG.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                selectButtonDefault = ENCODE_AS_JPEG;
                enableEncodeButtons(true);
            }
        });

        // The titled border sits outside and an empty border inside, giving 4 pixels of space
        // under the title and 10 on the other sides.
        pngPanel.setBorder(BorderFactory.createCompoundBorder(pngPanelTitle,
                                                              BorderFactory.createEmptyBorder(4, 10, 10, 10)));
        pngPanel.setLayout(gridBagLayout3);

        jpegPanel.setBorder(BorderFactory.createCompoundBorder(jpegEncodeSettings,
                                                               BorderFactory.createEmptyBorder(4, 10, 10, 10)));
        // A fixed preferred size of 131 by 80 gives the JPEG column a stable size beside the PNG
        // column.
        jpegPanel.setPreferredSize(new Dimension(131, 80));
        jpegPanel.setLayout(gridBagLayout4);

        // The format row uses the same titled-plus-padding border pattern as the other sub-panels.
        selectTypePanel.setBorder(BorderFactory.createCompoundBorder(selectTypeTitle,
                                                                     BorderFactory.createEmptyBorder(4, 10, 10, 10)));
        selectTypePanel.setLayout(gridBagLayout5);

        // Fast compression maps to level 3 in encodePNG.
        pngFastCompression.setText(i18n.getString("ImageCapturePanel.pngFastCompression.Text"));

        pngFastCompression.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                pngEncodeDefault = FAST_COMP_PNG;
            }
        });
        // Set here because pngPanelTitle was created empty at the top of jbInit.
        pngPanelTitle.setTitle(i18n.getString("ImageCapturePanel.pngPanelTitle.Title"));

        // Keyboard mnemonics are assigned only when Platform.getPlatform() returns something other
        // than 2. The same test guards each mnemonic below.
        if (Platform.getPlatform() != 2) {
            selectedAreaButton.setMnemonic('u');
        }
        // Selecting the area mode makes snapImage open the select frame, restored to the last size
        // and position when those are still usable.
        selectedAreaButton.setText(i18n.getString("ImageCapturePanel.selectedAreaButton.Text"));
        selectedAreaButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                areaButtonDefault = SELECT_AREA;
            }
        });

        // Same platform guard as above, for the high-quality mnemonic.
        if (Platform.getPlatform() != 2) {
            highQualityButton.setMnemonic('h');
        }
        // High quality makes encodeJPEG use imageQualityHigh, that is 75.
        highQualityButton.setText(i18n.getString("ImageCapturePanel.highQualityButton.Text"));
        highQualityButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                jpegEncodeDefault = HIGH_QUALITY_JPEG;
            }
        });

        // Same platform guard, for the medium-quality mnemonic.
        if (Platform.getPlatform() != 2) {
            mediumQualityButton.setMnemonic('m');
        }
        // Medium is also the quality encodeJPEG falls back to when neither high nor low is
        // selected.
        mediumQualityButton.setText(i18n.getString("ImageCapturePanel.mediumQualityButton.Text"));

        mediumQualityButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                jpegEncodeDefault = MEDIUM_QUALITY_JPEG;
            }
        });

        // Same platform guard, for the low-quality mnemonic.
        if (Platform.getPlatform() != 2) {
            lowQualityButton.setMnemonic('l');
        }
        // Low quality makes encodeJPEG use imageQualityLow.
        lowQualityButton.setText(i18n.getString("ImageCapturePanel.lowQualityButton.Text"));

        lowQualityButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                jpegEncodeDefault = LOW_QUALITY_JPEG;
            }
        });

        // Same platform guard, for the whole-desktop mnemonic.
        if (Platform.getPlatform() != 2) {
            entireButton.setMnemonic('e');
        }
        // Whole-desktop mode skips the select frame and calls grabDesktop immediately.
        entireButton.setText(i18n.getString("ImageCapturePanel.entireButton.Text"));
        entireButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                areaButtonDefault = SELECT_ENTIRE;
            }
        });

        // Same platform guard, for the delayed-capture mnemonic.
        if (Platform.getPlatform() != 2) {
            entireDelayedButton.setMnemonic('d');
        }

        // Delayed mode shows a ten-step countdown dialog before grabDesktop. Cancelling the
        // countdown skips the capture.
        entireDelayedButton.setText(i18n.getString("ImageCapturePanel.entireDelayedButton.Text"));

        entireDelayedButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                areaButtonDefault = SELECT_ENTIRE_DELAYED;
            }
        });
        // Sets the JPEG sub-panel title now that the border exists.
        jpegEncodeSettings.setTitle(i18n.getString("ImageCapturePanel.jpegEncodeSettings.Title"));

        // Sets the format row title.
        selectTypeTitle.setTitle(i18n.getString("ImageCapturePanel.selectTypeTitle.Title"));
        // Zero alignment for the whole panel, matching ImageEncodePanel.
        this.setAlignmentX((float) 0.0);
        this.setAlignmentY((float) 0.0);
        // areaTitle and gridBagLayout6 are field initializers declared near the end of the class.
        // They are already set when the constructor calls jbInit.
        areaPanel.setBorder(BorderFactory.createCompoundBorder(areaTitle,
                                                               BorderFactory.createEmptyBorder(4, 10, 10, 10)));
        areaPanel.setLayout(gridBagLayout6);
        // The area border was created empty at the top of jbInit; its text is set here.
        areaTitle.setTitle(i18n.getString("ImageCapturePanel.areaTitle.Title"));

        // Maximum compression maps to level 9 in encodePNG.
        pngMaxCompression.setText(i18n.getString("ImageCapturePanel.pngMaxCompression.Text"));
        pngMaxCompression.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                pngEncodeDefault = MAX_COMP_PNG;
            }
        });
        // No compression maps to level 0. Level 0 is also what encodePNG uses when no PNG button
        // is selected.
        pngNoCompression.setText(i18n.getString("ImageCapturePanel.pngNoCompression.Text"));
        pngNoCompression.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                pngEncodeDefault = NO_COMP_PNG;
            }
        });

        // Default compression maps to level 5 in encodePNG.
        pngDefaultCompression.setText(i18n.getString("ImageCapturePanel.pngDefaultCompression.Text"));
        pngDefaultCompression.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                pngEncodeDefault = DEFAULT_COMP_PNG;
            }
        });

        // Cancel marks the panel cancelled before telling the listener, so the host reading
        // isCancelled afterwards sees true.
        cancelButton.setText(i18n.getString("ImageCapturePanel.captureCancel.Text"));
        cancelButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                cancelled = true;
                // Without a listener, pressing cancel only changes the flag.
                if (cancelListener != null) {
                    cancelListener.cancelDialog();
                }
            }
        });

        // The action row is a single grid row: hide box, scale-up box, scale-down box, capture
        // button and cancel button in columns 0 to 4.
        actuatePanel.add(hideApplicationCheckbox,
                         new GridBagConstraint(0, 0,
                                               1, 1,
                                               50.0, 0.0,
                                               GridBagConstraint.WEST,
                                               GridBagConstraint.NONE,
                                               new Insets(0, 10, 0, 5),
                                               0, 0));

        actuatePanel.add(scaleUpToFitCheckbox,
                         new GridBagConstraint(1, 0,
                                               1, 1,
                                               50.0, 0.0,
                                               GridBagConstraint.WEST,
                                               GridBagConstraint.NONE,
                                               new Insets(0, 10, 0, 5),
                                               0, 0));

        actuatePanel.add(scaleDownToFitCheckbox,
                         new GridBagConstraint(2, 0,
                                               1, 1,
                                               50.0, 0.0,
                                               GridBagConstraint.WEST,
                                               GridBagConstraint.NONE,
                                               new Insets(0, 10, 0, 5),
                                               0, 0));

        // The capture button is anchored EAST and gets extra vertical inset. The cancel button has
        // zero weight, so it keeps its natural width at the right end.
        actuatePanel.add(captureButton,
                                   new GridBagConstraint(3, 0,
                                                         1, 1,
                                                         50.0, 0.0,
                                                         GridBagConstraint.EAST,
                                                         GridBagConstraint.NONE,
                                                         new Insets(5, 10, 5, 5),
                                                         0, 0));

        actuatePanel.add(cancelButton,
                                   new GridBagConstraint(4, 0,
                                                         1, 1,
                                                         0.0, 0.0,
                                                         GridBagConstraint.CENTER,
                                                         GridBagConstraint.NONE,
                                                         new Insets(0, 5, 0, 10),
                                                         0, 0));

        // JPEG sits in column 0 and PNG in column 1. The JPEG and PNG settings columns below use
        // the same column numbers.
        selectTypePanel.add(encodeAsJPEG,
                            new GridBagConstraint(0, 0,
                                                  1, 1,
                                                  50.0, 0.0,
                                                  GridBagConstraint.CENTER,
                                                  GridBagConstraint.NONE,
                                                  new Insets(0, 5, 0, 5),
                                                  0, 0));

        selectTypePanel.add(encodeAsPNG,
                            new GridBagConstraint(1, 0,
                                                  1, 1,
                                                  50.0, 0.0,
                                                  GridBagConstraint.CENTER,
                                                  GridBagConstraint.NONE,
                                                  new Insets(0, 5, 0, 5),
                                                  0, 0));

        // The PNG options are added out of order. Their gridy values still display them as
        // default, none, fast, max from top to bottom.
        pngPanel.add(pngMaxCompression,
                                new GridBagConstraint(0, 3,
                                                      1, 1,
                                                      0.0, 0.0,
                                                      GridBagConstraint.WEST,
                                                      GridBagConstraint.NONE,
                                                      new Insets(0, 0, 0, 0),
                                                      0, 0));

        pngPanel.add(pngFastCompression,
                                new GridBagConstraint(0, 2,
                                                      1, 1,
                                                      0.0, 0.0,
                                                      GridBagConstraint.WEST,
                                                      GridBagConstraint.NONE,
                                                      new Insets(0, 0, 0, 0),
                                                      0, 0));

        pngPanel.add(pngNoCompression,
                                  new GridBagConstraint(0, 1,
                                                        1, 1,
                                                        0.0, 0.0,
                                                        GridBagConstraint.WEST,
                                                        GridBagConstraint.NONE,
                                                        new Insets(0, 0, 0, 0),
                                                        0, 0));

        pngPanel.add(pngDefaultCompression,
                                   new GridBagConstraint(0, 0,
                                                         1, 1,
                                                         0.0, 0.0,
                                                         GridBagConstraint.WEST,
                                                         GridBagConstraint.NONE,
                                                         new Insets(0, 0, 0, 0),
                                                         0, 0));

        // JPEG quality buttons run from low at the top to high at the bottom.
        jpegPanel.add(lowQualityButton,
                              new GridBagConstraint(0, 0,
                                                    1, 1,
                                                    0.0, 0.0,
                                                    GridBagConstraint.WEST,
                                                    GridBagConstraint.NONE,
                                                    new Insets(0, 5, 0, 5),
                                                    0, 0));

        jpegPanel.add(mediumQualityButton,
                              new GridBagConstraint(0, 1,
                                                    1, 1,
                                                    0.0, 0.0,
                                                    GridBagConstraint.WEST,
                                                    GridBagConstraint.NONE,
                                                    new Insets(0, 5, 0, 5),
                                                    0, 0));

        jpegPanel.add(highQualityButton,
                              new GridBagConstraint(0, 2,
                                                    1, 1,
                                                    0.0, 0.0,
                                                    GridBagConstraint.WEST,
                                                    GridBagConstraint.NONE,
                                                    new Insets(0, 5, 0, 5),
                                                    0, 0));

        // ImageEncodePanel grid: the area row at row 0 and the format row at row 1, each spanning
        // both columns. Row 2 holds the JPEG column (0) and the PNG column (1).
        ImageEncodePanel.add(areaPanel,
                             new GridBagConstraint(0, 0,
                                                   2, 1,
                                                   100.0, 0.0,
                                                   GridBagConstraint.NORTH,
                                                   GridBagConstraint.HORIZONTAL,
                                                   new Insets(0, 0, 0, 0),
                                                   0, 0));

        // The three area buttons share equal weight 33, so extra width is spread evenly between
        // them.
        areaPanel.add(entireButton,
                      new GridBagConstraint(0, 0,
                                            1, 1,
                                            33.0, 0.0,
                                            GridBagConstraint.CENTER,
                                            GridBagConstraint.NONE,
                                            new Insets(0, 5, 0, 5),
                                            0, 0));

        areaPanel.add(entireDelayedButton,
                      new GridBagConstraint(1, 0,
                                            1, 1,
                                            33.0, 0.0,
                                            GridBagConstraint.CENTER,
                                            GridBagConstraint.NONE,
                                            new Insets(0, 5, 0, 5),
                                            0, 0));

        areaPanel.add(selectedAreaButton,
                      new GridBagConstraint(2, 0,
                                            1, 1,
                                            33.0, 0.0,
                                            GridBagConstraint.CENTER,
                                            GridBagConstraint.NONE,
                                            new Insets(0, 5, 0, 5),
                                            0, 0));

        // The weighty of 100 on the two settings columns makes them absorb any extra height. The
        // rows above keep their natural height.
        ImageEncodePanel.add(pngPanel,
                             new GridBagConstraint(1, 2,
                                                   1, 1,
                                                   50.0, 100.0,
                                                   GridBagConstraint.WEST,
                                                   GridBagConstraint.BOTH,
                                                   new Insets(0, 0, 0, 0),
                                                   0, 0));

        ImageEncodePanel.add(jpegPanel,
                             new GridBagConstraint(0, 2,
                                                   1, 1,
                                                   50.0, 100.0,
                                                   GridBagConstraint.EAST,
                                                   GridBagConstraint.BOTH,
                                                   new Insets(0, 0, 0, 0),
                                                   0, 0));

        ImageEncodePanel.add(selectTypePanel,
                             new GridBagConstraint(0, 1,
                                                   2, 1,
                                                   100.0, 0.0,
                                                   GridBagConstraint.NORTH,
                                                   GridBagConstraint.HORIZONTAL,
                                                   new Insets(0, 0, 0, 0),
                                                   0, 0));

        // Action row at the bottom, option area filling the rest.
        this.add(actuatePanel, BorderLayout.SOUTH);

        this.add(ImageEncodePanel, BorderLayout.CENTER);

        // appFrame must be resolved before any capture, because both SelectFrame and the hide
        // fallback depend on it.
        appFrame = Utils.getFrame(parentDialog);

        // Button groups are filled after layout and before setDefaults. The setSelected calls then
        // deselect the other members of each group.
        selectButtonGroup.add(encodeAsJPEG);
        selectButtonGroup.add(encodeAsPNG);

        areaButtonGroup.add(selectedAreaButton);
        areaButtonGroup.add(entireButton);
        areaButtonGroup.add(entireDelayedButton);

        jpegButtonGroup.add(lowQualityButton);
        jpegButtonGroup.add(mediumQualityButton);
        jpegButtonGroup.add(highQualityButton);

        pngButtonGroup.add(pngDefaultCompression);
        pngButtonGroup.add(pngNoCompression);
        pngButtonGroup.add(pngFastCompression);
        pngButtonGroup.add(pngMaxCompression);

       // Runs last so every button and group already exists when the remembered statics are
       // applied.
       setDefaults();  //select the remembered options
    }
    
    /**
     * Lets callers check support before building a panel. The value is fixed by the static
     * initializer for the life of the JVM.
     */
    public static boolean canInstantiate(){
        return isSupported; 
    }


    /**
     * Shows or hides the capture and cancel buttons.
     * 
     * @param isVisible
     */
    public void setButtonsVisible(boolean isVisible) {
        // Hides only these two buttons. The option checkboxes in the same row stay visible.
        captureButton.setVisible(isVisible);
        cancelButton.setVisible(isVisible);
    }

    /**
     * @param myDialogParent  sets Dialog to notify if cancel button is pressed
     */
    public void setCancelListener(ImageInputDialog myDialogParent) {
        // Replaces any earlier listener. Passing null leaves the cancel button changing only the
        // cancelled flag.
        this.cancelListener = myDialogParent;   
    }

    /**
     * This method checks previous bounds of the selection window when snapping 
     * successive images. It attempts to prevent problems when a succession of 
     * images is captured using multiple displays where the screens spanned
     * are in different configurations (each image position is not compatible
     * with the others).
     * 
     * @param screenBounds the bounds of the entire desktop
     * @param screens array of screen rectangles (devices)
     */
    private void checkPrevBounds(Rectangle screenBounds, Rectangle[] screens) {
        // Without both parts of the saved geometry there is nothing to check, and snapImage uses
        // its defaults instead.
        if ((lastSelectSize == null) || (lastSelectLocation == null)) {
            return;
        }

        // The saved size is trimmed to the desktop first, so the shifting below cannot need more
        // room than the desktop has.
        if (lastSelectSize.width > screenBounds.width) {
            lastSelectSize.width = screenBounds.width;
        }

        if (lastSelectSize.height > screenBounds.height) {
            lastSelectSize.height = screenBounds.height;
        }

        // These clamps change the shared static Point and Dimension in place, so the corrected
        // values persist for later captures.
        if (lastSelectLocation.x < screenBounds.x) {
            lastSelectLocation.x = screenBounds.x;
        }

        if (lastSelectLocation.y < screenBounds.y) {
            lastSelectLocation.y = screenBounds.y;
        }

        // Exclusive right and bottom edges of the desktop. For a 1920x1080 desktop at 0,0 they are
        // 1920 and 1080.
        int screenEndX = screenBounds.x + screenBounds.width;
        int screenEndY = screenBounds.y + screenBounds.height;

        // Shifts the frame left so it ends at the desktop edge. Example: location x 1800 with
        // width 400 ends at 2200, past 1920, so x becomes 1520.
        if ((lastSelectLocation.x + lastSelectSize.width) > screenEndX) {
            lastSelectLocation.x = screenEndX - lastSelectSize.width;
        }

        // Same shift vertically, keeping the whole frame inside the desktop bounds.
        if ((lastSelectLocation.y + lastSelectSize.height) > screenEndY) {
            lastSelectLocation.y = screenEndY - lastSelectSize.height;
        }

        // This attempts to prevent failure when desktop encompasses multiple
        // monitors.  If the selected rect straddles two different monitors
        // (such that it crosses a boundary anywhere but along a monitor edge,) 
        // we just reset it.
        if (GUIDebug.APP_SNAP.show()) {
            Debug.message(this, "checkPrevBounds",
                          "Vetting window location vs. screens: loc=" + 
                          lastSelectLocation + " dim= " + lastSelectSize);
        }

        // Two probe points: the frame's first pixel and the last pixel of its top row (x plus
        // width minus 1). The frame is kept if either one lands acceptably on a screen.
        Point topLeft = new Point(lastSelectLocation);
        Point topRight = new Point(lastSelectLocation.x + 
                                   lastSelectSize.width - 1, 
                                   lastSelectLocation.y);
        // Both start false. If no screen contains a probe point, its flag stays false and the
        // geometry is reset at the end.
        boolean hasTopLeft=false, hasTopRight=false;

        // Each screen is tested against both probe points. A later screen containing a point
        // overwrites the flag set by an earlier one.
        for (int sno=0; sno<screens.length; sno++){
            if (screens[sno].contains(topLeft)) {
            	
                // Distances from the top-left point to this screen's last column and to its bottom
                // edge. Example: on 0,0,1920x1080 a point at x 1915 gives dEdgeX 1919 minus 1915,
                // which is 4.
                int dEdgeX = screens[sno].x + screens[sno].width - 1 - topLeft.x;
                int dEdgeY = screens[sno].y + screens[sno].height - topLeft.y;
                
                if (GUIDebug.APP_SNAP.show()) {
                    Debug.message(this, "checkPrevBounds",
                                  "TopLeft found in " + screens[sno] + 
                                  " dEdgeX=" + dEdgeX + " dEdgeY=" + dEdgeY);
                }

                // If there is another screen after this one in the X
                // direction, then we should allow the selection window
                // to extend over it.
                boolean extendX = false, extendY = false;

                // Looks for a different screen continuing beyond this one, so a frame starting
                // near an edge may still run onto the neighbouring monitor.
                for (int ix=0; ix<screens.length; ix++) {
                    if (ix != sno) {
                        // Probes one pixel past the first column to the right of this screen, at
                        // the top-left's row.
                        if (screens[ix].contains(screens[sno].x + 
                                                 screens[sno].width + 1, 
                                                 topLeft.y)) {
                            extendX = true;
                            if (GUIDebug.APP_SNAP.show()) {
                                Debug.message(this, "checkPrevBounds",
                                              "TopLeft X extension by " + 
                                              screens[ix]);
                            }
                        }

                        // Probes one pixel past the first row below this screen, at the top-left's
                        // column, to detect a screen stacked underneath.
                        if (screens[ix].contains(topLeft.x, 
                                                 screens[sno].y + 
                                                 screens[sno].height + 1)){
                            extendY = true;
                            if (GUIDebug.APP_SNAP.show()) {
                                Debug.message(this, "checkPrevBounds",
                                              "TopLeft Y extension by " + 
                                              screens[ix]);
                            }
                        }
                    }
                }

                // The top-left only counts if it is clear of the right and
                // bottom edges of its screen, unless another screen
                // continues past that edge.
                hasTopLeft = ((dEdgeX > 8) || extendX) && ((dEdgeY > 3) || extendY);

            }

            // For the top-right point, dEdgeX is measured from the screen's left edge, so the
            // check rejects a frame whose right end barely enters this screen.
            if (screens[sno].contains(topRight)) {
                int dEdgeX = topRight.x - screens[sno].x;
                // Distance to the bottom edge, computed the same way as for the top-left point.
                int dEdgeY = screens[sno].y + screens[sno].height - topRight.y;

                if (GUIDebug.APP_SNAP.show()) {
                    Debug.message(this, "checkPrevBounds",
                                  "TopLeft found in " + screens[sno] + 
                                  " dEdgeX=" + dEdgeX + " dEdgeY=" + dEdgeY);
                }

                // Fresh extension flags for the top-right probe, independent of those found for
                // the top-left.
                boolean extendX=false, extendY=false;
                for (int ix=0; ix<screens.length; ix++) {
                    if (ix != sno) {
                        // Probes two pixels left of this screen, at the top-left's row, to find a
                        // screen the frame could extend in from.
                        if (screens[ix].contains(screens[sno].x - 2, topLeft.y)){
                            extendX = true;
                            if (GUIDebug.APP_SNAP.show()) {
                                Debug.message(this, "checkPrevBounds",
                                              "TopRight X extension by " + 
                                              screens[ix]);
                            }
                        }

                        // Probes just below this screen at the top-right's column, to detect a
                        // screen stacked underneath.
                        if (screens[ix].contains(topRight.x, 
                                                 screens[sno].y + 
                                                 screens[sno].height + 1)){
                            extendY = true;
                            if (GUIDebug.APP_SNAP.show()) {
                                Debug.message(this, "checkPrevBounds",
                                              "TopRight Y extension by " + 
                                              screens[ix]);
                            }
                        }
                    }
                }

                // As for the top-left: the point must be more than 8 pixels in from the edge
                // horizontally and more than 3 vertically, unless a neighbouring screen continues
                // past that edge.
                hasTopRight = ((dEdgeX > 8) || extendX) && ((dEdgeY > 3) || extendY);
            }
        }
        
        // if neither the top left nor the top right is usable, 
        // then reset to nothing 
        if (GUIDebug.APP_SNAP.show()) {
            Debug.message(this, "checkPrevBounds", "Top left: " + topLeft + " " + hasTopLeft);
            Debug.message(this, "checkPrevBounds", "Top right: " + topRight + " " + hasTopRight);
        }

        // Clearing both statics makes snapImage fall back to the first screen's origin and the
        // maximum size.
        if (!hasTopLeft && !hasTopRight) {
            lastSelectLocation = null;
            lastSelectSize = null;
        }
    }

    /** Contains Runnable objects to restore hidden app windows */
    private ArrayList origWinState = new ArrayList(64);

    /**
     * Hides application windows before we operate on them, confer.
     * unhideApplicationWindows.
     */
    private void hideApplicationWindows() {
        // The list may be null, in which case only the frame and the host dialog are considered.
        java.awt.Window[] windows = Compatibility.getWindowList();

        if (windows == null) {
            if (appFrame == null) {
                return;
            }

            // No window list available, so hide the main frame and this dialog.
            windows = new java.awt.Window[2];
            // Either entry may be null. The loop below skips null entries.
            windows[0] = appFrame;
            windows[1] = parentDialog;
        }

        for (int ix=0; ix<windows.length; ix++) {
            // Only windows that are showing get hidden, so the restore step never reveals a window
            // that was already hidden.
            if ((windows[ix] != null) && windows[ix].isShowing()) {
                if (GUIDebug.APP_SNAP.show()) {
                    Debug.message(this, "hideApplicationWindows", "Hiding " + windows[ix]);
                }
                // A null undo means the window cannot be restored later, so nothing is recorded
                // for it.
                Runnable undo = Compatibility.hideWindow(windows[ix]);
                if (undo != null) {
                    // The main frame's undo is appended and every other undo is inserted at the
                    // front, which keeps the frame last. Example: hiding B, then frame A, then C
                    // gives C, B, A. Restoring from the end brings back A, then B, then C.
                    if (windows[ix] == appFrame) {
                        origWinState.add(undo);
                    }
                    else {
                        origWinState.add(0, undo);
                    }
                }
            }
        }
    }

    /**
     * Returns application windows to their previous visibility states.
     */
    private void unhideApplicationWindows() {
        // Walks from the end, so the main frame comes back first and the other windows return in
        // the order they were hidden.
        for (int ix=origWinState.size()-1; ix >= 0; --ix) {
            // Each restore has its own try, so one failing window does not leave the rest hidden.
            try {
                Runnable undo = (Runnable) origWinState.get(ix);
                if (undo != null) {
                    if (GUIDebug.APP_SNAP.show()) {
                        Debug.message(this, "unhideApplicationWindows", "Restoring " + undo);
                    }
                    undo.run();
                }
            }
            catch (Throwable t) {
                Debug.exception(this, "unhideApplicationWindows", t, true);
            }
        }

        // Clearing stops a later capture from re-running these undos.
        origWinState.clear();
    }
    
    /** Timer driving the delayed capture countdown. */
    private LightweightTimer  countdownTimer;

    /**
     * Captures the selected area or the whole desktop and encodes it on a
     * worker thread, hiding the dialog afterwards.
     */
    public void snapImage() {

        // Stays null unless there is a capture to encode. A null action at the end sends control
        // to the cleanup that runs on this thread.
        Runnable action = null;
        
        // Without a valid screen, forget the saved select frame position
        Rectangle screenBounds = new Rectangle();

        // screenBounds is passed in to receive the full desktop bounds, which later steps read.
        // The returned array holds one rectangle per screen.
        Rectangle[] screens = Compatibility.getScreenBounds(screenBounds);

        // With no screens reported, the saved select-frame geometry cannot be checked, so it is
        // forgotten.
        if ((screens == null) || (screens.length < 1)) {
            lastSelectLocation = null;
            lastSelectSize = null;
        }

        // Per-capture state is reset so undos or a cancel from the previous capture do not carry
        // over.
        origWinState.clear();
        cancelled = false;
        
        try {
            // A point 64 pixels past the desktop's bottom-right corner. For a 1920x1080 desktop at
            // 0,0 it is 1984,1144.
            int hideX = screenBounds.x + screenBounds.width + 64;
            int hideY = screenBounds.y + screenBounds.height + 64;

            // A new select frame per capture, owned by the main frame. Both exit paths dispose it
            // and its image.
            selectFrame = new SelectFrame(appFrame);
            
            // Either every showing application window is hidden, or only the host dialog. In both
            // cases the undo goes into origWinState for the shared restore step.
            if (hideApplicationCheckbox.isSelected()) {
                hideApplicationWindows();
            }
            else {
                Runnable undo = Compatibility.hideWindow(parentDialog);

                if (undo != null) {
                    origWinState.add(undo);
                }
            }

            // A fresh buffer for this capture. encodeImage later replaces it with its own stream.
            imageOutputStream = new ByteArrayOutputStream();

            try {
                // Area mode is decided by the radio button itself, not the static default.
                if (selectedAreaButton.isSelected()) {
                    // Saved geometry is checked against the current screens only when both parts
                    // exist. checkPrevBounds may clamp it or clear it.
                    if ((lastSelectSize != null) && (lastSelectLocation != null)) {
                        if (GUIDebug.APP_SNAP.show()) {
                            Debug.message(this, "snapImage", "Desktop bounds: " + screenBounds);
                            Debug.message(this, "snapImage",
                                          "Vetting window location vs. bounds: loc=" + 
                                          lastSelectLocation + " dim=" + 
                            				  lastSelectSize);
                        }

                        checkPrevBounds(screenBounds, screens);
                    }

                    // Fallback placement: origin with maximum size. It is replaced either by saved
                    // geometry that overlaps a screen or, when nothing was saved, by the first
                    // screen's origin.
                    int x = 0;
                    int y = 0;
                    int w = maxWidth;
                    int h = maxHeight;

                    // checkPrevBounds may have discarded the saved position
                    if ((lastSelectSize != null) && (lastSelectLocation != null)) {
                        // Saved geometry is reused only if it overlaps some screen by more than 4
                        // pixels in each direction and more than 256 pixels in area. Example:
                        // 1900,100 at 400x300 against a 1920x1080 screen overlaps 20x300, giving
                        // 6000, so it is kept.
                        if ((lastSelectSize.width > 0) &&
                        	(lastSelectSize.height > 0) && 
                            (screens != null)) {
                            Rectangle r = new Rectangle(lastSelectLocation, lastSelectSize);
                            for (int ix=0; ix<screens.length; ++ix) {
                                // An empty intersection leaves area at -1, so the threshold test
                                // fails for that screen.
                                int area = -1;
                                Rectangle isect = screens[ix].intersection(r);
                                if (!isect.isEmpty()) {
                                    area = (isect.width * isect.height);
                                }
                                if ((isect.width > 4) && (isect.height > 4) && (area > (16*16))) {
                                    x = lastSelectLocation.x;
                                    y = lastSelectLocation.y;
                                    w = lastSelectSize.width;
                                    h = lastSelectSize.height;
                                    break;
                                }
                            }
                        }
                    }
                    else {
                        // Reached only when no saved geometry exists. Rejected saved geometry does
                        // not come here; it keeps position 0,0.
                        if ((screens != null) && (screens.length > 0)) {
                            x = screens[0].x;
                            y = screens[0].y;
                        }
                    }
                    
                    if (GUIDebug.APP_SNAP.show()) {
                        Debug.message(this, "snapImage", 
                                      "Placing select frame: " + x + "," + y + " " + w + "x" + h);
                    }
                    // Places the frame before the size limits are applied and before it is shown.
                    selectFrame.setFrameLocation(x, y);
                    selectFrame.setFrameSize(w, h);
                    
                    //user specified snapshot
                    selectFrame.setWbBounds(maxWidth, maxHeight);    // limits selectframe size
                    // Blocks until the user finishes with the select frame and returns the chosen
                    // rectangle.
                    selectRectangle = selectFrame.showModal();

                    // The chosen rectangle becomes the saved geometry, so the next capture, in
                    // this or a later panel, opens at the same place.
                    lastSelectSize = selectRectangle.getSize();
                    lastSelectLocation = selectRectangle.getLocation();
                    
                    if (GUIDebug.APP_SNAP.show()) {
                        Debug.message(this, "snapImage",
                                      "Saved position: " + lastSelectLocation + " " +
                                      lastSelectSize);
                    }
                }
                else {
                    //check for delayed snapshot of desktop
                    if (entireDelayedButton.isSelected()) {

                        // The label, and the snapCount field below, both start from the literal
                        // 10.
                        final int timeDelay = 10;
                        // The label starts at 10 and is rewritten on each timer tick.
                        JLabel countdownLabel = new JLabel(i18n.getString("ImageCapturePanel.DelayCountdown",
                                                                          new Integer(10)));

                        // The countdown dialog is owned by the window containing this panel when
                        // that is a JFrame or JDialog. Otherwise an ownerless new JFrame is used.
                        java.awt.Window win = javax.swing.SwingUtilities.windowForComponent(this);
                        final CDialog countdownDialog;

                        if (win instanceof JFrame) {
                            countdownDialog = new CDialog((JFrame) win,
                                                          i18n.getString("ImageCapturePanel.DelayTitle"),
                                                          true);
                        }
                        else if (win instanceof JDialog) {
                            countdownDialog = new CDialog((JDialog) win,
                                                          i18n.getString("ImageCapturePanel.DelayTitle"),
                                                          true);
                        }
                        else {
                            countdownDialog = new CDialog(new JFrame(),
                                                          i18n.getString("ImageCapturePanel.DelayTitle"),
                                                          true);
                        }

                        /** Updates the counter and closes the dialog when it reaches zero */
                        final Runnable countdownAction = new Runnable() {

                            // Decremented before display, so the first tick shows 9 and the tenth
                            // tick shows 0 and closes the dialog. At one tick per 1000 ms that
                            // takes about ten seconds.
                            int snapCount = 10;

                            public void run() {
                                snapCount--; 
                                String msg = i18n.getString("ImageCapturePanel.DelayCountdown",
                                                            new Integer(snapCount));
                                // Updates the label text with the new count on each tick.
                                countdownLabel.setText(msg);

                                // At zero the timer is cancelled and cancelled is cleared, undoing
                                // the true set before the dialog opened. Hiding the dialog lets
                                // show() return.
                                if (snapCount <= 0) {
                                    LightweightTimer timer = countdownTimer;

                                    if (timer != null) {
                                        timer.cancel();
                                    }
                                    cancelled = false;
                                    countdownDialog.hide();
                                }
                            }
                        };

                        // The timer runs countdownAction on each tick. The byte argument is passed
                        // through as given.
                        countdownTimer = new LightweightTimer((byte) 2,
                                                              countdownAction);
                        // One tick per second.
                        countdownTimer.scheduleEvery(1000);

                        JPanel countdownPanel = new JPanel(new BorderLayout());

                        // Struts give 24 pixels of side padding and 18 of top and bottom padding
                        // around the label.
                        countdownPanel.add(Box.createHorizontalStrut(24), "West");
                        countdownPanel.add(Box.createVerticalStrut(18), "North");
                        countdownPanel.add(countdownLabel, "Center");
                        countdownPanel.add(Box.createVerticalStrut(18), "South");
                        countdownPanel.add(Box.createHorizontalStrut(24), "East");

                        JButton countdownCancelBtn = 
                            new JButton(i18n.getString("ImageCapturePanel.CancelCountdownButton"));

                        // The field is cleared before the timer is cancelled, so a tick that runs
                        // during cancellation finds no timer to cancel again.
                        ActionListener countdownCancelAction = new ActionListener() {

                            public void actionPerformed(ActionEvent ev) {
                                cancelled = true;
                                LightweightTimer timer = countdownTimer;
                                countdownTimer = null;
                                if (timer != null) {
                                    timer.cancel();
                                }
                                countdownDialog.hide();
                            }
                        };

                        countdownCancelBtn.addActionListener(countdownCancelAction);
                        // Escape fires the same cancel action while the dialog has focus.
                        countdownCancelBtn.
                        registerKeyboardAction(countdownCancelAction,
                                        "cancel",
                                        KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false),
                                        JComponent.WHEN_IN_FOCUSED_WINDOW);

                        JPanel countdownButtonPanel = new JPanel(new FlowLayout());
                        countdownButtonPanel.add(countdownCancelBtn);
                        // Making cancel the default button means Enter also cancels the countdown.
                        countdownDialog.getRootPane().setDefaultButton(countdownCancelBtn);
                        countdownDialog.getContentPane().setLayout(new BorderLayout());
                        countdownDialog.getContentPane().add(countdownPanel, "Center");
                        countdownDialog.getContentPane().add(countdownButtonPanel, "South");
                        // Set before showing, so any close other than the countdown reaching zero
                        // counts as a cancel. Only the countdown action clears it.
                        cancelled = true;
                        countdownDialog.pack();
                        // A null argument centres the dialog on the screen.
                        countdownDialog.setLocationRelativeTo(null);
                        // The dialog was created modal, so show() blocks here until the countdown
                        // or a cancel hides it. It is then disposed.
                        countdownDialog.show();
                        countdownDialog.dispose();

                        // Stops the timer whichever way the dialog closed. If a path already
                        // cleared the field, the timer is not cancelled twice.
                        LightweightTimer timer = countdownTimer;
                        countdownTimer = null;
                        if (timer != null) {
                            timer.cancel();
                        }
                    }
                    // Do the immediate snapping 
                    if (!cancelled) {
                        
                        // Shared by the immediate and delayed desktop modes, and skipped when the
                        // countdown was cancelled. The size limits are set before the grab.
                        selectFrame.setWbBounds(maxWidth, maxHeight);
                        // ask for the colour image
                        selectRectangle = selectFrame.grabDesktop();
                        
                    }
                   
                }
                
                // A 50 ms pause after the capture. An interruption just ends the pause early.
                try { // give the desktop a moment to settle
                     Thread.sleep(50); 
                } catch( InterruptedException iex ) {}
            
                // check for cancellation
                if (!cancelled) {
                    // The select frame's own cancel state is consulted only if nothing earlier
                    // already cancelled the capture.
                    cancelled = selectFrame.isCancelled();
                }

                // proceed with encoding 
                if (!cancelled && (selectRectangle != null)) {
                     // Encoding runs off the calling thread. The worker writes imageOutputStream
                     // and cancelled, which the host later reads through getImageBytes and
                     // isCancelled.
                     action = new Runnable() { //for thread to run encoding

                                public void run() {
                                    try {
                                        // Running out of memory marks the capture cancelled and
                                        // drops the buffer, so getImageBytes returns an empty
                                        // array. The user is also shown an error dialog.
                                        try {
                                            // encode selected area
                                            imageOutputStream = 
                                               encodeImage(selectRectangle.width, selectRectangle.height, 
                                                           maxWidth, maxHeight); 
                                        }
                                        catch (OutOfMemoryError oom){
                                            cancelled = true;
                                            imageOutputStream = null;
                                            ModalDialog.showMessageDialog(null,
                                                    i18n.getString("ImageCapturePanel.MemoryErrorMsg"),
                                                    i18n.getString("ImageCapturePanel.ErrorTitle"),
                                                    0);                                                                                        
                                        }
                                        catch (Throwable t) {
                                            // Other failures are only logged, so the buffer keeps
                                            // whatever encodeImage had stored before failing.
                                            Debug.exception(this, "run (for ImageCapturePanel.snapImage)", t, true);
                                        }
                                        // The select frame and its image are released once
                                        // encoding finishes or fails.
                                        if (selectFrame != null) {
                                            selectFrame.disposeImage();
                                            selectFrame.dispose();
                                        }
                                    }
                                    finally { //restore app windows and hide the dialog

                                        // The finally block restores windows and hides the host
                                        // dialog even when encoding throws.
                                        unhideApplicationWindows();
                                        parentDialog.setVisible(false);
                                        try {
                                             Thread.sleep(50); 
                                        } catch( InterruptedException iex ) {}
                                    }
                                }

                    };
                }
            }
            catch (Throwable t1) {
                // A failure during capture clears the rectangle. No action is built, and
                // getImageBytes later returns an empty array.
                Debug.exception(this, "snapImage", t1, true);
                selectRectangle = null;
            }
        }
        catch (Throwable t2) {
            // Catches failures from the setup steps outside the inner try. Control still reaches
            // the cleanup below because action is null.
            Debug.exception(this, "snapImage", t2, true);
        }

        if (action != null) {
            // A daemon thread, so a running encode does not keep the JVM alive.
            Thread doIt = new WorkerThread(action, "AppSnap Image Encoder");
            doIt.setDaemon(true);

            try {
                // If the thread cannot start, clearing action makes the cleanup below run here
                // instead.
                doIt.start();
            }
            catch (Throwable t) {
                action = null;
                Debug.exception(this, "snapImage", t, true);
            }
        }

        // Cleanup when nothing will be encoded: cancelled, nothing selected, or a failure. It
        // mirrors the worker's finally block.
        if (action == null) { // dispose the select frame, restore app windows and hide the dialog
            if (selectFrame != null) {
                selectFrame.disposeImage();
                selectFrame.dispose();
            }

            unhideApplicationWindows();
            parentDialog.setVisible(false);
            try { // give the desktop a moment to settle
                 Thread.sleep(50); 
             } catch( InterruptedException iex ) {}
        }
    }

    /**
     * Localized prefix, then the shared counter, then the current suffix. Example: counter 3 after
     * a PNG encode gives the prefix followed by "3.png", and the counter moves to 4.
     */
    public String getCaptureName() {  
        return i18n.getString("ImageCapturePanel.Capture") + nextCaptureNumber++ + suffix;
    }
    
    /**
     * Reports the suffix chosen by the last encode, or ".jpeg" if none has run.
     */
    public String getCaptureSuffix() {  
        return this.suffix;
    }
   
    /**
     * Starts true for a new panel. snapImage clears it at the start of each capture, and the
     * countdown, select frame or an out-of-memory error can set it again.
     */
    public boolean isCancelled() {
        return cancelled;
    }

    /** Tracks if capture was cancelled, due to memory or user input */
    private boolean cancelled = true;

    /*************************************************************
     *  encodes an image of given size after possible scaling  
     * 
     * @param encodeWidth
     * @param encodeHeight
     * @param maxWidth
     * @param maxHeight
     * @return the stream holding the encoded image
     */
    public ByteArrayOutputStream encodeImage(int encodeWidth, int encodeHeight,
                                             int maxWidth, int maxHeight) {

        // assess if scaling is required
        double wd = 1.0;
        double ht = 1.0;
        double scale = 1.0;

        // Only shrinks when a side exceeds its limit and scale-down is on. The smaller ratio keeps
        // the aspect. Example: 2000x1000 into 1000x800 gives ratios 0.5 and 0.8, so scale 0.5 and
        // 1000x500.
        if ((encodeWidth > maxWidth) || (encodeHeight > maxHeight)) {
            if (scaleDownDefault) {
                wd = (double) maxWidth / (double) encodeWidth;
                ht = (double) maxHeight / (double) encodeHeight;
                scale = Math.min(wd, ht);
            }
        }
        else if (scaleUpDefault) {
            // Only reached when both sides fit. It enlarges by the smaller ratio if scaleUpDefault
            // is set, even though its checkbox is hidden.
            wd = (double) maxWidth / (double) encodeWidth;
            ht = (double) maxHeight / (double) encodeHeight;
            scale = Math.min(wd, ht);
        }

        // Replaces the field with a new buffer. snapImage's worker assigns the returned stream
        // back to the same field.
        imageOutputStream = new ByteArrayOutputStream();
        ProgressSteps prg = null;
        
        try {
            try {
                // A three-step progress dialog: imaging, scaling, encoding. If it cannot be
                // created, the error is logged and encoding goes ahead without progress or cancel
                // checks.
                prg = new ProgressSteps(null, 
                                        i18n.getString("ImageCapturePanel.EncodeProgress.Title"), 
                                        null,
                                        new String[] {
                                    i18n.getString("ImageCapturePanel.EncodeProgress.Imaging"),
                                    i18n.getString("ImageCapturePanel.EncodeProgress.Scaling"),
                                    i18n.getString("ImageCapturePanel.EncodeProgress.Encoding")
                                        }
                );
            }
            catch (Throwable ex) {
                Debug.exception(this, "encodeImage", ex, true);
            }

            // grab the image from the selection window
            Image img = selectFrame.getSelectedImage();

            // Without a selected image there is nothing to encode, so the empty buffer is returned
            // as is.
            if (img == null) {
                return imageOutputStream;
            }

            // Each step first checks whether the user cancelled the progress dialog. Cancelling
            // before encoding returns the still-empty buffer.
            if (prg != null) {
                if (prg.isCanceled()) {
                    return imageOutputStream;
                }
                else {
                    prg.nextStep();
                }
            }

            // scale it 
            if (scale != 1.0) {
                // Target sizes are truncated to int. Example: a 1200x400 capture with scale 0.8333
                // becomes 999 or 1000 wide depending on rounding of the product, and 333 high.
                img = img.getScaledInstance((int) ((double) encodeWidth * scale),
                                            (int) ((double) encodeHeight * scale),
                                            Image.SCALE_SMOOTH );
            }

            if (prg != null) {
                if (prg.isCanceled()) {
                    return imageOutputStream;
                }
                else {
                    prg.nextStep();
                }
            }

            // encode it as necessary
            if (encodeAsJPEG.isSelected()) {
                // The format follows the radio buttons at encode time. If neither is selected,
                // nothing is written.
                encodeJPEG(img, imageOutputStream);
            }
            else if (encodeAsPNG.isSelected()) {
                encodePNG(img, imageOutputStream);
            }
            if (prg != null) {
                if (prg.isCanceled()) {
                    // Cancelling after encoding discards the bytes already written, so the caller
                    // gets an empty buffer.
                    imageOutputStream.reset();
                    return imageOutputStream;
                }
                else {
                    prg.nextStep();
                }
            }
        }
        finally {
            // The progress dialog is closed in finally, so the early returns above also close it.
            if (prg != null) {
                prg.close();
                try { // give the desktop a moment to settle
                     Thread.sleep(50); 
                 } catch( InterruptedException iex ) {}
               
            }
        }
        // Returns the buffer holding the encoded image. It may be empty if encoding failed.
        return imageOutputStream;
    }

    /**
     * The suffix is set before the null check, so even a null image changes the capture name's
     * extension.
     */
    private void encodeJPEG(Image img, ByteArrayOutputStream imageOutputStream) {
        suffix = ".jpg";
        if (img == null) {
            return;
        }

        JPGOptions jopts = new JPGOptions();

        // Medium is the fallback. Example: 0.55 times 100 truncates to 55.
        int quality = (int) (imageQualityMedium * 100);

        if (highQualityButton.isSelected()) {
            quality = (int) (imageQualityHigh * 100);
        }
        else if (lowQualityButton.isSelected()) {
            quality = (int) (imageQualityLow * 100);
        }

        // If setQuality rejects the value, the error is logged and the writer uses the options
        // without the new quality.
        try{
            jopts.setQuality(quality);
        }
       catch (OptionException ex) {
            Debug.exception(this, "encodeJPEG", ex, true);
       }
        try {
            JimiWriter jw;

            // The Jimi writer is bound to the buffer for the JPEG MIME type, given the options and
            // source image, then writes into the same buffer. Failures are logged only.
            jw = Jimi.createJimiWriter("image/jpeg", imageOutputStream);
            jw.setOptions(jopts);
            jw.setSource(img);
            jw.putImage(imageOutputStream);
        }catch (Exception ex) {
              Debug.exception(this, "encode", ex, true);
        }
    }

    /**
     * Compression levels: none 0, fast 3, default 5, max 9. If no PNG button is selected, the
     * level stays 0.
     */
    private void encodePNG(Image img, ByteArrayOutputStream imageOutputStream) {

        suffix = ".png";
        int compressionLevel = 0;

        try {
            
            if (pngNoCompression.isSelected()) {
                compressionLevel = 0;
            }
            else if (pngFastCompression.isSelected()) {
                compressionLevel = 3;
            }
            else if (pngMaxCompression.isSelected()) {
                compressionLevel = 9;
            }
            else if (pngDefaultCompression.isSelected()) {
                compressionLevel = 5;
            }

            // Encodes the image in memory at the chosen level. A null result writes nothing,
            // leaving the buffer empty.
            PngEncoder encoder = new PngEncoder(img, false, 0, compressionLevel);
            byte[] bytes = encoder.pngEncode(false);
            if (bytes != null) {
                imageOutputStream.write(bytes, 0, bytes.length);
            }
        }
        catch (Exception e) {
            // Encoding errors are logged, and the buffer keeps any bytes written before the
            // failure.
            Debug.exception(this, "encodePNG", e, true);
        }
    }

    /**
     * Returns selected area.  Returns null if the snap is cancelled
     * @return the selected area
     */
    public Rectangle getSelectRectangle() {
        // Filled by the select frame in area mode or by grabDesktop otherwise. It is cleared when
        // a capture step throws.
        return selectRectangle;
    }

    /**
     * Consumes the encoded image: the bytes are copied out and the buffer is reset and dropped, so
     * a second call returns an empty array.
     */
    public byte[] getImageBytes() {
        if ((selectRectangle == null) || (selectFrame == null) || (imageOutputStream == null)) {
            if (GUIDebug.APP_SNAP.show()) {
                Debug.message(this, "getImageBytes", "No image bytes to get.");
            }
            // An empty array rather than null when there is no selection, no select frame, or no
            // buffer.
            return new byte[0];
        }

        byte[] imageBytes = imageOutputStream.toByteArray();
        imageOutputStream.reset();
        imageOutputStream = null;

        if (GUIDebug.APP_SNAP.show()) {
            Debug.message(this, "getImageBytes",
                          "Returning " + imageBytes.length + " bytes of " + suffix + 
                          " image data.");
        }

        return imageBytes;
    }

    // GUI INFO BELOW
    private JButton             cancelButton = new JButton();
    /**
     * Layout for areaPanel. As a field initializer it is ready before the constructor's call to
     * jbInit.
     */
    private GridBagLayout       gridBagLayout6 = new GridBagLayout();
    /**
     * Created in jbInit, with its title set from i18n once the area buttons are configured.
     */
    private TitledBorder        areaTitle;

    /**
     * Turns each static default into a button selection. Every switch's default branch covers
     * unexpected values. setSelected does not fire ActionEvents, so the listeners do not rewrite
     * the statics here.
     */
    private void setDefaults() {
        switch (selectButtonDefault) 
        {       
          // Restoring JPEG also enables the quality buttons. Any other value restores PNG with its
          // compression buttons enabled.
          case ENCODE_AS_JPEG:
              enableEncodeButtons(true);
              encodeAsJPEG.setSelected(true);
              break;
              
          default:
              enableEncodeButtons(false);
              encodeAsPNG.setSelected(true);
              break;
        } 
       
        
        // Restores the capture mode. Unknown values fall back to selecting an area.
        switch (areaButtonDefault) 
        {         
          case SELECT_ENTIRE:
              entireButton.setSelected(true);
              break;
          case SELECT_ENTIRE_DELAYED:
              entireDelayedButton.setSelected(true);
              break;                
          default:
              selectedAreaButton.setSelected(true);
              break;
        }
        
        // Restores JPEG quality. Unknown values fall back to medium, matching the fallback in
        // encodeJPEG.
        switch (jpegEncodeDefault) 
        {         
          case LOW_QUALITY_JPEG:
              lowQualityButton.setSelected(true);
              break;
         case HIGH_QUALITY_JPEG:
              highQualityButton.setSelected(true);
              break;                
          default:
              mediumQualityButton.setSelected(true);
              break;
        }       

        // Restores PNG compression. Values other than none, fast or max select the
        // default-compression button.
        switch (pngEncodeDefault) 
        {         
          case NO_COMP_PNG:
              pngNoCompression.setSelected(true);
              break;
         case FAST_COMP_PNG:
              pngFastCompression.setSelected(true);
              break;            
         case MAX_COMP_PNG:
             pngMaxCompression.setSelected(true);
             break;  
          default: 
              pngDefaultCompression.setSelected(true); 
              break;
        }       
        
        // The hide box starts checked only when hiding is both allowed and remembered.
        hideApplicationCheckbox.setSelected(hideDefault && enableHideApp);
        scaleUpToFitCheckbox.setSelected(scaleUpDefault);
        scaleDownToFitCheckbox.setSelected(scaleDownDefault);
    }  
    
    /**
     * Keeps exactly one settings column editable: true enables the JPEG quality buttons and
     * disables the PNG ones, false does the reverse.
     */
    private void  enableEncodeButtons(boolean en){
        
        lowQualityButton.setEnabled(en);
        mediumQualityButton.setEnabled(en);
        highQualityButton.setEnabled(en);

        pngDefaultCompression.setEnabled(!en);
        pngNoCompression.setEnabled(!en);
        pngFastCompression.setEnabled(!en);            
        pngMaxCompression.setEnabled(!en);  
    }
}
