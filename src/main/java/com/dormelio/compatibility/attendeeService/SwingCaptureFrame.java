package com.dormelio.compatibility.attendeeService;

import com.dormelio.compatibility.CFrame;

import java.awt.AWTEvent;
import java.awt.Graphics;

import javax.swing.JRootPane;

/**
 * This should be used in place of the CFrame() object of the
 * com.dormelio.compatibility package when the frame's Swing output
 * is to be captured.
 */
public class SwingCaptureFrame
   extends CFrame
{
   // The repaint manager used to capture Swing output.
   private SwingCaptureRepaintManager repaintManager;

   // Reference to the root pane for quick access in repaintManager.
   private JRootPane root;

   /**
    * Creates a default SwingCaptureFrame 
    */
   public SwingCaptureFrame()
   {
      super();

      // Without data capture the frame behaves as a plain CFrame, and root and repaintManager stay
      // null.
      if (AttendeeService.isCapturingData())
      {
         // Get the root Pane.
         root = getRootPane();
         // Get the capture repaint manager.
         repaintManager = SwingCaptureRepaintManager.getRepaintManager();

         // The root pane carries the frame's name.
         root.setName(getName());
         setRootPane(root);
         // Window events are enabled so they reach processWindowEvent even when no listener is
         // registered.
         enableEvents(AWTEvent.WINDOW_EVENT_MASK);
         // repaint the root pane to initialize it in the repaint manager.
         root.repaint();
      }
   }

   /**
    * Creates a SwingCaptureFrame with the specified title.
    *
    * @param title title of the frame
    */
   public SwingCaptureFrame(String title)
   {
      super(title);

      // Same capture setup as the no-argument constructor.
      if (AttendeeService.isCapturingData())
      {
         // Get the root Pane.
         root = getRootPane();
         // Get the capture repaint manager.
         repaintManager = SwingCaptureRepaintManager.getRepaintManager();

         root.setName(getName());
         setRootPane(root);
         enableEvents(AWTEvent.WINDOW_EVENT_MASK);
         // repaint the root pane to initialize it in the repaint manager.
         root.repaint();

      }

   }

   /**
    * Paints the frame.
    */
   public void paint(Graphics g)
   {
      // Only delegates to CFrame.
      super.paint(g);
   }

}
