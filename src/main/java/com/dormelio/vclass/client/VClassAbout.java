/*
 * Shows a tabbed About dialog: one tab holds a branding image, the other an HTML page built from
 * product, component and library versions, platform info and JVM info, with links opened in a
 * browser. The constructor builds both tabs. The first call to show() packs the dialog twice so
 * that its insets can be sized from where the image ended up. The HTML takes its colors and font
 * from the text pane that will display it, so the page matches the look of the rest of the UI.
 */
package com.dormelio.vclass.client;

import com.dormelio.gui.EasyDialog;
import com.dormelio.gui.ModalDialog;
import com.dormelio.platform.Platform;
import com.dormelio.util.BrowserUtil;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.VersionManager;
import com.dormelio.vclass.VClassFlags;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Rectangle;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * The User Interface class for the VClass About box.
 */
public class VClassAbout extends EasyDialog
{

    /**
     * Hex digit lookup, indexed by a 4-bit value 0..15 in color2html.
     */
    private final static String HEX = "0123456789ABCDEF";

    // used internally
    private I18n i18n = new I18n(this);
    /**
     * Supplies the image and title, while i18n supplies the tab labels, headings and error
     * messages.
     */
    private I18n branding = null;  // branding i18n object
    private JLabel image;
    /**
     * Kept so that show() can convert the image bounds from this panel's coordinates to the root
     * pane's.
     */
    private Component aboutTab;

    /**
     * Set on the first show() so the measuring and double pack run only once per dialog instance.
     */
    private boolean shown = false;

    /** Creates new form VClassAbout */
    public VClassAbout(Frame parent, I18n branding)
    {
        super(parent, "");

        this.branding = branding;
        image = new JLabel(branding.getIcon("VClassAbout.aboutImage"));

        setTitle(branding.getString("VClassAbout.title"));

        // Hiding instead of disposing lets the same instance be shown again; shown stays true, so
        // the layout is not recomputed then.
        setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

        JTabbedPane tp = new JTabbedPane(JTabbedPane.TOP);
        setContent(tp);

        // Both tabs are added to the tabbed pane, which sizes itself to its largest tab, and the
        // information tab asks for only 100x100.
        aboutTab = createAboutTab(image);
        tp.addTab(i18n.getString("VClassAbout.aboutTab"), aboutTab);
        tp.addTab(i18n.getString("VClassAbout.infoTab"),
            createInformationTab());
    }

    /**
     * This overridden version of <code>show()</code> is used to make sure the
     * dialog is pack()ed BEFORE it is shown, but AFTER it is displayable.
     */

    public void show()
    {
        if (!shown) {
            shown = true;

            // The following needs to be done in the derived class instead of
            // the constructor, because the insets are non-zero only after the
            // the dialog is displayable.

            setInsets(null);
            // This first pack gives every component its real bounds, which the measurement below
            // reads.
            pack();

            // Now that the size of the dialog is known, compute the insets
            // needed to make the about box frameless.

            JRootPane root = getRootPane();
            Rectangle b = image.getBounds();
            b = SwingUtilities.convertRectangle(aboutTab, b, root);
            Rectangle sb = root.getBounds();

            // Each value is the negated gap between the image and an edge of the root pane, with
            // top fixed at 0. Example: root bounds (0,0,400,300), image at (10,30,380,260) give
            // left -10, bottom 30+260-300 = -10, right 10+380-400 = -10.
            Insets ins = new Insets(0, -b.x,
                -((sb.y + sb.height) - (b.y + b.height) - sb.y),
                -((sb.x + sb.width) - (b.x + b.width) - sb.x));
            setInsets(ins);
            // Packs again so the dialog size takes the new insets into account before it appears.
            pack();
        }
        super.show();
    }

    private Component createAboutTab(JLabel image)
    {
        JPanel p = new JPanel(new BorderLayout());
        p.add(image, BorderLayout.CENTER);

        return p;
    }

    private Component createInformationTab()
    {
        final JTextPane tp = new JTextPane();
        tp.setContentType("text/html");
        tp.setEditable(false);
        tp.setMargin(new Insets(0, 10, 0, 10));
        // Reacts only to ACTIVATED events, so hovering over a link does nothing. Any Throwable
        // from the browser launch is caught and reported in an error dialog that names the URL.
        tp.addHyperlinkListener(new HyperlinkListener() {
                public void hyperlinkUpdate(HyperlinkEvent e)
                {
                    HyperlinkEvent.EventType type = e.getEventType();
                    if (type.equals(HyperlinkEvent.EventType.ACTIVATED)) {
                        String url = e.getURL().toString();
                        try {
                            BrowserUtil.gotoURL(url);
                        }
                        catch (Throwable t) {
                            ModalDialog.showMessageDialog(
                                (JComponent) e.getSource(),
                                i18n.getString(
                                    "VClassAbout.cantLaunchBrowser", url),
                                i18n.getString("VClassAbout.cantLaunchTitle"),
                                JOptionPane.ERROR_MESSAGE);
                        }
                    }
                }
            });

        // Reads the pane's own default colors and font so the generated CSS renders text like the
        // rest of the UI.
        Color bg = tp.getBackground();
        Color fg = tp.getForeground();
        Font f = tp.getFont();
        tp.setText(createInformationHTML(bg, fg, f.getName(), f.getSize()));
        // Moves the caret back to the start after setText, so the scroll pane opens at the top of
        // the page.
        tp.getCaret().setDot(0);

        JScrollPane sp = new JScrollPane(tp,
            JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
            JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        // The small preferred size keeps this long page from driving the dialog size, and the
        // vertical scrollbar covers the overflow.
        sp.setPreferredSize(new Dimension(100, 100));
        sp.setBorder(BorderFactory.createEmptyBorder());

        return sp;
    }

    private String createInformationHTML(Color background, Color foreground,
        String fontName, int fontSize)
    {

        VersionManager verMgr = VersionManager.getInstance();
        String pName = verMgr.getProductName();
        String pVer = verMgr.getProductVer();

        StringBuffer html = new StringBuffer();
        html.append("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 3.2 Final//EN\">\n");
        html.append("<html>\n");
        html.append("<head>\n");
        html.append("<title>Information</title>\n");
        html.append("<style>\n");
        html.append("<!--\n");
        // The CSS sits inside an HTML comment so that a renderer which does not read style blocks
        // does not show it as text.
        html.append("body { color: ").append(color2html(foreground)).
            append(";\n");
        html.append("background-color: ").append(color2html(background)).
            append(";\n");
        html.append("font-family: \"").append(fontName).
            append("\",sans-serif;\n");
        html.append("font-size: ").append(fontSize).append("pt;}\n");
        html.append("-->\n");
        html.append("</style>\n");
        html.append("</head>\n");
        html.append("<body>\n");

        html.append("<p><b>").append(pName).append(" ").append(pVer).
                append("</b></p>\n");

        html.append("<p>").append(fold(verMgr.getCopyrights())).
                append("</p>\n");

        html.append("<p><b>").
                append(i18n.getString("VClassAbout.componentHdr")).
                append("</b></p>\n");
        html.append("<table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"1\">\n");

        for (Iterator compIter = verMgr.componentIterator();
                compIter.hasNext(); ) {
            String comp = (String) compIter.next();
            String ver = verMgr.getVersionString(comp);
            html.append("<tr>\n");
            html.append("<td width=\"20\"></td>");
            html.append("<td><b>").append(comp).append("</b></td>\n");
            html.append("<td width=\"10\"></td>");
            html.append("<td>").append(ver).append("</td>");
            html.append("</tr>\n");
        }
        html.append("</table>\n");

        // The library heading and outer table are written lazily, when the first library is found,
        // so that no empty section appears when there are no libraries.
        boolean hasLibs = false;
        for (Iterator libIter = verMgr.libraryIterator();
                libIter.hasNext(); ) {
            if (!hasLibs) {
                hasLibs = true;
                html.append("<p><b>").
                        append(i18n.getString("VClassAbout.libraryHdr")).
                        append("</b></p>\n");
                html.append(
                    "<table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"4\">\n");
            }
            final String lib = (String) libIter.next();
            final String ver = verMgr.getVersionString(lib);
            html.append("<tr>\n");
            html.append("<td width=\"20\"></td>\n");
            html.append("<td>\n");
            html.append(
                    "<table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">\n");

            // line containing the product name hyperlinked to the
            // product's web site, if available.
            html.append("<tr>\n");
            html.append("<td><b>");
            final boolean hasURL = verMgr.hasInfoURL(lib);
            if (hasURL) {
                html.append("<a href=\"").
                        append(verMgr.getInfoURL(lib)).append("\">");
            }
            html.append(lib);
            if (hasURL) {
                html.append("</a>");
            }
            html.append("</b> ").append(ver).append("</td>\n");
            html.append("</tr>\n");

            // line containing the copyright info for the product,
            // if available.

            if (verMgr.hasCopyright(lib)) {
                html.append("<tr>\n");
                html.append("<td>").append(verMgr.getCopyright(lib)).
                        append("</td>\n");
                html.append("</tr>\n");
            }

            html.append("</table>\n");
            html.append("</td>\n");
            html.append("</tr>\n");
        }
        // Closes the outer library table only if the loop opened it.
        if (hasLibs) {
            html.append("</table>\n");
        }

        html.append("<p><b>").append(i18n.getString("VClassAbout.os")).
            append("</b></p>");
        html.append(
                "<table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"4\">\n");
        html.append("<tr>\n");
        html.append("<td width=\"20\"></td>\n");
        html.append("<td>").append(Platform.getInfo()).append(
                "</td>\n");
        html.append("</tr>\n");
        html.append("</table>\n");

        html.append("<p><b>").append(i18n.getString("VClassAbout.jvm")).
                append("</b></p>");
        html.append(
                "<table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"4\">\n");
        html.append("<tr>\n");
        html.append("<td width=\"20\"></td>\n");
        html.append("<td>").append(Platform.getJavaInfo()).append(
                "</td>\n");
        html.append("</tr>\n");
        html.append("</table><br>\n");

        html.append("</body>\n");
        html.append("</html>\n");

        // When the ABOUT flag is on, the finished HTML is logged for debugging.
        if (VClassFlags.ABOUT.show()) {
            Debug.message(this, "jbInit", "About box HTML:\n" +
                html.toString());
        }
        return html.toString();
    }

    /**
     * Formats a color as "#RRGGBB". getRGB packs alpha into bits 31..24, and the loop reads only
     * the six nibbles from bit 20 down to 0, so alpha is dropped. Example: Color(255,128,0) gives
     * 0xFFFF8000, which becomes "#FF8000".
     */
    private static String color2html(Color c)
    {
        StringBuffer buf = new StringBuffer(7);
        buf.append("#");
        int rgb = c.getRGB();
        for (int i = 20; i >= 0; i -= 4) {
            int h = (rgb >> i) & 0x0f;
            buf.append(HEX.charAt(h));
        }
        return buf.toString();
    }

    /**
     * Puts a newline and four spaces after each comma and keeps the rest of the text as it is.
     * Example: "A, B" becomes "A,\n     B". Text with no comma, including "", comes back
     * unchanged.
     */
    private static String fold(String text)
    {
        StringBuffer buf = new StringBuffer();
        int off = 0;
        int comma = 0;
        while ((comma = text.indexOf(',', off)) >= 0) {
            buf.append(text.substring(off, comma + 1));
            buf.append("\n    ");
            off = comma + 1;
        }
        buf.append(text.substring(off));
        return buf.toString();
    }

}
