package com.dormelio.gui;

import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.StringUtils;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * Provides static methods which may be useful in a variety of GUI applications.
 */
public class GuiUtils
{
	/**
	* Returns a list of names for fonts which are generally available across all
	* platforms. If the "com.dormelio.vclass.whiteboard.fontlist" system property
	* holds a comma separated list of font names, the installed fonts from that list
	* are returned. Otherwise all installed font names are returned if the
	* "com.dormelio.vclass.whiteboard.allfonts" system property is set, and the
	* Java font names if it is not.
	* @return A list of font names which are safe for use across all platforms.
	*/
	public static String[] getFontNames()
	{
		// Tokens are not trimmed, so a list written as "A, B" looks up " B" with its leading
		// space. An empty list, or one where no font is installed, falls through to the allfonts
		// check below.
		String fontList = System.getProperty("com.dormelio.vclass.whiteboard.fontlist");
		if (fontList != null) {
			StringTokenizer parser = new StringTokenizer(fontList, ",");
			ArrayList nameList = new ArrayList(parser.countTokens());
			while (parser.hasMoreTokens()) {
				String name = parser.nextToken();
				if (Platform.hasFont(name))
					nameList.add(name);
			}
			if (nameList.size() > 0) {
				String result[] = new String[nameList.size()];
				result = (String[])nameList.toArray(result);
				return(result);
			}
		}

		if (System.getProperty("com.dormelio.vclass.whiteboard.allfonts") != null)
			return(Platform.getAllFontNames());
		else
			return(Platform.getJavaFontNames());
	}

	/**
	* Adjusts the size of a font so that the given text fits within the given
	* area, using font sizes between 4 and 200.
	*
	* @param text The text string the font will be used for.
	* @param font The initial font which might need to be resized.
	* @param size The size of the area in which the text will appear.
	* @param component The component providing the metrics with which to do our work.
	* 
	* @return The adjusted font, which may be the same as or somewhat larger or smaller
	* than the font provided to the method.
	*/
	public static Font getAdjustedFont(String text, Font font, Dimension size,	Component component)
	{
		return(getAdjustedFont(text, font, 4, 200, size, component));
	}

	/**
	* Adjusts the size of a font so that the given text fits within the given
	* area, using font sizes between the given bounds.
	*
	* @param text The text string the font will be used for.
	* @param font The initial font which might need to be resized.
	* @param minSize The minimum allowable font size.
	* @param maxSize The maximum allowable font size.
	* @param size The size of the area in which the text will appear.
	* @param component The component providing the metrics with which to do our work.
	* 
	* @return The adjusted font, which may be the same as or somewhat larger or smaller
	* than the font provided to the method.
	*/
	public static Font getAdjustedFont(String text, Font font, int minSize,
		int maxSize, Dimension size, Component component)
	{
		// The font is first clamped into [minSize, maxSize]. If minSize exceeds maxSize, the upper
		// clamp runs last and maxSize wins. Null or empty text returns just the clamped font.
		Font f = font;

		if (f.getSize() < minSize)	// Establish lower bounds
			f = new Font(f.getName(), f.getStyle(), minSize);
                
		if (f.getSize() > maxSize) // Establish upper bounds
			f = new Font(f.getName(), f.getStyle(), maxSize);

		// If a valid string was provided then find the best acceptable
		//  font size.
		//
		if ((text != null) && (text.length() != 0)) {

			FontMetrics fm = component.getFontMetrics(f);
			int w = fm.stringWidth(text);
			// Height is ascent plus descent; leading is not counted.
			int h = fm.getAscent() + fm.getDescent();		
			boolean tooWide = w > size.width;
			boolean tooTall = h > size.height;

			// The current size is either larger than we want, smaller
			//  or exactly right.
			//
			if (tooWide || tooTall)

				// Shrink the font until it is smaller than the available area
				//  or it reaches the minimum allowable font size.
				//
				while (f.getSize() > minSize && (tooWide || tooTall)) {
					// Each smaller size is accepted unconditionally. The result is therefore the
					// first size that fits, or minSize even if that still does not fit. Example:
					// 20pt is too wide and 17pt fits, so 17pt is returned.
					Font tempf = new Font(f.getName(), f.getStyle(), f.getSize() - 1);
					fm = component.getFontMetrics(tempf);
					w = fm.stringWidth(text);
					h = fm.getAscent() + fm.getDescent();
					tooWide = w > size.width;
					tooTall = h > size.height;
					f = tempf;
				}
			else

				// Keep trying bigger fonts until the string grows too large
				//  for the area or it reaches the maximum allowable size.
				//
				while (f.getSize() < maxSize && !tooWide && !tooTall) {
					// f moves up only when the next size still fits, and the loop stops at the
					// first misfit, so f ends as the largest fitting size up to maxSize. Example:
					// starting at 12pt, if 15pt fits and 16pt is too wide, 15pt is returned.
					Font tempf = new Font(f.getName(), f.getStyle(), f.getSize() + 1);
					fm = component.getFontMetrics(tempf);
					w = fm.stringWidth(text);
					h = fm.getAscent() + fm.getDescent();
					tooWide = w > size.width;
					tooTall = h > size.height;
					if (!tooWide && !tooTall)	// Save this as a potential final size
						f = tempf;
				}
		 }
		 return (f);
	}

	/**
	* Name of the client property which holds the {@link javax.swing.event.DocumentListener
	* document listener} installed on a text component by {@link #keepTextSizedToFit
	* keepTextSizedToFit()} and related methods.
	*/
	public static final String TEXT_FIT_INSTALLED_DOC_PROP =
		"com.dormelio.gui.keepTextSizedToFit.documentListener";

	/**
	* Name of the client property which holds the {@link java.awt.event.ComponentListener
	* component listener} installed on a text component by {@link #keepTextSizedToFit
	* keepTextSizedToFit()} and related methods.
	*/
	public static final String TEXT_FIT_INSTALLED_COMP_PROP =
		"com.dormelio.gui.keepTextSizedToFit.componentListener";

	/**
	* Attaches listeners to a {@link javax.swing.text.JTextComponent text component} (or any component derived from
	* that class), such that the {@link java.awt.Font font} installed in the text component
	* is adjusted so that the longest line of text fits within the
	* component's bounds. Adjustment of the font occurs when ever the component document
	* changes or whenever the component is resized. 
	* <PRE>
	* <B>NOTE:</B> This works well for single-line text components and mildly well
	*       for multi-line components.
	* </PRE>
	*/
	public static void keepTextSizedToFit(final JTextComponent text, int min, int max)
	{
		// Removing earlier listeners first keeps repeated calls from stacking duplicate listeners
		// on the same component.
		clearTextSizedToFit(text);	// Cleanup anything that might be there already

		// Define a Runnable that will adjust the text component's font to fit the
		//  longest line of text in the existing document.
		//
		final Runnable sizeToFit = new Runnable() {
			private JTextComponent textComponent = text;	// Text component
			private int minTextSize = min;
			private int maxTextSize = max;

			// Sizing uses the component's current size. At 0x0, before layout gives it bounds, any
			// non-empty text is too wide and the font drops to the minimum.
			public void run() {
				String str = findMaxLine(textComponent.getText());
				Dimension size = textComponent.getSize();
				Font f = textComponent.getFont();

				f = getAdjustedFont(str, f, minTextSize, maxTextSize, size, 
					textComponent);
				textComponent.setFont(f);
				textComponent.repaint();
			}

			// Longest means most characters, not widest on screen, and a tie keeps the first line.
			// Blank lines are skipped because consecutive separators form no token. An empty body
			// yields "", which leaves the font only clamped.
			private String findMaxLine(String body) {
				String result = "";
				StringTokenizer parser = new StringTokenizer(body, "\n\r");
				while (parser.hasMoreTokens()) {
					String str = parser.nextToken();
					if (str.length() > result.length())
						result = str;
				}
				return(result);
			}
		};

		// Create a document listener to listen for events that occur when the
		//  component's document changes.
		//
		DocumentListener docListener = new DocumentListener() {
			public void changedUpdate(DocumentEvent ev) {
				// All three document events and the resize event route the same Runnable through
				// Debug.swingInvokeOnEventThread.
				Debug.swingInvokeOnEventThread(sizeToFit);
			}
			public void insertUpdate(DocumentEvent ev) {
				Debug.swingInvokeOnEventThread(sizeToFit);
			}
			public void removeUpdate(DocumentEvent ev) {
				Debug.swingInvokeOnEventThread(sizeToFit);
			}
		};

		// Create a component listener to listen for events that occur when the
		//  component's size changes.
		//
		ComponentListener compListener = new ComponentAdapter() {
			public void componentResized(final ComponentEvent ev) {
				Debug.swingInvokeOnEventThread(sizeToFit);
			}
		};

		// The listeners are kept as client properties so clearTextSizedToFit can find and remove
		// exactly these instances.
		text.putClientProperty(TEXT_FIT_INSTALLED_DOC_PROP, docListener);
		text.putClientProperty(TEXT_FIT_INSTALLED_COMP_PROP, compListener);

		text.getDocument().addDocumentListener(docListener);
		text.addComponentListener(compListener);

		// One initial pass sizes the font for the text already present, before any edit or resize
		// happens.
		Debug.swingInvokeOnEventThread(sizeToFit);			
	}	

	/**
	* Removes the {@link javax.swing.event.DocumentListener DocumentListener} and
	* {@link java.awt.event.ComponentListener ComponentListener} installed by
	* {@link #keepTextSizedToFit keepTextSizedToFit()} and related methods. 
	*/
	public static void clearTextSizedToFit(JTextComponent text)
	{
		// Removal goes through whatever document is installed now. With nothing installed, only
		// the two null puts below take effect.
		DocumentListener dl = (DocumentListener)
			text.getClientProperty(TEXT_FIT_INSTALLED_DOC_PROP);
		if (dl != null)
			text.getDocument().removeDocumentListener(dl);

		ComponentListener cl = (ComponentListener)
			text.getClientProperty(TEXT_FIT_INSTALLED_COMP_PROP);
		if (cl != null)
			text.removeComponentListener(cl);

		text.putClientProperty(TEXT_FIT_INSTALLED_DOC_PROP, null);
		text.putClientProperty(TEXT_FIT_INSTALLED_COMP_PROP, null);
	}

	/**
	* Gets a string describing the component for debug purposes.
	* 
	* @param	c	the component to describe
	* @return	the info string from the component. It should be one
	* 	of the following, in order of preference:
	* 	<br>1. text from mutable components (such as text fields) or
	* 	the labels of various labeling-components
	* 	<br>2. The name value
	* 	<br>3. A string composed of the component's size and location
	* 	(for example, 100x200@150,75)
	* 
	*/
	public static String getComponentInfo(Component c)
	{
		// c must be non-null, because getName and getBounds are called on it directly.
		String result = getMutableInfo(c);
		if (result == null || result.length() == 0)
			result = c.getName();
		if (result == null || result.length() == 0) {
			Rectangle b = c.getBounds();
			if (b != null) result = b.width + "x" + b.height + "@" +
				b.x + "," + b.y;
		}
		return result;
	}

	/**
	* Gets a string describing the component for debug purposes. This
	* string is expected to change if the contents of the component
	* change.
	* 
	* @param	c	the component to describe
	* @return	the info string from the component, or null. If the component
	* 	has no mutable info, the result of
	* 	{@link #getImmutableInfo(Component component)} is returned.
	* 
	*/
	public static String getMutableInfo(Component c)
	{
		String result = null;

		// Any Throwable from a component getter is swallowed so a debug description never throws
		// from here.
		try {		// Ignore errors on this
			// Password fields match first and contribute no text. They fall through to
			// getImmutableInfo, which can then return their tool tip.
			if (c instanceof JPasswordField) {}	// Never expose password text
			
			else if (c instanceof JTextComponent) {
				result = ((JTextComponent)c).getText();
			}
			
			else if (c instanceof JSpinner) {
				Object msg = ((JSpinner)c).getValue();
				if (msg != null) result = msg.toString();
			}
			
			else if (c instanceof JTabbedPane) {
				JTabbedPane tabs = (JTabbedPane)c;
				int nTabs = tabs.getTabCount();
				// getSelectedIndex is -1 when nothing is selected. That, or any out-of-range
				// index, falls back to the first tab's title, and a pane with no tabs leaves null.
				int cur = tabs.getSelectedIndex();
				if (cur >= 0 && cur < nTabs)
					result = tabs.getTitleAt(cur);
				else if (nTabs > 0)
					result = tabs.getTitleAt(0);
			}
		} catch (Throwable ignored) {}

		// Empty text counts as no text, so an empty text field is described by its immutable info
		// instead.
		if (result == null || result.length() == 0)
			result = getImmutableInfo(c);

		return result;
	}

	/**
	* Gets a string describing the component for debug purposes. This
	* string is expected to remain unchanged if the contents of the component
	* change.
	* 
	* @param	c	the component to describe
	* @return	the info string from the component, or null. If no other
	* 	info is available, the component's tool tip text is returned.
	* 
	*/
	public static String getImmutableInfo(Component c)
	{
		String result = null;

		try {		// Ignore errors on this
			if (c instanceof AbstractButton) {
				AbstractButton btn = (AbstractButton)c;
				result = btn.getText();
				if (result == null || result.length() == 0) {
					// With no text, the icon's toString stands in.
					Icon icon = btn.getIcon();
					if (icon != null) result = icon.toString();
				}
			} 
			
			else if (c instanceof JLabel) {
				JLabel lbl = (JLabel)c;
				result = lbl.getText();
				if (result == null || result.length() == 0) {
					Icon icon = lbl.getIcon();
					if (icon != null) result = icon.toString();
				}
			}
			
			else if (c instanceof MultilineLabel) {
				MultilineLabel lbl = (MultilineLabel)c;
				result = lbl.getText();
			}
			
			else if (c instanceof Dialog)
				result = ((Dialog)c).getTitle();
			
			else if (c instanceof Frame)
				result = ((Frame)c).getTitle();
			
			else if (c instanceof JInternalFrame)
				result = ((JInternalFrame)c).getTitle();
            
			else if (c instanceof JOptionPane) {
				Object msg = ((JOptionPane)c).getMessage();
				if (msg != null) {
					result = msg.toString();
				}
			}
			
			else if (c instanceof JPopupMenu)
				result = ((JPopupMenu)c).getLabel();
			
			else if (c instanceof JTable) {
				JTable tbl = (JTable)c;
				boolean hasHeaders = false;
				StringBuffer headers = new StringBuffer();
				
				// Columns are joined with ':', e.g. "Name:Size". An unnamed column is labelled
				// from its column class name.
				for (int ix = 0; ix < tbl.getColumnCount(); ix++) {
					String colName = tbl.getColumnName(ix);
					if (colName == null || "".equals(colName))
						colName = StringUtils.afterLast(
							tbl.getColumnClass(ix).getName(), ".");
					
					// The header string is used only if at least one column label is non-empty. A
					// table with no columns yields null here.
					hasHeaders |= colName.length() > 0;
					if (ix > 0)
						headers.append(":");
					
					headers.append(colName);
				}
				
				if (hasHeaders)
					result = headers.toString();
			}
        
		} catch (Throwable t) {
			// Any failure discards the partial result, and the tool tip below is used instead.
			result = null;
		}

		if ((result == null || result.length() == 0)
			&& (c instanceof JComponent)) {
			// The tool tip may itself be null, so callers can still receive null.
			String tip = ((JComponent)c).getToolTipText();
			result = tip;
		}

		return result;
	}

	/**
	* Prints tree of components rooted at a component to the console, including
	* their size and location, and debug tag or their visible text (for
	* text-related GUI components).
	* <p>
	* @param c	the component to dump
	* 
	*/
	public static void dumpComponentHierarchy(Component c)
	{
		dumpComponentHierarchy(c, "");
	}

	/**
	* Prints tree of components rooted at a component to the console, including
	* their size and location, and debug tag or their visible text (for
	* text-related GUI components).
	* <p>
	* @param c	the component to dump
	* @param indent	the indent text
	* 
	*/
	public static void dumpComponentHierarchy(Component c, String indent)
	{
		if (c == null) return;
		// The line format is class#hashCode: [!vis ]info x,y WxH, e.g. "javax.swing.JButton#1234:
		// OK 10,5 80x25". Missing info prints as "null".
		System.err.println(indent + c.getClass().getName() + "#" + 
			c.hashCode() + ": " +
			(c.isVisible() ? "" : "!vis ") +
			getMutableInfo(c) + " " + c.getX() + "," + c.getY() + " " +
			c.getWidth() + "x" + c.getHeight());

		if (c instanceof Container) {
			Component child[] = ((Container)c).getComponents();
			// Each nesting level adds two spaces, and recursion depth equals tree depth.
			indent += "  ";
			for (int ix = 0; ix < child.length; ix++)
				dumpComponentHierarchy(child[ix], indent);
		}
	}

	/**
	* Prints zero or more levels of model-to-root ancestry of component to
	* the console, including debug tag or their visible text (for
	* text-related GUI components).
	* <p>
	* @param c	one of the ancestor components to dump, typically
	* the model component for the containing hierarchy
	*/
	public static void dumpAncestry(Component c)
	{
		dumpAncestry(c, "");
	}

	/**
	* Prints zero or more levels of model-to-root ancestry of component to
	* the console, including debug tag or their visible text (for
	* text-related GUI components).
	* <p>
	* @param c	one of the ancestor components to dump
	* @param indent	the indent text
	*/
	public static void dumpAncestry(Component c, String indent)
	{
		if (c == null) return;
		// The parent is printed before c and gets two more spaces per level. The topmost ancestor
		// therefore comes first and is most deeply indented, while c comes last with the given
		// indent.
		dumpAncestry(c.getParent(), indent + "  ");
		System.err.println(indent + c.getClass().getName() + "#" + 
			c.hashCode() + ": " + getMutableInfo(c));
	}
}
