package com.dormelio.gui;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.print.PageFormat;
import java.awt.print.Printable;

import javax.swing.JEditorPane;
import javax.swing.text.Document;
import javax.swing.text.View;

/**
 * This is a <code>java.awt.print.Printable</code> implementation that
 * you can use to print the content of a <code>javax.swing.text.Document</code>.
 * A simple usage would look like this:<p>
 * <code>Printable printable = new DocumentPrintable(document, &quot;text/html&quot;);</code><br>
 * <code>PrinterJob printerJob = PrinterJob.getPrinterJob();</code><br>
 * <code>printerJob.setPrintable(printable);</code><br>
 * <code>if (printerJob.printDialog()) printerJob.print();</code>
 */
public class DocumentPrintable implements Printable
{
  /**Specifies whether the document is too large, it should be scaled to fit
   * the page.*/
  private boolean scaleToFit = false;
  /**The index of the page currently being printed.*/
  private volatile int currentPage = -1;
  /**The top position in device space from which to print the document.*/
  private volatile int top = 0;
  /**The bottom position in device space for the current page.*/
  private volatile int bottom = 0;
  /**The <code>JEditorPane</code> which is responsible for rendering the
   * document.*/
  private JEditorPane editorPane;

  /**
   * Creates a <code>DocumentPrintable</code> for the given document.
   * @param document The document whose content has to be printed.
   * @param contentType The mime-type of the document.
   * @see javax.swing.JEditorPane#setContentType(String)
   * @see javax.swing.text.Document
   */
  public DocumentPrintable(Document document, String contentType)
  {
    this.editorPane = new JEditorPane();
    this.editorPane.setContentType(contentType);
    this.editorPane.setDocument(document);
  }

  /**
   * Specifies whether the document is too large, it should be scaled to fit
   * the page.
   * @param scaleToFit
   */
  public void setScaleToFit(boolean scaleToFit)
  {
    this.scaleToFit = scaleToFit;
  }

  /**
   * Indicates whether the document is too large, it is scaled to fit
   * the page.
   */
  public boolean isScaleToFit()
  {
    return this.scaleToFit;
  }

  /**
   * Print the content of the <code>Document</code>.
   * @param graphics The graphics context into which to print the document.
   * @param pageFormat The format describing the printed page.
   * @param pageIndex The zero based index of the page to be drawn.
   * @return Returns either 0, indicating the page was rendered,
   * or 1, indicating that the specified does not exist.
   * @see java.awt.print.Printable#print(Graphics,PageFormat,int)
   */
  public int print(Graphics graphics, PageFormat pageFormat, int pageIndex)
  {
    // the printable area of the page
    int pageX = (int) pageFormat.getImageableX();
    int pageY = (int) pageFormat.getImageableY();
    int pageWidth = (int) pageFormat.getImageableWidth();
    int pageHeight = (int) pageFormat.getImageableHeight();
    // calculate the total height of all text that needs to be printed
    editorPane.setSize(pageWidth, Integer.MAX_VALUE);
    // Lays out the pane at the page width with unbounded height, so the minimum and preferred
    // sizes cover the whole document.
    editorPane.validate();
    Graphics2D g2 = (Graphics2D) graphics;
    // scale the document to fit the printable area, if necessary
    double scale = 1;
    int minWidth = (int) editorPane.getMinimumSize().getWidth();
    // Scaling only ever shrinks, and only when the narrowest layout is wider than the page. For
    // example, minWidth 500 on a 400 wide page gives 0.8.
    if(scaleToFit && minWidth > pageWidth)
    {
      scale = (double) pageWidth / minWidth;
      g2.scale(scale, scale);
    }
    // The clip is set after scaling, so device values are divided by the scale. At 0.8, an
    // imageable y of 72 becomes 90 user units, which maps back to 72.
    g2.setClip((int) (pageX / scale), (int) (pageY / scale),
      (int) (pageWidth / scale), (int) (pageHeight / scale));
    // Moves the origin to the clip's corner so the document is laid out from 0,0 inside the
    // printable area.
    g2.translate(g2.getClipBounds().getX(), g2.getClipBounds().getY());
    // if we are printing to a new page - adapt the clipping area
    if(pageIndex > currentPage)
    {
      // One page index may be requested more than once; page state advances only on a higher
      // index. top grows by the height used on the previous page, and bottom starts as the full
      // page height, which printView may lower.
      this.currentPage = pageIndex;
      this.top += bottom;
      this.bottom = (int) g2.getClipBounds().getHeight();
    }
    int prefHeight = (int) editorPane.getPreferredSize().getHeight();
    // Shifting the allocation up by top puts the part of the document not yet printed at the top
    // of the page.
    Rectangle allocation = new Rectangle(0, -top, minWidth, prefHeight);
    View view = editorPane.getUI().getRootView(editorPane);
    // print the document.
    if(printView(g2, view, allocation))
      return Printable.PAGE_EXISTS;
    // Resets the paging state once no leaf reaches the page, so the same printable can print
    // again.
    currentPage = -1;
    top = 0;
    bottom = 0;
    return Printable.NO_SUCH_PAGE;
  }

  /**
   * Travers the visual components and print them onto the g2 context.
   * @param g2 The graphics context into which to print the document.
   * @param view The view representing the root of the hierarchy.
   * @param allocation The shape of the space within the current view.
   * @return Returns whether the page should be printed out.
   */
  protected boolean printView(Graphics2D g2, View view, Shape allocation)
  {
    boolean pageExists = false;
    // td elements are treated as one leaf and are not split into their children.
    if(view.getViewCount() > 0 && !view.getElement().getName().equalsIgnoreCase("td"))
    {
      for (int i = 0; i < view.getViewCount(); i++)
      {
        Shape childAllocation = view.getChildAllocation(i, allocation);
        if(childAllocation == null)
          continue;
        View childView = view.getView(i);
        if (printView(g2, childView, childAllocation))
        {
           pageExists = true;
        }
      }
    }
    else
    {
      // get the current clipping area, the height is the only information we
      // need from the clipping area. The other parameters are fixed anyway.
      Rectangle clip = g2.getClipBounds();
      // A leaf ending above the clip was printed on an earlier page and does not count toward this
      // one.
      if(allocation.getBounds().getMaxY() < clip.getY())
      {
        return pageExists;
      }
      // we have at least one element for the current page
      pageExists = true;
      // A leaf taller than the page is painted wherever it touches the clip, since it cannot fit
      // on any page.
      if (allocation.getBounds().getHeight() > clip.getHeight()
              && allocation.intersects(clip))
      {
        // more height needed than there is left on the page -> simply print
        // it!
        view.paint(g2, allocation);
      }
      else
      {
        if (allocation.getBounds().getY() >= clip.getY())
        {
          if (allocation.getBounds().getMaxY() <= clip.getMaxY())
          {
            // the whole element is less high than the page and lies within
            // the clipping area - print it!
            view.paint(g2, allocation);
          }
          else
          {
            // this element exceededs the printable area, but the clipping
            // area isn't high enough to render it. An empty page will be
            // printed, try to adjust 'bottom' to avoid that...
            if (allocation.getBounds().getY() < bottom)
            {
              // The next page starts at this leaf rather than cutting it. bottom only ever
              // decreases here.
              bottom = (int) allocation.getBounds().getY();
            }
          }
        }
      }
    }
    return pageExists;
  }


}
