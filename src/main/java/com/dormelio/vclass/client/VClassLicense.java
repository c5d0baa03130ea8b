package com.dormelio.vclass.client;

import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

/**
 * The licence agreement shown on the first run of a version. Accepting goes
 * on; declining, or closing the dialog, ends the program.
 */
public class VClassLicense extends JDialog
{
    private I18n i18n = new I18n(this);
    private boolean accepted = false;

    /**
     * Creates the licence dialog.
     *
     * @param owner the main window
     * @param title the dialog title
     * @param path the licence text: a class path resource when it starts with
     * "/", else a URL or a file
     */
    public VClassLicense(Frame owner, String title, String path)
    {
        super(owner, title, true);

        JTextArea text = new JTextArea(readText(path));
        text.setEditable(false);
        text.setLineWrap(true);
        text.setWrapStyleWord(true);
        text.setCaretPosition(0);
        JScrollPane scroller = new JScrollPane(text);
        scroller.setPreferredSize(new Dimension(500, 350));

        JButton accept = new JButton(i18n.getString("VClassLicense.accept"));
        JButton decline = new JButton(i18n.getString("VClassLicense.decline"));
        accept.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                accepted = true;
                dispose();
            }
        });
        decline.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                dispose();
            }
        });

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(decline);
        buttons.add(accept);

        JPanel panel = new JPanel(new BorderLayout(6, 6));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.add(scroller, BorderLayout.CENTER);
        panel.add(buttons, BorderLayout.SOUTH);
        setContentPane(panel);
        getRootPane().setDefaultButton(accept);

        // Closing the window counts as declining.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter()
        {
            public void windowClosed(WindowEvent e)
            {
                if (!accepted)
                    System.exit(1);
            }
        });

        pack();
        setLocationRelativeTo(owner);
    }

    /**
     * Reads the licence text.
     */
    private String readText(String path)
    {
        StringBuffer buf = new StringBuffer();

        try
        {
            InputStream in;
            if (path.startsWith("/"))
                in = getClass().getResourceAsStream(path);
            else if (path.indexOf(":/") > 0)
                in = new URL(path).openStream();
            else
                in = new File(path).toURI().toURL().openStream();
            if (in == null)
                throw new IOException("Licence not found: " + path);

            Reader rd = new InputStreamReader(in, "UTF-8");
            try
            {
                char[] cbuf = new char[4096];
                for (int n; (n = rd.read(cbuf)) > 0;)
                    buf.append(cbuf, 0, n);
            }
            finally
            {
                rd.close();
            }
        }
        catch (IOException ex)
        {
            Debug.exception(this, "readText", ex, true);
            buf.append(i18n.getString("VClassLicense.missing", path));
        }

        return buf.toString();
    }
}
