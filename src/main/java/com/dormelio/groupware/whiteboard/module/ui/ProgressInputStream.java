package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.util.Debug;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.JProgressBar;

/**
 * An input stream that advances a progress bar by the number of bytes read.
 * The bar's maximum is the number of bytes the stream holds when it is
 * created.
 */
public class ProgressInputStream
   extends FilterInputStream
{
   private final JProgressBar bar;
   private int count = 0;

   /**
    * Creates the stream.
    *
    * @param bar The progress bar to advance
    * @param in The stream to read
    * @throws IOException When the size of the stream cannot be found
    */
   public ProgressInputStream(final JProgressBar bar, InputStream in)
      throws IOException
   {
      super(in);
      this.bar = bar;

      final int size = in.available();
      Debug.swingInvokeLater(new Runnable()
         {
            public void run()
            {
               bar.setMinimum(0);
               bar.setMaximum(size);
               bar.setValue(0);
            }
         });
   }

   public int read()
      throws IOException
   {
      int b = super.read();
      if (b >= 0)
      {
         advance(1);
      }
      return b;
   }

   public int read(byte[] b, int off, int len)
      throws IOException
   {
      int n = super.read(b, off, len);
      if (n > 0)
      {
         advance(n);
      }
      return n;
   }

   public long skip(long n)
      throws IOException
   {
      long skipped = super.skip(n);
      advance((int)skipped);
      return skipped;
   }

   /**
    * Moves the bar on by the given number of bytes.
    */
   private void advance(int n)
   {
      count += n;
      final int value = count;
      Debug.swingInvokeLater(new Runnable()
         {
            public void run()
            {
               bar.setValue(value);
            }
         });
   }
}
