package com.dormelio.util;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Read-only view of the report an ExTRA dialog would send.
 */
class PreviewExTRA extends JDialog
{
    /**
     * Creates the modal preview.
     *
     * @param owner the report dialog.
     * @param title window title.
     * @param okLabel label of the button that closes the preview.
     * @param report the report text (XML).
     */
    PreviewExTRA(ExTRA owner, String title, String okLabel, String report)
    {
        super(owner, title, true);

        JTextArea text = new JTextArea(report);
        text.setEditable(false);
        text.setCaretPosition(0);

        JButton ok = new JButton(okLabel);
        ok.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                dispose();
            }
        });

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        buttons.add(ok);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(new JScrollPane(text), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(ok);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }
}
