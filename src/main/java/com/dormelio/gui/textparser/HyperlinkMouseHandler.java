package com.dormelio.gui.textparser;

import com.dormelio.gui.ModalDialog;
import com.dormelio.util.BrowserUtil;
import com.dormelio.util.I18n;
import com.dormelio.util.VClassURI;
import com.dormelio.util.WorkerThread;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.StyledDocument;

/**
 * This class handles clicking the mouse on a hyperlink. It listens for mouse
 * events to determine if the user has clicked on a hyperlink, and then it
 * launches an external browser to view the hyperlink.
 */
public class HyperlinkMouseHandler implements MouseListener, MouseMotionListener,
        HyperlinkListener
{
    /** Used for the Background thread that must be spawned. */
    static class OpenBrowserThread extends WorkerThread
    {
        private String uri;
        private JComponent linkSourceComponent;
        private final HyperlinkMouseHandler handler;

        /**
         * linkSourceComponent may be null when the event source was not a JComponent. It is used
         * only as the parent of the error dialog.
         */
        public OpenBrowserThread(HyperlinkMouseHandler handler, String uri, JComponent linkSourceComponent)
        {
            super("Hyperlink Mousehandler PushThread");
            this.handler = handler;
            this.uri = uri;
            this.linkSourceComponent = linkSourceComponent;
        }

        @Override
        public void run()
        {
            try
            {
                // This runs inside run(), and the handlers start this thread with start(), so the
                // browser launch happens away from the thread that delivered the event.
                BrowserUtil.gotoURL(uri);
            }
            catch (Exception ex)
            {
                // Any exception from gotoURL becomes an error dialog naming the URI and the
                // exception message. The dialog is shown from this worker thread.
                ModalDialog.showMessageDialog(linkSourceComponent, handler.i18n.
                        getString("HyperlinkMouseHandler.CantLaunchBrowserMsg",
                                uri,
                                ex.getMessage()),
                        handler.i18n.getString("HyperlinkMouseHandler.CantLaunchBrowserTitle"),
                        JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * This is an instance initializer, so each handler gets its own I18n. The Class object is
     * looked up once and cached in the static handlerClass.
     */
    private I18n i18n = new I18n(handlerClass == null
                                 ? (handlerClass =
                                        classForName("com.dormelio.gui.textparser.HyperlinkMouseHandler"))
                                 : handlerClass);


    public HyperlinkMouseHandler()
    {
    }

    /**
     * This is part of the implementation of the javax.swing.event.HyperlinkListener
     * interface. When a hyperlink is activated, its URL is opened in an external
     * browser.
     *
     * @param   e  The HyperlinkEvent.
     */
    @Override
    public void hyperlinkUpdate(HyperlinkEvent e)
    {
        // Only ACTIVATED events open a browser. ENTERED and EXITED events are ignored.
        if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
        {
            URL url = e.getURL();
            Object source = e.getSource();
            // A link whose text could not form a URL reports a null URL, and such activations are
            // dropped silently.
            if (null != url)
            {
                JComponent sourceComp = null;
                if (source instanceof JComponent)
                {
                    sourceComp = (JComponent) source;
                }
                // Unlike mouseReleased, this path performs no host check before launching.
                new OpenBrowserThread(this, url.toString(), sourceComp).start();
            }
        }
    }

    /**
     * This is part of the implementation of the javax.swing.event.MouseMotionListener
     * interface. This handles setting the cursor to the hyperlinking hand when the user
     * moves the mouse over a hyperlink.
     *
     * @param   e  The MouseEvent.
     */
    @Override
    public void mouseMoved(MouseEvent e)
    {
        JTextComponent sourceComponent = null;

        // Precondition: register this listener only on JTextComponents. Otherwise sourceComponent
        // stays null and is dereferenced below.
        if (e.getSource() instanceof JTextComponent)
        {
            sourceComponent = (JTextComponent) e.getSource();
        }

        if (isLink(sourceComponent, e.getPoint()))
        {
            // A new hand Cursor is created on every mouse move over a link.
            sourceComponent.setCursor(new Cursor(Cursor.HAND_CURSOR));
        }
        else
        {
            sourceComponent.setCursor(Cursor.getDefaultCursor());
        }
    }

    /**
     * This is part of the implementation of the javax.swing.event.MouseListener
     * interface. It does nothing in this class.
     *
     * @param   e  The MouseEvent.
     */
    @Override
    public void mouseClicked(MouseEvent e)
    {
    }

    /**
     * This is part of the implementation of the javax.swing.event.MouseMotionListener
     * interface. It does nothing in this class.
     *
     * @param   e  The MouseEvent.
     */
    @Override
    public void mouseDragged(MouseEvent e)
    {
    }

    /**
     * This is part of the implementation of the javax.swing.event.MouseListener
     * interface. It does nothing in this class.
     *
     * @param   e  The MouseEvent.
     */
    @Override
    public void mouseEntered(MouseEvent e)
    {
    }

    /**
     * This is part of the implementation of the javax.swing.event.MouseListener
     * interface. It does nothing in this class.
     *
     * @param   e  The MouseEvent.
     */
    @Override
    public void mouseExited(MouseEvent e)
    {
    }

    /**
     * This is part of the implementation of the javax.swing.event.MouseListener
     * interface. It does nothing in this class.
     *
     * @param   e  The MouseEvent.
     */
    @Override
    public void mousePressed(MouseEvent e)
    {
    }

    /**
     * This is part of the implementation of the javax.swing.event.MouseListener
     * interface. If the button clicked was the left button, then this class
     * opens the hyperlink that is at the point clicked. If the point clicked is
     * not on a hyperlink, this method does nothing. If the hyperlink's host is
     * not valid, an error message is shown instead.
     *
     * @param   e  The MouseEvent.
     */
    @Override
    public void mouseReleased(MouseEvent e)
    {
        JTextComponent sourceComponent = null;

        if (e.getSource() instanceof JTextComponent)
        {
            sourceComponent = (JTextComponent) e.getSource();
        }


        // A link opens on a left-button release. mouseClicked is left empty, so a press followed
        // by a drag and release still counts.
        if (SwingUtilities.isLeftMouseButton(e))
        {
            // This is null for positions off a link, for documents that are not
            // TextParserStyledDocument, for empty links, and when the lookup throws.
            String url = selectUrl(sourceComponent, e.getPoint());
            if (null != url)
            {
                VClassURI validURI = null;

                try
                {
                    // A malformed URL leaves validURI null, which takes the invalid-host branch
                    // below.
                    validURI = new VClassURI(url);
                }
                catch (MalformedURLException ex)
                {
                    // no big deal
                }

                if (validURI != null && validURI.isHostValid())
                {
                    new OpenBrowserThread(this, url, sourceComponent).start();
                }
                else
                {
                    // The dialog parent is the event component, which may differ from
                    // sourceComponent when the source is not a JTextComponent.
                    ModalDialog.showMessageDialog(e.getComponent(),
                            i18n.getString("HyperlinkMouseHandler.invalidHost"),
                            i18n.getString("HyperlinkMouseHandler.invalidHostTitle"),
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }

    /**
     * If the point in the text component is on a Hyperlink, the Hyperlink is returned.
     *
     * @param   component  In which the URL was clicked.
     * @param   selectionPoint  The point in the component that was selected.
     * @return  The Hyperlink stored at the selected point, or null if there is none.
     */
    private String selectUrl(JTextComponent component, Point selectionPoint)
    {
        // Only TextParserStyledDocument can map an offset to a link. Any other document yields no
        // link.
        if (!(component.getDocument() instanceof TextParserStyledDocument))
        {
            return null;
        }

        // A negative model position means the point maps to no text, and url stays null.
        int modelLocation = component.viewToModel(selectionPoint);
        String url = null;

        if (modelLocation >= 0)
        {
            TextParserStyledDocument doc = (TextParserStyledDocument) component.getDocument();

            try
            {
                url = doc.getHyperlinkAtOffset(modelLocation);

                // An empty link string is treated the same as no link.
                if (url == null || url.length() <= 0)
                {
                    return null;
                }
            }
            catch (Exception ex)
            {
                return null;
            }
        }

        return url;
    }

    /**
     * This method is used to determine if a point in a component is a Hyperlink.
     *
     * @param   component  The JTextComponent to examine.
     * @param   containsPoint  A point in the JTextComponent.
     * @return  True if the point is a Hyperlink.
     */
    private boolean isLink(JTextComponent component, Point containsPoint)
    {
        int modelLocation = component.viewToModel(containsPoint);

        if (modelLocation >= 0)
        {
            // Precondition: the document must be a StyledDocument, or this cast throws.
            StyledDocument doc = (StyledDocument) component.getDocument();
            Element element = doc.getCharacterElement(modelLocation);
            AttributeSet attr = element.getAttributes();

            // This attribute key must match the one written by the parsed-text attribute sets. Its
            // value must be an Integer, or the cast throws.
            if (attr != null && attr.getAttribute("ParsedTextAttributeSet_TextType") != null)
            {
                // text type 1 marks hyperlink text
                return (((Integer) attr.getAttribute("ParsedTextAttributeSet_TextType")).intValue()
                        == 1);
            }
        }

        return false;
    }

    /**
     * A wrapper around the Class method
     * <code>forName</code> that discards the {@link
     * java.lang.ClassNotFoundException} needing to be thrown.
     *
     * @param      className   the fully qualified name of the desired class
     * @return     the <code>Class</code> object for the class with the
     *             specified name
     * @throws  NoClassDefFoundError  on failure to load class
     */
    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /** com.dormelio.gui.textparser.HyperlinkMouseHandler */
    static Class handlerClass;
}
