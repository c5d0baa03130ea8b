package com.dormelio.gui;

import com.dormelio.compatibility.CDialog;
import com.dormelio.util.I18n;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * A small progress window for work done in a fixed list of named steps, with
 * a Cancel button.  It is meant to be driven from a worker thread: the
 * window opens when constructed, {@link #nextStep()} moves to the next step,
 * {@link #isCanceled()} tells whether the user pressed Cancel and
 * {@link #close()} removes the window.
 */
public class ProgressSteps
{
    private I18n i18n = new I18n(this);
    private CDialog dialog;
    private JLabel stepLabel = new JLabel();
    private JProgressBar bar;
    private String[] steps;
    private int step = 0;
    private volatile boolean canceled = false;

    /**
     * Opens the progress window at the first step.
     *
     * @param owner the owning frame, or null
     * @param title the window title
     * @param message a line shown above the step name, or null
     * @param steps the names of the steps, in order
     */
    public ProgressSteps(Frame owner, String title, String message, String[] steps)
    {
        this.steps = steps;
        dialog = new CDialog(owner, title, false);
        bar = new JProgressBar(0, steps.length);

        JPanel p = new JPanel(new BorderLayout(0, 6));
        p.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        if (message != null)
            p.add(new JLabel(message), BorderLayout.NORTH);
        stepLabel.setText(steps.length > 0 ? steps[0] : "");
        p.add(stepLabel, BorderLayout.CENTER);
        p.add(bar, BorderLayout.SOUTH);

        JButton cancel = new JButton(i18n.getString("ProgressSteps.cancel"));
        cancel.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                canceled = true;
            }
        });
        JPanel buttons = new JPanel();
        buttons.add(cancel);

        dialog.getContentPane().add(p, BorderLayout.CENTER);
        dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
        dialog.pack();
        dialog.setLocationRelativeTo(owner);
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                dialog.setVisible(true);
            }
        });
    }

    /**
     * Tells whether the user pressed Cancel.
     *
     * @return <code>true</code> once Cancel was pressed
     */
    public boolean isCanceled()
    {
        return canceled;
    }

    /**
     * Marks the current step done and shows the next one.
     */
    public void nextStep()
    {
        final int done;
        synchronized (this)
        {
            done = ++step;
        }
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                bar.setValue(done);
                if (done < steps.length)
                    stepLabel.setText(steps[done]);
            }
        });
    }

    /**
     * Removes the progress window.
     */
    public void close()
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                dialog.dispose();
            }
        });
    }
}
