package com.dormelio.gui;

import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseListener;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.swing.AbstractAction;
import javax.swing.AbstractSpinnerModel;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.KeyStroke;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentListener;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.MaskFormatter;

/**
 * This class provides a spinner with an editor for HH:MM:SS, HH:MM, or MM:SS
 * format times. The class provides caret location support such that the
 * element of the time that would be incremented or decremented (hours,
 * minutes, or seconds) is selected when the caret moves within the time
 * specification (i.e. between the ':' separated values). Negative time values
 * are not supported.
 *
 * @see javax.swing.SpinnerModel
 * @see javax.swing.JSpinner
 */
public class TimerSpinnerField extends JSpinner {
    /** Key used to select the HH:MM:SS time format. */
    public static final short HH_MM_SS_FORMAT = 0x01;

    /** Key used to select the HH:MM time format. */
    public static final short HH_MM_FORMAT = 0x02;

    /** Key used to select the MM:SS time format. */
    public static final short MM_SS_FORMAT = 0x03;

    /**
     * Used internally to set the spinner's editing field to the "hours" value.
     */
    private static final short HOURS = 0x01;

    /**
     * Used internally to set the spinner's editing field to the "minutes"
     * value.
     */
    private static final short MINUTES = 0x02;

    /**
     * Used internally to set the spinner's editing field to the "seconds"
     * value.
     */
    private static final short SECONDS = 0x03;

    /** The maximum value in a particular field that shows hours (HH). */
    private static final short MAX_HOURS = 99;

    /** The maximum value in a particular field that shows minutes (HH:MM). */
    private static final short MAX_MINUTES = 59;

    /** The maximum value in a particular field that shows seconds (:SS). */
    private static final short MAX_SECONDS = 59;

    /* Keys used internally to store positional selection ranges. */
    static final Short MIN_HOURS_POSITION = new Short((short) 1);
    static final Short MAX_HOURS_POSITION = new Short((short) 2);
    static final Short MIN_MINUTES_POSITION = new Short((short) 3);
    static final Short MAX_MINUTES_POSITION = new Short((short) 4);
    static final Short MIN_SECONDS_POSITION = new Short((short) 5);
    static final Short MAX_SECONDS_POSITION = new Short((short) 6);

    /**
     * This map stores the object mask pattern for each of the three possible
     * formats.
     */
    private static HashMap FORMAT_PATTERN_MAP = new HashMap();

    /**
     * This map stores, per format, a map of the positional selection ranges
     * which the hours, minutes, and seconds fields occupy in the spinner. The
     * inner maps are keyed by the MIN_/MAX_..._POSITION keys.
     */
    static HashMap FORMAT_PARTS_MAP = new HashMap();
    private static HashMap HH_MM_SS_FORMAT_PARTS_MAP = new HashMap();
    private static HashMap HH_MM_FORMAT_PARTS_MAP = new HashMap();
    private static HashMap MM_SS_FORMAT_PARTS_MAP = new HashMap();

    /** A map containing the maximum field's string values by format. */
    private static HashMap MAX_STRING_VALUES = new HashMap();

    /** A map containing the minimum field's string values by format. */
    private static HashMap MIN_STRING_VALUES = new HashMap();

    /**
     * A map containing the minimum number of fields present in a valid text
     * input.
     */
    private static HashMap MIN_FORMAT_FIELDS = new HashMap();

    /** The field selected for editing when a model is created, by format. */
    private static HashMap INITIAL_EDITING_FIELD_FORMAT = new HashMap();

    /** The format of the spinner field's input and display. */
    private short inputFormat;

    static {
        FORMAT_PATTERN_MAP.put(new Short(HH_MM_SS_FORMAT), "##:##:##");
        FORMAT_PATTERN_MAP.put(new Short(HH_MM_FORMAT), "##:##");
        FORMAT_PATTERN_MAP.put(new Short(MM_SS_FORMAT), "##:##");

        INITIAL_EDITING_FIELD_FORMAT.put(new Short(HH_MM_SS_FORMAT),
                                         new Short(HOURS));
        INITIAL_EDITING_FIELD_FORMAT.put(new Short(HH_MM_FORMAT),
                                         new Short(HOURS));
        INITIAL_EDITING_FIELD_FORMAT.put(new Short(MM_SS_FORMAT),
                                         new Short(MINUTES));

        // Ranges are inclusive caret positions in the mask text. In "00:00:00", position 2 lies
        // just before the first ':' and belongs to hours, and position 3 just after it belongs to
        // minutes.
        HH_MM_SS_FORMAT_PARTS_MAP.put(MIN_HOURS_POSITION, new Short((short) 0));
        HH_MM_SS_FORMAT_PARTS_MAP.put(MAX_HOURS_POSITION, new Short((short) 2));
        HH_MM_SS_FORMAT_PARTS_MAP
                .put(MIN_MINUTES_POSITION, new Short((short) 3));
        HH_MM_SS_FORMAT_PARTS_MAP
                .put(MAX_MINUTES_POSITION, new Short((short) 5));
        HH_MM_SS_FORMAT_PARTS_MAP
                .put(MIN_SECONDS_POSITION, new Short((short) 6));
        HH_MM_SS_FORMAT_PARTS_MAP
                .put(MAX_SECONDS_POSITION, new Short((short) 8));

        HH_MM_FORMAT_PARTS_MAP.put(MIN_HOURS_POSITION, new Short((short) 0));
        HH_MM_FORMAT_PARTS_MAP.put(MAX_HOURS_POSITION, new Short((short) 2));
        HH_MM_FORMAT_PARTS_MAP.put(MIN_MINUTES_POSITION, new Short((short) 3));
        HH_MM_FORMAT_PARTS_MAP.put(MAX_MINUTES_POSITION, new Short((short) 5));

        MM_SS_FORMAT_PARTS_MAP.put(MIN_MINUTES_POSITION, new Short((short) 0));
        MM_SS_FORMAT_PARTS_MAP.put(MAX_MINUTES_POSITION, new Short((short) 2));
        MM_SS_FORMAT_PARTS_MAP.put(MIN_SECONDS_POSITION, new Short((short) 3));
        MM_SS_FORMAT_PARTS_MAP.put(MAX_SECONDS_POSITION, new Short((short) 5));

        FORMAT_PARTS_MAP.put(new Short(HH_MM_SS_FORMAT), HH_MM_SS_FORMAT_PARTS_MAP);
        FORMAT_PARTS_MAP.put(new Short(HH_MM_FORMAT), HH_MM_FORMAT_PARTS_MAP);
        FORMAT_PARTS_MAP.put(new Short(MM_SS_FORMAT), MM_SS_FORMAT_PARTS_MAP);

        MIN_STRING_VALUES.put(new Short(HH_MM_SS_FORMAT), "00:00:00");
        MIN_STRING_VALUES.put(new Short(HH_MM_FORMAT), "00:00");
        MIN_STRING_VALUES.put(new Short(MM_SS_FORMAT), "00:00");

        // A text needs at least this many ':'-separated fields to be parsed; shorter text reads as
        // zero.
        MIN_FORMAT_FIELDS.put(new Short(HH_MM_SS_FORMAT), new Short((short) 3));
        MIN_FORMAT_FIELDS.put(new Short(HH_MM_FORMAT), new Short((short) 2));
        MIN_FORMAT_FIELDS.put(new Short(MM_SS_FORMAT), new Short((short) 2));

        // The longer of these and the minimum strings sets the editor's column count.
        MAX_STRING_VALUES.put(new Short(HH_MM_SS_FORMAT), "99:59:59");
        MAX_STRING_VALUES.put(new Short(HH_MM_FORMAT), "99:59");
        MAX_STRING_VALUES.put(new Short(MM_SS_FORMAT), "59:59");
    }

    /**
     * A constructor that lets the caller specify the format of the timer
     * spinner field. The format must be either HH_MM_SS_FORMAT, HH_MM_FORMAT or
     * MM_SS_FORMAT.
     *
     * @param format
     *            The identifier for the timer spinner field's format.
     * @exception Exception
     */
    public TimerSpinnerField(short format) throws Exception {
        inputFormat = format;
        // The model must be installed before the editor, whose constructor rejects any other model
        // type and sizes its columns from the model's minimum and maximum strings. The value is
        // set last so that the resulting change event reaches the editor's listener and fills in
        // its text.
        setModel(new TimerSpinnerFieldModel(this, format, 0, 0, 0));
        setEditor(new TimerSpinnerFieldEditor(this, this, format));
        setValue(0, 0, 0);
    }

    /**
     * A constructor that lets the caller specify the format of the timer
     * spinner field. The format must be either HH_MM_SS_FORMAT, HH_MM_FORMAT or
     * MM_SS_FORMAT. It also allows the caller to set font attributes specific
     * to the number fields.
     *
     * @param format
     *            The format to be used.
     * @param fontSize
     *            The number's font size to be used.
     * @param fontStyle
     *            The number's font style to be used.
     * @exception Exception
     */
    public TimerSpinnerField(short format, int fontSize, int fontStyle) throws Exception {
        this(format);
        // Each font keeps its own family (the editor's and the spinner's); only style and size
        // come from the arguments.
        Font fontEditor = new Font(((TimerSpinnerFieldEditor) getEditor()).getFont().getName(), fontStyle, fontSize);
        Font fontRenderer = new Font(getFont().getName(), fontStyle, fontSize);
        ((TimerSpinnerFieldEditor) getEditor()).setFont(fontEditor);
        setFont(fontRenderer);
    }

    /**
     * This method causes a default button to be used when the ENTER key is
     * pressed while the spinner has focus.
     *
     * @param defaultButton
     *            The button to be treated as the "default" button.
     */
    public void setDefaultButton(final JButton defaultButton) {
        KeyStroke enterStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
        Action defaultAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                defaultButton.doClick();
            }
        };
        // Bound on both the spinner and its editor, because the editor normally holds the keyboard
        // focus.
        getInputMap().put(enterStroke, "defaultButtonAction");
        getActionMap().put("defaultButtonAction", defaultAction);
        getEditor().getInputMap().put(enterStroke, "defaultButtonAction");
        getEditor().getActionMap().put("defaultButtonAction", defaultAction);
    }

    /**
     * Splits a total into fields, e.g. 3725 becomes 1 h, 2 min, 5 s. The fields then go through
     * the model's normalization. In MM_SS_FORMAT the hour is dropped, giving "02:05". 360000
     * seconds (100 h) wraps to 0 hours, and -1 becomes 99:59:59 in HH_MM_SS_FORMAT.
     */
    public void setValue(long totalNumberOfSeconds) {
        int hr = 0, min = 0, sec = 0;
        long hourDivisor = 60 * 60;
        hr = (int) (totalNumberOfSeconds / hourDivisor);
        totalNumberOfSeconds %= hourDivisor;
        min = (int) (totalNumberOfSeconds / 60);
        sec = (int) (totalNumberOfSeconds % 60);
        setValue(hr, min, sec);
    }

    /**
     * This method causes input focus to be specified to the editor that drives
     * the spinner.
     */
    public void requestFocus() {
        ((TimerSpinnerFieldEditor) getEditor()).requestFocus();
    }

    /**
     * This method causes a mouse listener to be attached to the spinner's
     * editor and to the spinner itself.
     */
    public void addMouseListener(MouseListener listener) {
        ((TimerSpinnerFieldEditor) getEditor()).addMouseListener(listener);
        // Registered on both the editor and the spinner, so clicks reach the listener wherever
        // they land.
        super.addMouseListener(listener);
    }

    /**
     * This method causes a mouse listener to be removed from the spinner's
     * editor and from the spinner itself.
     */
    public void removeMouseListener(MouseListener listener) {
        ((TimerSpinnerFieldEditor) getEditor()).removeMouseListener(listener);
        super.removeMouseListener(listener);
    }

    /**
     * This method adds a DocumentListener to the spinner's editor.
     */
    public void addDocumentListener(DocumentListener listener) {
        ((TimerSpinnerFieldEditor) getEditor()).getDocument()
                .addDocumentListener(listener);
    }

    /**
     * This method removes a DocumentListener from the spinner's editor.
     */
    public void removeDocumentListener(DocumentListener listener) {
        ((TimerSpinnerFieldEditor) getEditor()).getDocument()
                .removeDocumentListener(listener);
    }

    /**
     * This method causes the the spinner's internal model value to be set to
     * the fields of the timer that were supplied here.
     */
    public void setValue(int hours, int minutes, int seconds) {
        ((TimerSpinnerFieldModel) getModel()).setTime(hours, minutes, seconds);
    }

    /**
     * Based on the model's values, which lag behind text that has been typed but not yet pushed to
     * the model.
     */
    public long getTotalSeconds() {
        return ((TimerSpinnerFieldModel) getModel()).getTotalSeconds();
    }

    /**
     * This method queries the text value of the spinner's editor for the time
     * information and returns the total number of seconds represented.
     * <P>
     * Unlike getTotalSeconds(), which uses the model's values, this method
     * bases its result on the text currently shown in the editor.
     */
    public long getTotalSecondsFromText() {
        // Reads the editor's current text, which can differ from the model until that text is
        // pushed to it.
        String value = ((TimerSpinnerFieldEditor) getEditor()).getText();
        int[] parts = parseValueForInput(value, inputFormat);
        if (parts.length < 3) {
            return 0;
        }
        return getTotalSecondsFor(inputFormat, parts[0], parts[1], parts[2]);
    }

    /**
     * Parses a time string into hours, minutes and seconds. Overflowing
     * seconds and minutes are carried into the next larger field, negative
     * ones borrow from it, and hours wrap around within 0..99.
     *
     * @param value
     *            A time in HH:MM:SS, HH:MM, or MM:SS format.
     * @param inputFormat
     *            The format specifier for the time as would be specified in the
     *            TimerSpinnerField instance's constructor.
     * @return An array of hours, minutes, and seconds values. If the text has
     *         too few fields, all values are zero.
     */
    private static int[] parseValueForInput(String value, short inputFormat) {
        int[] parts = new int[3];
        int hrs = 0, min = 0, sec = 0;
        StringTokenizer st = new StringTokenizer(value, ":", false);
        short minimumTokens = ((Short) MIN_FORMAT_FIELDS.get(new Short(
                inputFormat))).shortValue();
        // Text with fewer ':'-separated fields than the format needs yields 00:00:00 rather than
        // an error.
        if (st.countTokens() < minimumTokens) {
            return parts;
        }
        // Tokens beyond those the format uses are parsed but ignored. A token that is not an
        // integer counts as 0.
        int[] tokens = new int[st.countTokens()];
        int index = 0;
        while (st.hasMoreTokens()) {
            try {
                String nextToken = st.nextToken().trim();
                tokens[index] = Integer.parseInt(nextToken);
            } catch (NumberFormatException e) {
                tokens[index] = 0;
            }
            index++;
        }
        switch (inputFormat) {
            case HH_MM_SS_FORMAT:
                hrs = tokens[0];
                min = tokens[1];
                sec = tokens[2];
                break;
            case HH_MM_FORMAT:
                hrs = tokens[0];
                min = tokens[1];
                break;
            case MM_SS_FORMAT:
                min = tokens[0];
                sec = tokens[1];
                break;
        }
        // Negative seconds borrow exactly one minute and become 59, whatever their size.
        // Decrementing seconds at 00:05:00 produces "00:05:-1", which parses to 00:04:59.
        if (sec < 0) {
            min--;
            sec = MAX_SECONDS;
        } else {
            // Seconds of 60 or more carry whole minutes, e.g. "00:05:75" becomes 00:06:15.
            if ((sec / 60) > 0) {
                min += (sec / 60);
                sec %= 60;
            }
        }
        // Minutes borrow and carry into hours the same way. Decrementing seconds at 00:00:00 gives
        // -1 seconds, then -1 minutes, then -1 hours, which wraps to 99:59:59.
        if (min < 0) {
            hrs--;
            min = MAX_MINUTES;
        } else {
            if ((min / 60) > 0) {
                hrs += (min / 60);
                min %= 60;
            }
        }
        // Hours wrap rather than clamp: "100:00:00", reached by incrementing from 99:59:59,
        // becomes 00:00:00. Any negative value becomes 99 and any value above 99 becomes 0.
        if (hrs < 0) {
            hrs = MAX_HOURS;
        } else if (hrs > MAX_HOURS) {
            hrs = 0;
        }
        // Fields the format does not show are discarded after carrying. In MM_SS_FORMAT a carried
        // hour is dropped, so incrementing minutes at 59:30 ("60:30") gives 00:30, and
        // decrementing at 00:30 ("-1:30") gives 59:30.
        switch (inputFormat) {
            case HH_MM_FORMAT:
                sec = 0;
                break;
            case MM_SS_FORMAT:
                hrs = 0;
                break;
        }
        parts[0] = hrs;
        parts[1] = min;
        parts[2] = sec;
        return parts;
    }

    /**
     * Converts hours, minutes and seconds to a total number of seconds,
     * counting only the fields that the given format includes.
     */
    private static long getTotalSecondsFor(short inputFormat, int hr, int min,
            int sec) {
        // Minutes count in every valid format; an unknown format counts nothing and returns 0. For
        // example, 01:02:03 in HH_MM_SS_FORMAT is 3600 + 120 + 3 = 3723. In HH_MM_FORMAT the
        // seconds are ignored, and in MM_SS_FORMAT the hours are.
        short includeHours = (inputFormat == HH_MM_SS_FORMAT || inputFormat == HH_MM_FORMAT)
                ? (short) 1
                : (short) 0;
        short includeMinutes = (inputFormat == HH_MM_SS_FORMAT
                || inputFormat == HH_MM_FORMAT || inputFormat == MM_SS_FORMAT) ? (short) 1
                : (short) 0;
        short includeSeconds = (inputFormat == HH_MM_SS_FORMAT || inputFormat == MM_SS_FORMAT)
                ? (short) 1
                : (short) 0;
        long convertedMinutes = min * 60;
        long convertedHours = hr * 60 * 60;
        return (convertedHours * includeHours) + (convertedMinutes * includeMinutes)
                + (sec * includeSeconds);
    }

    /**
     * This class provides a caret update listener used to move the selection
     * between units of time as the spinner itself is used.
     */
    static class TimerSpinnerFieldEditor extends JFormattedTextField
            implements ChangeListener, CaretListener {
        short timerFormatPattern;
        private JSpinner spinner;
        CaretListener caretListener;
        private ChangeListener changeListener;
        final TimerSpinnerField spinnerField;

        public TimerSpinnerFieldEditor(TimerSpinnerField spinnerField, JSpinner spinner)
                throws Exception {
            this(spinnerField, spinner, HH_MM_SS_FORMAT);
        }

        public TimerSpinnerFieldEditor(TimerSpinnerField spinnerField, JSpinner spinner,
                short timerFormat) throws Exception {
            super();
            this.spinnerField = spinnerField;
            timerFormatPattern = HH_MM_SS_FORMAT;
            caretListener = this;
            changeListener = this;
            // The spinner's model must already be a TimerSpinnerFieldModel, because its minimum
            // and maximum strings are read below.
            if (!(spinner.getModel() instanceof TimerSpinnerFieldModel)) {
                throw new IllegalArgumentException(
                        "model not a TimerSpinnerFieldModel");
            }
            if (timerFormat != HH_MM_SS_FORMAT && timerFormat != HH_MM_FORMAT
                    && timerFormat != MM_SS_FORMAT) {
                throw new IllegalArgumentException("Invalid Timer Format");
            }
            timerFormatPattern = timerFormat;
            this.spinner = spinner;
            setSelectionColor(Platform.getTheme().getTextHighlightColor());
            setSelectedTextColor(Platform.getTheme().getHighlightedTextColor());
            TimerSpinnerFieldModel model = (TimerSpinnerFieldModel) spinner
                    .getModel();
            // This gives 8 columns for HH_MM_SS_FORMAT and 5 for the other formats.
            setColumns(Math.max(model.getMaximum().length(),
                    model.getMinimum().length()));
            MaskFormatter formatter = new MaskFormatter((String) FORMAT_PATTERN_MAP.get(new Short(timerFormat)));
            // Only digits are accepted, and unfilled positions show as 0. HH_MM_FORMAT and
            // MM_SS_FORMAT share the "##:##" mask.
            formatter.setValidCharacters("0123456789");
            formatter.setPlaceholder("0");
            final DefaultFormatterFactory factory = new DefaultFormatterFactory(
                    formatter);
            setFormatterFactory(factory);
            // Leaving the field pushes the typed text into the model. Exceptions from parsing or
            // committing are ignored.
            addFocusListener(new FocusAdapter() {
                public void focusLost(FocusEvent e) {
                    try {
                        TimerSpinnerFieldModel model = (TimerSpinnerFieldModel) spinner
                                .getModel();
                        model.setValue(getText());
                        commitEdit();
                    } catch (Exception ex) {
                    }
                }
            });
            spinner.addChangeListener(changeListener);
            addCaretListener(caretListener);
            // ENTER pushes the text the same way. Key listeners run before key bindings, so a
            // default button set with setDefaultButton sees the updated value.
            addKeyListener(new KeyAdapter() {
                public void keyPressed(KeyEvent e) {
                    if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                        try {
                            TimerSpinnerFieldModel model = (TimerSpinnerFieldModel) spinner
                                    .getModel();
                            model.setValue(getText());
                            commitEdit();
                        } catch (Exception ex) {
                        }
                    }
                }
            });
        }

        /**
         * Both ends are inclusive. Ranges are tested in the order hours, minutes, seconds. A caret
         * just after a field's last digit (position 2 in "00:00:00") therefore still selects that
         * field. A missing key gives a value that is not a Short, which never matches.
         */
        private boolean checkFound(Object min, Object max, int value) {
            if (min instanceof Short && max instanceof Short) {
                return ((Short) min).intValue() <= value
                        && ((Short) max).intValue() >= value;
            }
            return false;
        }

        public void caretUpdate(CaretEvent e) {
            int caretPosition = getCaretPosition();
            // A new Short works as a lookup key because Short compares by value.
            HashMap minMaxPositionMap = (HashMap) FORMAT_PARTS_MAP.get(new Short(
                    timerFormatPattern));
            // In MM_SS_FORMAT the hours keys are absent, so the search falls through to minutes.
            short editingField = HOURS;
            Object min = minMaxPositionMap.get(MIN_HOURS_POSITION);
            Object max = minMaxPositionMap.get(MAX_HOURS_POSITION);
            if (!checkFound(min, max, caretPosition)) {
                editingField = MINUTES;
                min = minMaxPositionMap.get(MIN_MINUTES_POSITION);
                max = minMaxPositionMap.get(MAX_MINUTES_POSITION);
                if (!checkFound(min, max, caretPosition)) {
                    editingField = SECONDS;
                    min = minMaxPositionMap.get(MIN_SECONDS_POSITION);
                    max = minMaxPositionMap.get(MAX_SECONDS_POSITION);
                    if (!checkFound(min, max, caretPosition)) {
                        // If no range contains the caret, the selection and editing field are left
                        // as they are.
                        editingField = -1;
                    }
                }
            }
            if (editingField == -1) {
                return;
            }
            final TimerSpinnerFieldModel model = (TimerSpinnerFieldModel) spinnerField
                    .getModel();
            final int minSelectionPos = ((Short) min).intValue();
            final int maxSelectionPos = ((Short) max).intValue();
            // Work is done only when the caret crosses into another field. Moves inside the same
            // field keep the current selection.
            if (model.getEditingField() != editingField) {
                model.setEditingField(editingField);
                // The selection is changed after the current caret event has been delivered. The
                // caret listener is detached meanwhile so that setting the selection does not
                // re-enter caretUpdate. The typed text is pushed into the model before the
                // selection moves.
                Debug.swingInvokeLater(new Runnable() {
                    public void run() {
                        removeCaretListener(caretListener);
                        try {
                            model.setValue(getText());
                            commitEdit();
                            repaint();
                            setSelectionStart(minSelectionPos);
                            setSelectionEnd(maxSelectionPos);
                            addCaretListener(caretListener);
                        } catch (Exception ex) {
                        }
                    }
                });
            }
        }

        public void stateChanged(ChangeEvent e) {
            // setText below replaces the document and moves the caret, so the position is taken
            // now and restored afterwards.
            final int currentCaretPosition = getCaretPosition();
            Debug.swingInvokeLater(new Runnable() {
                public void run() {
                    // The caret listener is detached while the text and selection are rewritten,
                    // so these caret moves do not change the model's editing field.
                    removeCaretListener(caretListener);
                    TimerSpinnerFieldModel model = (TimerSpinnerFieldModel) spinnerField
                            .getModel();
                    setText(model.getValue().toString());
                    setCaretPosition(currentCaretPosition);
                    repaint();
                    HashMap minMaxPositionMap = (HashMap) FORMAT_PARTS_MAP.get(new Short(
                            timerFormatPattern));
                    short min = 0, max = 0;
                    switch (model.getEditingField()) {
                        case HOURS:
                            min = ((Short) minMaxPositionMap
                                    .get(MIN_HOURS_POSITION)).shortValue();
                            max = ((Short) minMaxPositionMap
                                    .get(MAX_HOURS_POSITION)).shortValue();
                            break;
                        case MINUTES:
                            min = ((Short) minMaxPositionMap
                                    .get(MIN_MINUTES_POSITION)).shortValue();
                            max = ((Short) minMaxPositionMap
                                    .get(MAX_MINUTES_POSITION)).shortValue();
                            break;
                        case SECONDS:
                            min = ((Short) minMaxPositionMap
                                    .get(MIN_SECONDS_POSITION)).shortValue();
                            max = ((Short) minMaxPositionMap
                                    .get(MAX_SECONDS_POSITION)).shortValue();
                            break;
                    }
                    // The field the model is editing is reselected after every value change, so
                    // repeated arrow clicks keep acting on the same highlighted field.
                    setSelectionStart(min);
                    setSelectionEnd(max);
                    addCaretListener(caretListener);
                }
            });
        }
    }

    /**
     * Provides a model for a timer value made of hours, minutes and seconds.
     * The specific format of the time is controlled by format flags.
     */
    static class TimerSpinnerFieldModel extends AbstractSpinnerModel {
        private short format;
        private int hours, minutes, seconds;
        private short editingField;

        private final TimerSpinnerField spinnerField;

        /**
         * Checks whether the field in the clock time is one that is supported.
         *
         * @param calendarField
         *            The id of the field (HOURS, MINUTES or SECONDS).
         * @return Whether the field is a time field.
         */
        private boolean timeFieldOK(short calendarField) {
            switch (calendarField) {
                case HOURS:
                case MINUTES:
                case SECONDS:
                    return true;
                default:
                    return false;
            }
        }

        /**
         * Creates a new instance.
         *
         * @param format
         *            HH_MM_SS_FORMAT, HH_MM_FORMAT or MM_SS_FORMAT.
         * @param startHours
         *            The starting hours.
         * @param startMinutes
         *            The starting minutes.
         * @param startSeconds
         *            The starting seconds.
         */
        public TimerSpinnerFieldModel(TimerSpinnerField spinnerField, short format,
                int startHours, int startMinutes, int startSeconds) {
            super();
            this.spinnerField = spinnerField;
            this.format = HH_MM_SS_FORMAT;
            hours = minutes = seconds = 0;
            editingField = HOURS;
            if (format != HH_MM_SS_FORMAT && format != HH_MM_FORMAT
                    && format != MM_SS_FORMAT) {
                throw new IllegalArgumentException(
                        "invalid format");
            }
            this.format = format;
            // Starting values are stored as given, without the normalization that setTime applies.
            hours = startHours;
            minutes = startMinutes;
            seconds = startSeconds;
            // MM_SS_FORMAT starts on minutes because it has no hours field.
            editingField = ((Short) INITIAL_EDITING_FIELD_FORMAT
                    .get(new Short(format))).shortValue();
        }

        public TimerSpinnerFieldModel(TimerSpinnerField spinnerField) {
            this(spinnerField, HH_MM_SS_FORMAT, 0, 0, 0);
        }

        /**
         * Round-trips through formatValue and parseValue so that out-of-range arguments are
         * normalized. For example, (0, 0, 90) becomes 00:01:30 in HH_MM_SS_FORMAT. Unlike
         * setValue, it fires a change event even when nothing changed.
         */
        public void setTime(int hours, int minutes, int seconds) {
            parseValue(formatValue(hours, minutes, seconds));
            fireStateChanged();
        }

        public short getEditingField() {
            return editingField;
        }

        public void setEditingField(short editingField) {
            if (!timeFieldOK(editingField)) {
                throw new IllegalArgumentException(
                        "invalid editingField");
            }
            // Changing the editing field fires no event. The new field only takes effect on the
            // next spin.
            if (editingField != this.editingField) {
                this.editingField = editingField;
            }
        }

        public String getMaximum() {
            return (String) MAX_STRING_VALUES.get(new Short(format));
        }

        public String getMinimum() {
            return (String) MIN_STRING_VALUES.get(new Short(format));
        }

        public long getTotalSeconds() {
            return TimerSpinnerField.getTotalSecondsFor(format, hours, minutes,
                    seconds);
        }

        /**
         * Pads only and never truncates, so "-1" and "100" pass through unchanged and the parser
         * can see the overflow.
         */
        private String prependZero(String orig, int characters) {
            while (orig.length() < characters) {
                orig = "0" + orig;
            }
            return orig;
        }

        /**
         * Fields the format does not show are left out of the string.
         */
        private String formatValue(int hr, int min, int sec) {
            switch (format) {
                case HH_MM_SS_FORMAT:
                    return prependZero("" + hr, 2) + ":"
                            + prependZero("" + min, 2) + ":"
                            + prependZero("" + sec, 2);
                case HH_MM_FORMAT:
                    return prependZero("" + hr, 2) + ":"
                            + prependZero("" + min, 2);
                case MM_SS_FORMAT:
                    return prependZero("" + min, 2) + ":"
                            + prependZero("" + sec, 2);
                default:
                    return "00:00:00";
            }
        }

        public Object getNextValue() {
            return getPreviousOrNext(true);
        }

        public Object getPreviousValue() {
            return getPreviousOrNext(false);
        }

        /**
         * This method returns the previous or next time string, depending on
         * the field currently being edited.
         */
        private String getPreviousOrNext(boolean getNext) {
            // The result may be out of range, such as "00:00:60" or "00:00:-1". It is normalized
            // when it comes back through setValue, giving 00:01:00 or 99:59:59.
            int hrs = hours, min = minutes, sec = seconds, addValue = getNext
                    ? 1
                    : -1;
            switch (editingField) {
                case HOURS:
                    hrs += addValue;
                    break;
                case MINUTES:
                    min += addValue;
                    break;
                case SECONDS:
                    sec += addValue;
                    break;
            }
            return formatValue(hrs, min, sec);
        }

        /**
         * Gets the value of the underlying model (which formats the time the
         * same way that setValue parses it).
         *
         * @return The time as a string in the model's format.
         */
        public Object getValue() {
            return formatValue(hours, minutes, seconds);
        }

        /**
         * Sets the value of the clock from a string in the model's format.
         *
         * @param value
         *            The new clock value which MUST be a string.
         * @exception IllegalArgumentException
         *                Thrown if the value is null or not a string.
         */
        public void setValue(Object value) {
            // Only strings are accepted; null or any other type throws IllegalArgumentException.
            if (value == null || !(value instanceof String)) {
                throw new IllegalArgumentException(
                        "invalid clock value: " + value);
            }
            if (parseValue((String) value)) {
                fireStateChanged();
            }
        }

        /**
         * This method does the actual work of parsing the value into hours,
         * minutes, and seconds and saving them for later retrieval.
         *
         * @param value
         *            The new clock value as a string in the model's format.
         * @return Whether a change to the model was actually made.
         */
        private boolean parseValue(String value) {
            int[] parts = parseValueForInput(value, format);
            if (parts.length < 3) {
                return false;
            }
            int hrs = parts[0], min = parts[1], sec = parts[2];
            // Returns false when the parsed time equals the current one, so setValue fires no
            // event for an unchanged value.
            if (hrs != hours || min != minutes || sec != seconds) {
                hours = hrs;
                minutes = min;
                seconds = sec;
                return true;
            }
            return false;
        }

    }

}
