package com.dormelio.util;

import java.util.EventObject;

/**
 * Error event for a URL-based data fetch (fill) operation
 */
public class URLFillErrorEvent extends EventObject
{
	/** Possible error types */
	public static final int READ_ERROR = 1;
	public static final int WRITE_ERROR = 2;
	public static final int PARSE_ERROR = 3;
	/**
	 * Other codes are reported by getTypeName as "Unknown Error Type n".
	 */
	public static final int OTHER_ERROR = 999;

	public static String getTypeName(int type)
	{
		switch (type)
		{
		case READ_ERROR:
			return "Read Error";
		case WRITE_ERROR:
			return "Write Error";
		case PARSE_ERROR:
			return "Parse Error";
		case OTHER_ERROR:
			return "Other Error";
		default:
			return "Unknown Error Type " + type;
		}
	}

	/** Possible handling of fill error (user selectable) */
	public static final int DISPOSITION_NONE = 0x0;
	public static final int DISPOSITION_CANCEL = 0x1;
	public static final int DISPOSITION_CONTINUE = 0x2;
	public static final int DISPOSITION_RETRY = 0x4;
	public static final int DISPOSITION_RESTART = 0x8;
	/**
	 * Covers the four single-bit dispositions. Bits outside it are shown in hex by
	 * getDispositionName.
	 */
	private static final int DISPOSITION_ALL = 0xF;

	/**
	 * Format a bitwise disposition for the user
	 */
	public static String getDispositionName(int disp)
	{
		// Names always appear in the order Cancel, Continue, Retry, Restart. For example, 0x5
		// gives "Cancel|Retry" and 0x12 gives "Continue|0x10".
		if (disp == DISPOSITION_NONE)
		{
			return "None";
		}

		StringBuffer result = new StringBuffer();

		if ((disp & DISPOSITION_CANCEL) != 0)
		{
			if (result.length() > 0)
			{
				result.append("|");
			}
			result.append("Cancel");
		}
		if ((disp & DISPOSITION_CONTINUE) != 0)
		{
			if (result.length() > 0)
			{
				result.append("|");
			}
			result.append("Continue");
		}
		if ((disp & DISPOSITION_RETRY) != 0)
		{
			if (result.length() > 0)
			{
				result.append("|");
			}
			result.append("Retry");
		}
		if ((disp & DISPOSITION_RESTART) != 0)
		{
			if (result.length() > 0)
			{
				result.append("|");
			}
			result.append("Restart");
		}

		int tmp = disp & ~DISPOSITION_ALL;
		if (tmp != 0)
		{
			if (result.length() > 0)
			{
				result.append("|");
			}
			result.append("0x" + Integer.toHexString(tmp));
		}
		return result.toString();
	}

	/** Error type */
	private int type = 0;

	/** Cause of the error */
	private Throwable exception = null;

	/** Human-readable error message, defaults to exception.getMessage() */
	private String message = null;

	/** Allowed dispositions */
	private int mask = 0;

	/** Disposition of this error (selected by Listener) */
	private int disposition = DISPOSITION_NONE;

	/**
	 * Convenience constructor for an error (such as IOException) that
	 * uses the exception's message as an explanation.
	 *
	 * @param source URL that generated this event
	 * @param errType type of error (READ_ERROR or WRITE_ERROR)
	 * @param cause error that occured
	 * @param dispMask allowable disposition (OR'ed BITS)
	 */
	public URLFillErrorEvent(RandomAccessURL source, int errType,
		Throwable cause, int dispMask)
	{
		super(source);

		type = errType;
		exception = cause;
		// cause must be non-null. The message is null if cause carries none.
		message = cause.getMessage();
		mask = dispMask;
	}

	/**
	 * Convenience constructor for an error (such as IOException) that
	 * uses the supplied explanation.
	 *
	 * @param source URL that generated this event
	 * @param errType type of error (READ_ERROR, WRITE_ERROR, PARSE_ERROR or
	 * OTHER_ERROR)
	 * @param msg human-readable explanation of this error
	 * @param dispMask allowable disposition (OR'ed BITS)
	 */
	public URLFillErrorEvent(RandomAccessURL source, int errType,
		String msg, int dispMask)
	{
		super(source);

		type = errType;
		// Wrapping msg means getCause never returns null for events built this way.
		exception = new RuntimeException(msg);
		message = msg;
		mask = dispMask;
	}

	/**
	 * Convenience constructor for an error (such as IOException) that
	 * uses the supplied explanation.
	 *
	 * @param source URL that generated this event
	 * @param errType type of error (READ_ERROR, WRITE_ERROR, PARSE_ERROR or
	 * OTHER_ERROR)
	 * @param cause error that occured
	 * @param msg human-readable explanation of this error
	 * @param dispMask allowable disposition (OR'ed bits)
	 */
	public URLFillErrorEvent(RandomAccessURL source, int errType,
		Throwable cause, String msg, int dispMask)
	{
		super(source);

		type = errType;
		exception = cause;
		message = msg;
		mask = dispMask;
	}

	/**
	 * Get the URL that triggered this error
	 */
	public RandomAccessURL getSourceURL()
	{
		return (RandomAccessURL) getSource();
	}

	/**
	 * Retrieve the type of error that occured
	 */
	public int getType()
	{
		return type;
	}

	/**
	 * Retrieve the Throwable that caused this error
	 */
	public Throwable getCause()
	{
		return exception;
	}

	/**
	 * Retrieve a message describing this error.
	 */
	public String getMessage()
	{
		return message;
	}

	/**
	 * Get the bitmask for dispositions that are allowed.
	 */
	public int getDispositionMask()
	{
		return mask;
	}

	/**
	 * Remove a disposition from this error's mask.
	 * 
	 * @param disp ORed bits of the disposition(s) to remove from mask
	 */
	void removeDispositionFromMask(int disp)
	{
		// Cleared bits make later setDisposition calls for them have no effect.
		mask &= ~disp;
	}

	/**
	 * Ask if this error is one that allows the request to be canceled.
	 */
	public boolean isCancelable()
	{
		return (mask & DISPOSITION_CANCEL) != 0;
	}

	/**
	 * Ask if this error is one that allows the request to be continued
	 */
	public boolean isContinuable()
	{
		return (mask & DISPOSITION_CONTINUE) != 0;
	}

	/**
	 * Ask if this error is one that allows the request to be restarted
	 */
	public boolean isRestartable()
	{
		return (mask & DISPOSITION_RESTART) != 0;
	}

	/**
	 * Ask if this error is one that allows the request to be retried
	 */
	public boolean isRetryable()
	{
		return (mask & DISPOSITION_RETRY) != 0;
	}

	/**
	 * Get the requesters disposition for error
	 */
	public int getDisposition()
	{
		return disposition;
	}

	/**
	 * Set the requesters disposition for error
	 */
	public void setDisposition(int disp)
	{
		// Exactly one disposition bit must be given. DISPOSITION_NONE and combinations such as 0x3
		// throw.
		if (disp != DISPOSITION_CANCEL &&
			disp != DISPOSITION_CONTINUE &&
			disp != DISPOSITION_RESTART &&
			disp != DISPOSITION_RETRY)
		{
			throw new IllegalArgumentException("Invalid disposition: " +
				getDispositionName(disp));
		}
		// A disposition outside the mask leaves disposition unchanged. With a non-zero mask it is
		// logged together with a stack trace built only for the log. With a zero mask it is
		// ignored silently.
		if ((disp & mask) != disp)
		{
			if (mask != 0)
			{
				Debug.error(this, "setDisposition",
					"Setting disposition not allowed by mask: " +
						getDispositionName(disp) +
						" vs " + getDispositionName(mask) +
						"\n" + Debug.getStackTrace(
							new RuntimeException("Not thrown")));
			}
			// else this disposition not applicable
			return;
		}
		disposition = disp;
	}

	public String toString()
	{
		StringBuffer result = new StringBuffer();
		result.append(
			getClass().getName() + "#" + hashCode() +
				" " + getTypeName(type) +
				" '" + message + "'" +
				" allowed=" + getDispositionName(mask) +
				" disposition=" + getDispositionName(disposition));
		// Walks the whole cause chain. For the message-only constructor this begins with the
		// wrapping RuntimeException.
		for (Throwable t = exception; t != null; t = t.getCause())
		{
			result.append(" cause=[" + t + "]");
		}
		return result.toString();
	}
}
