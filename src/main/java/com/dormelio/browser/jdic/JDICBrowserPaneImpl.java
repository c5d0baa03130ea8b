package com.dormelio.browser.jdic;

import com.dormelio.browser.BrowserDebug;
import com.dormelio.browser.BrowserPaneImplAdapter;
import com.dormelio.util.Debug;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.Document;

/**
 * The browser pane that <code>BrowserPane</code> uses on Linux and as the
 * last choice on the other platforms.  No outside browser engine is needed:
 * pages are shown in a Swing <code>JEditorPane</code> (HTML 3.2, no scripts,
 * no plug-ins) and the back and forward history is kept here.  All work on
 * the editor is done on the Swing thread, whatever thread calls in.
 */
public class JDICBrowserPaneImpl extends BrowserPaneImplAdapter
{
  /** The component that shows the pages. */
  private JEditorPane editor = new JEditorPane();

  /** The scroll pane around the editor, handed out by getComponent. */
  private JScrollPane scroller = new JScrollPane(editor);

  /** The URLs visited, oldest first. */
  private ArrayList history = new ArrayList();

  /** The index in history of the page shown, -1 before the first page. */
  private int current = -1;

  /**
   * Create a browser pane with an empty page.
   */
  public JDICBrowserPaneImpl()
  {
    editor.setEditable(false);

    // A clicked link is opened like any other URL, so it enters the history.
    editor.addHyperlinkListener(new HyperlinkListener()
    {
      public void hyperlinkUpdate(HyperlinkEvent e)
      {
        if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && e.getURL() != null)
          openURL(e.getURL().toString());
      }
    });

    // "page" is reported once a page has been read, which is when its title is known.
    editor.addPropertyChangeListener("page", new PropertyChangeListener()
    {
      public void propertyChange(PropertyChangeEvent e)
      {
        pageLoaded();
      }
    });
  }

  public Component getComponent()
  {
    return scroller;
  }

  /**
   * Open a URL: forward history is dropped and the URL becomes the newest
   * entry.
   *
   * @param url the URL for the page to be opened
   */
  public void openURL(final String url)
  {
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        while (history.size() > current + 1)
          history.remove(history.size() - 1);
        history.add(url);
        current = history.size() - 1;
        load(url);
      }
    });
  }

  public void goBack()
  {
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        if (current > 0)
          load((String)history.get(--current));
      }
    });
  }

  public void goForward()
  {
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        if (current < history.size() - 1)
          load((String)history.get(++current));
      }
    });
  }

  /**
   * Stop showing the current page: the pane is cleared and the navigation
   * listeners are told.
   */
  public void stop()
  {
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        editor.setDocument(editor.getEditorKit().createDefaultDocument());
        fireStop();
      }
    });
  }

  public void dispose()
  {
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        history.clear();
        current = -1;
        editor.setDocument(editor.getEditorKit().createDefaultDocument());
      }
    });
  }

  /**
   * The pane needs nothing outside Java, so it is always ready.
   *
   * @return 1
   */
  public byte getInitState()
  {
    return 1;
  }

  /**
   * Show a URL of the history (on the Swing thread).
   *
   * @param url the URL to show
   */
  private void load(String url)
  {
    if (BrowserDebug.JDIC.show())
      Debug.message(this, "load", url + " (" + (current + 1) + "/" + history.size() + ")");

    fireOnNavigate(url);
    fireSetBackEnabled(current > 0);
    fireSetFwdEnabled(current < history.size() - 1);
    try
    {
      // Without a stream description the editor reads the page again even when it is the one
      // shown, so going back to the same URL still reports the page.
      editor.getDocument().putProperty(Document.StreamDescriptionProperty, null);
      editor.setPage(url);
    }
    catch (IOException ex)
    {
      if (BrowserDebug.ERRORS.show())
        Debug.message(this, "load", "Cannot open " + url + ": " + ex);
      editor.setContentType("text/plain");
      editor.setText(url + "\n" + ex);
      fireSetCurrentURL(url);
      fireSetPageTitle(url);
    }
  }

  /**
   * Report the page that has been read to the UI listeners; a page without a
   * title is labelled with its URL.
   */
  private void pageLoaded()
  {
    URL page = editor.getPage();
    String url = page == null ? null : page.toString();
    Object title = editor.getDocument().getProperty(Document.TitleProperty);

    fireSetCurrentURL(url);
    fireSetPageTitle(title != null ? title.toString() : url);
  }
}
