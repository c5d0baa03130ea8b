package com.dormelio.groupware;

import com.dormelio.groupware.imps.PlaybackTimeAPI;
import com.dormelio.imps.Imps;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

/**
 * Singleton class which manages a modeless dialog which displays a scrolling
 * list of text lines written with {@link #logEvent(String)}.
 */
public class EventLogDialog extends JDialog
{
	/**
	 * Created lazily by the first logEvent. frame and title are read in the constructor, so
	 * setFrame must come first.
	 */
	private static EventLogDialog dialog = null;
	private static Frame frame = null;
	private static String title = "Untitled";
	private static DateFormat formatter = null;
	public static boolean showEvents = true;

	private JTextArea text;
	private PlaybackTimeAPI timeAPI = null;

	private EventLogDialog()
	{
		super(frame, "Event Log - "+title, false);
		getContentPane().setLayout(new BorderLayout());
		text = new JTextArea();
		JScrollPane scroller = new JScrollPane(text,
				ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		getContentPane().add(scroller, BorderLayout.CENTER);
		setSize(300, 300);
		// The best PlaybackTimeAPI found, or null, in which case log lines use the system clock.
		timeAPI = (PlaybackTimeAPI)Imps.findBest(
				playbackTimeAPIClass == null ?
						(playbackTimeAPIClass = classForName(
								"com.dormelio.groupware.imps.PlaybackTimeAPI")) :
						playbackTimeAPIClass);
		// Closing the window does nothing, so the dialog cannot be dismissed from its close
		// button.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e)
			{
			}
		});
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		validate();
	}

	/**
	 * Get the log text area, creating the dialog if needed.
	 */
	public static JTextArea getLog()
	{
		// Creating the dialog through logEvent also writes a first line to it.
		if (dialog == null)
			logEvent("Log Acquired\n");
		if (dialog == null) {
			dialog = new EventLogDialog();
			dialog.setVisible(true);
		}
		return dialog.text;
	}

	/**
	 * Set the frame that owns this dialog. It is important to call this
	 * method before acquiring the log or logging events in order to set
	 * up this dialog as a child of the application frame.
	 */
	public static void setFrame(Frame appFrame, String appTitle)
	{
		frame = appFrame;
		title = appTitle;
	}

	/**
	 * Local actual logging. Call it on AWT thread to avoid synchronization on
	 * JTextArea.append().
	 */
	private void loglocalEvent(final String event)
	{
		SwingUtilities.invokeLater(new Runnable() {
			public void run()
			{
				text.append(event);
			}
		});
	}

	/**
	 * Log a single line to the event log dialog. The text is prefixed
	 * with the current playback time, or the system time if no playback
	 * time is available.
	 */
	public static void logEvent(String event)
	{
		if (!showEvents)
			return;
		if (dialog == null) {
			dialog = new EventLogDialog();
			dialog.setVisible(true);
		}
		String logString;
		// Playback-time lines use ": " and system-time lines use "~ ", so the time source shows in
		// each line.
		if (dialog.timeAPI != null) {
			logString = new StringBuffer()
					.append(decodeTime(dialog.timeAPI.getPlayingTime()))
					.append(": ")
					.append(event)
					.toString();
		} else {
			logString = new StringBuffer()
					.append(decodeTime(System.currentTimeMillis()))
					.append("~ ")
					.append(event)
					.toString();
		}
		dialog.loglocalEvent(logString);
	}

	public static String decodeTime(long time)
	{
		String timeString = "";
		Date date = new Date(time);
		// Shared formatter created on first use. It shows only day of month and time of day, in
		// the default time zone.
		synchronized (EventLogDialog.class) {
			if (formatter == null) {
				formatter = new SimpleDateFormat(
						"dd HH:mm:ss.SSS", Locale.US);
			}
			timeString = formatter.format(date);
		}
		return timeString;
	}

	/**
	 * Formats a duration in milliseconds as days:hh:mm:ss.mmm
	 */
	public static String decodeLocalTime(long time)
	{
		// For example 90061001 ms gives "1:01:01:01.001": 1 day, 1 hour, 1 minute, 1 second, 1 ms.
		long ms = time%1000;
		time /= 1000;
		long sec = time%60;
		time /= 60;
		long min = time%60;
		time /= 60;
		long hr = time%24;
		time /= 24;

		return new StringBuffer()
				.append(time)
				.append(":")
				.append(str(hr, 2))
				.append(":")
				.append(str(min, 2))
				.append(":")
				.append(str(sec, 2))
				.append(".")
				.append(str(ms, 3))
				.toString();
	}

	/**
	 * Change an arbitrary number to a fixed number of digits with
	 * zero padding
	 */
	private static String str(long number, int digits)
	{
		String str = Long.toString(number).trim();

		// Numbers already at least digits long are returned unpadded.
		if (str.length() >= digits)
			return str;

		// Enough zeros to pad to at most 14 digits.
		final String zeros = "00000000000000";

		StringBuffer result = new StringBuffer(digits);
		result.append(zeros.substring(0, digits - str.length()));
		result.append(str);

		return result.toString();
	}

	static Class playbackTimeAPIClass = null;

	static Class classForName(String className)
	{
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}
}
