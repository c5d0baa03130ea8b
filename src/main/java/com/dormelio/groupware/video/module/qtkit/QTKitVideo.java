package com.dormelio.groupware.video.module.qtkit;

import com.dormelio.groupware.video.VideoDebug;
import com.dormelio.groupware.video.module.VideoBean;
import com.dormelio.groupware.video.module.VideoSupport;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.Preferences;

import java.awt.Component;
import java.util.ArrayList;

/**
 * OS X video module backed by a native library. Each instance owns one native capturer handle, and
 * the connected device, capture flag and frame size are guarded by lock.
 */
public class QTKitVideo implements VideoSupport
{
   /**
    * Milliseconds read waits for a frame before giving up. With 20 ms sleeps between polls, that
    * is about 100 attempts.
    */
   private static final int FRAME_TIMEOUT = 2000;

   /**
    * The version checks run before the library loads, so an unsupported system fails with a
    * readable message. A RuntimeException here stops class initialization, and the class cannot be
    * used afterwards.
    */
   static
   {
      // 202 is the platform code for OS X
      if (!Platform.checkOSVersion(202, "10.5+"))
      {
         throw new RuntimeException("Unsupported OS X version "
                  + Platform.getVersionString() + ", 10.5+ required.");
      }

      if (!Platform.checkJavaVersion("1.5+"))
      {
         throw new RuntimeException("Unsupported Java version "
                  + System.getProperty("java.version") + ", 1.5+ required.");
      }

      System.loadLibrary("QTKitVideo");

      // This call must follow loadLibrary. For example, 0x010203 is logged as "1.2.3".
      int vers = getLibraryVersionNative();
      Debug.message(QTKitVideo.class, "<clinit>", "Loaded QTKit native lib "
               + (vers >> 16) + "." + ((vers >> 8) & 0xFF) + "." + (vers & 0xFF));
   }

   /**
    * Guards device, capturing, width, height and rate. The native start, stop and frame-copy calls
    * also run while it is held.
    */
   private final Object lock = new Object();

   private DeviceInfo device = null;
   private int width = 0;
   private int height = 0;
   private int rate = 0;

   /**
    * Native capturer handle. The value 0 means there is none, and open and read reject it.
    */
   private long capturer = 0;
   private boolean capturing = false;

   public QTKitVideo()
   {
      // Set up the native data
      capturer = createCapturerNative();
   }

   /**
    * Release all resources associated with this module, leaving it in an
    * unusable state. This method must be called to ensure complete release of
    * resources resulting from use of the module.
    *
    */
   public void dispose()
   {
      // Release resources
      disconnect();

      // disconnect runs first, so any open capture is stopped before the capturer is released.
      // Zeroing the handle makes a second dispose skip the release and makes later open and read
      // calls throw IllegalStateException.
      if (capturer != 0L)
      {
         if (VideoDebug.NATIVE.show())
         {
            Debug.message(this, "dispose", device + " "
                     + Long.toHexString(capturer));
         }

         disposeCapturerNative(capturer);
      }
      capturer = 0L;
   }

   /**
    * Get the native library version. The version number is encoded as
    * {@code 0x00MMmmrr} where
    * <ul>
    * <li>MM is major version</li>
    * <li>mm is minor version</li>
    * <li>rr is revision number</li>
    * </ul>
    * 
    * @return the version number.
    */
   private static native int getLibraryVersionNative();

   private static native long createCapturerNative();

   private static native void disposeCapturerNative(long capturer);

   private static native void enumerateDevicesNative(ArrayList devices);

   private static native DeviceInfo findDeviceNative(String deviceUID);

   private static native void capturerStartNative(long capturer, String deviceUID,
            int width, int height);

   private static native void capturerStopNative(long capturer);

   private static native boolean blitFrameNative(long capturer, int[] pixels,
            int width, int height);

   private static native void setDebugNative(boolean enable);

   /**
    * Close the video source stream. Frames may not be read from the stream and
    * video will not be captured at the source until a subsequent call is made
    * to {@link #open open}.
    */
   public void close()
   {
      if (VideoDebug.NATIVE.show())
      {
         Debug.message(this, "close", device + " " + Long.toHexString(capturer));
      }

      synchronized (lock)
      {
         // Stop is sent even when nothing is capturing. Zeroing the size lets read's buffer check
         // pass for any array, so a read after close fails on the not-open check instead.
         capturerStopNative(capturer);
         capturing = false;
         height = 0;
         width = 0;
      }
   }

   /**
    * Connect to the video source specified by {@code sourceDesc}. An
    * implementation-defined source of video capture is connected. The captured
    * frames may not be read from the stream and no video will be captured at
    * the source until a subsequent call is made to {@link #open open}.
    * 
    * @param sourceDesc
    *           the description of the source video capture device to connect.
    *           This must be a description returned by {@link #enumerate} or
    *           {@link #getDefaultSourceDesc}. {@link #getDisplayName} may be
    *           used to obtain a display name for this description if one
    *           exists.
    * 
    * @throws NullPointerException
    *            if {@code sourceDesc} is {@code null}.
    * 
    * @throws IllegalArgumentException
    *            if {@code sourceDesc} is not a description obtained from
    *            {@code enumerate()} or {@code getDefaultSourceDesc()}.
    * 
    * @throws IllegalStateException
    *            if a capture device is already connected.
    */
   public void connect(String sourceDesc)
   {
      if (sourceDesc == null)
      {
         throw new NullPointerException("Video source device is null");
      }

      synchronized (lock)
      {
         // Only one device per instance; disconnect must run before connecting another.
         if (device != null)
         {
            throw new IllegalStateException("Already connected to " + device);
         }

         DeviceInfo di = new DeviceInfo(sourceDesc);
         // The device must be known to the native side right now. On failure, device stays null,
         // so connect can be retried.
         if (findDeviceNative(di.getDeviceUID()) == null)
         {
            throw new IllegalArgumentException("Unrecognized device: " + di);
         }

         device = di;
      }

      if (VideoDebug.NATIVE.show())
      {
         Debug.message(this, "connect", device + " " + Long.toHexString(capturer));
      }
   }

   /**
    * Disconnect from the currently connected video source stream. If there is a
    * currently open stream, it is first closed by calling the {@link #close}
    * method and then the connected state is released.
    */
   public void disconnect()
   {
      synchronized (lock)
      {
         if (device == null)
         {
            return;
         }

         // close takes lock again. Java monitors are reentrant, so this does not block.
         if (capturing)
         {
            close();
         }
         device = null;
      }
   }

   /**
    * Enumerate all known video capture devices. The set of devices includes
    * only capture devices meeting the following criteria:
    * <ul>
    * <li>Physically connected to the system at the time of the call to
    * {@code enumerate()}</li>
    * <li>Recognized as a supported capture device by the underlying operating
    * system</li>
    * <li>Reported by the {@link #havePropsDialog havePropsDialog} and
    * {@link #showPropsDialog showPropsDialog} methods as being operational</li>
    * <li>May be queried for capture streams meeting the requirements specified
    * in the documentation for the class</li>
    * </ul>
    * The set of devices may not be the same on subsequent calls to this method.
    * 
    * @return descriptions for known capture devices. Each description uniquely
    *         identifies a known capture device with a string identifier that is
    *         suitable for passing to the {@link #connect connect} method. A
    *         display name for a description may be obtained via the
    *         {@link #getDisplayName} method. The array may have zero length but
    *         it will not be {@code null}.
    */
   public String[] enumerate()
   {
      ArrayList deviceList = new ArrayList();
      // The native call fills the list with DeviceInfo objects. Each is returned as a multiplexed
      // string that connect and getDisplayName parse back. An empty list gives a zero-length
      // array.
      enumerateDevicesNative(deviceList);

      String[] result = new String[deviceList.size()];
      for (int ix = 0; ix < result.length; ix++)
      {
         result[ix] = ((DeviceInfo) deviceList.get(ix)).getMultiplexed();
      }

      return result;
   }

   /**
    * Get a display name for a video source. Whenever any GUI textual
    * presentation of the video source must be made, this method should be
    * called to obtain that text.
    * 
    * @param sourceDesc
    *           The description of a video source obtained via {@link #connect}
    *           , {@link #enumerate}, or {@link #getDefaultSourceDesc}.
    * 
    * @return a displayable text name for the video source, or {@code null} for
    *         a null {@code sourceDesc} value. If a name is available, it is
    *         suitable for display to users. If no name is available, the
    *         returned value is {@code "???"}.
    */
   public String getDisplayName(String sourceDesc)
   {
      String result = null;

      if (sourceDesc != null)
      {
         DeviceInfo di = new DeviceInfo(sourceDesc);
         result = di.getDisplayName();
         // A missing or blank name is shown as "???". A description with no delimiter is shown as
         // itself.
         if ((result == null) || (result.trim().equals("")))
         {
            result = "???";
         }
      }

      return result;
   }

   /**
    * Determine if the video capture module provides its own proprietary video
    * properties dialog window. This property dialog is a module-specific
    * method, provided by implementation-specific drivers that permits users to
    * adjust properties of the video capture device. If the video capture module
    * does not have a properties dialog window, the {@link #showPropsDialog
    * showPropsDialog} method will have no effect.
    * <p>
    * For platforms like Linux, which provide standard schemes for configuring
    * video properties via a command-line interface, video capture modules do
    * not have their own properties dialog window and {@code showPropsDialog}
    * has no effect.
    * </p>
    * 
    * @return {@code true} if the video capture module has its own properties
    *         dialog window; {@code false} if there is no properties dialog.
    */
   public boolean havePropsDialog()
   {
      // There is no properties dialog, and showPropsDialog does nothing.
      return false;
   }

   /**
    * Open the connected video source for read access. If the video source is in
    * a closed state, it is made as ready as possible to receive a subsequent
    * {@link #read read} call.
    * <p>
    * The behavior of {@code open()} with respect to the actual state of the
    * underlying video capture device or implementation is defined by the
    * implementation. The {@code open()} method may be implemented as a no-op if
    * the underlying implementation or device merely define state and capture
    * modes with no actual status that indicates readiness.
    * </p>
    * 
    * @param frameWidth
    *           the desired width of each frame that is read from the stream in
    *           number of pixels. The actual width of frame may differ from
    *           {@code frameWidth} with each frame.
    * @param frameHeight
    *           the desired height of each frame that is read from the stream in
    *           number of pixels. The actual height of frame may differ from
    *           {@code frameHeight} with each frame.
    * @param maxFrameRate
    *           the desired maximum frame rate in frames per second. The
    *           instantaneous frame rate will not exceed {@code maxFrameRate},
    *           but the actual frame rate may be lower due to limitations of the
    *           video capture device.
    * 
    * @exception IllegalArgumentException
    *               if {@code frameWidth} is less than 1, {@code frameHeight} is
    *               less than 1, or {@code maxFrameRate} is less than 1
    * 
    * @exception IllegalStateException
    *               if the object has been disposed or if there is no currently
    *               connected video source via {@link #connect}
    */
   public void open(int frameWidth, int frameHeight, int maxFrameRate)
   {
      synchronized (lock)
      {
         if (device == null)
         {
            throw new IllegalStateException("No device connected");
         }

         // Checks run in this order: device, capturer handle, then arguments. A state error is
         // therefore reported ahead of a bad argument.
         if (capturer == 0L)
         {
            throw new IllegalStateException("Connection failed " + device);
         }

         if (frameWidth < 1)
         {
            throw new IllegalArgumentException("Invalid frame width: " + frameWidth);
         }

         if (frameHeight < 1)
         {
            throw new IllegalArgumentException("Invalid frame height: "
                     + frameHeight);
         }

         if (maxFrameRate < 1)
         {
            throw new IllegalArgumentException("Invalid frame rate: " + maxFrameRate);
         }

         // The fields change only after the native start returns. If it throws, capturing stays
         // false and the previous size stays.
         capturerStartNative(capturer, device.getDeviceUID(), frameWidth,
                  frameHeight);
         capturing = true;

         width = frameWidth;
         height = frameHeight;
         // rate is read only by the debug message below.
         rate = maxFrameRate;
      }

      if (VideoDebug.NATIVE.show())
      {
         Debug.message(this, "open", device + " " + Long.toHexString(capturer) + " "
                  + width + "x" + height + "@" + rate);
      }
   }

   /**
    * Read a frame of video from the video source into a pixel buffer. The
    * dimensions of the frame are given by the parameters to the most recent
    * call to {@link #open} and the frame data is stored into consecutive pixel
    * locations in {@code pixels} starting at index 0 in scanline order. The
    * pixel data in {@code pixels} are in packed RGB format with 8-bit components
    * for each of the red, green and blue channels.
    * <p>
    * This method does not return until a complete frame has been read, or the
    * video source stream stops.
    * </p>
    * <p>
    * If {@code pixels} has length less than {@code frameWidth * frameHeight},
    * where {@code frameWidth} and {@code frameHeight} are the most recent
    * arguments to {@code open}, an {@code IllegalArgumentException} is thrown.
    * </p>
    * 
    * @param pixels
    *           the pixel buffer in which to store the frame.
    * 
    * @exception IllegalArgumentException
    *               if {@code pixels} has length less than number of pixels
    *               implied by the most recent call to {@code open()}
    * @exception IllegalStateException
    *               if the video source has been disposed, if the video source
    *               has not been successfully connected via {@link #connect
    *               connect}, or if the video source is not open at the time of
    *               the call.
    */
   public void read(int[] pixels)
   {
      synchronized (lock)
      {
         // The size check runs before the state checks. For example, after open(320, 240, r) the
         // array needs at least 76800 ints. Before any open, width and height are 0, so any array
         // passes and the not-open check throws.
         if (pixels.length < (width * height))
         {
            throw new IllegalArgumentException("Pixel buffer is too small");
         }

         if (device == null)
         {
            throw new IllegalStateException("No video source connected");
         }

         if (capturer == 0L)
         {
            throw new IllegalStateException("Connection failed " + device);
         }

         if (!capturing)
         {
            throw new IllegalStateException("Video source " + device + " is not open");
         }

         // Polls the native copy every 20 ms until it reports a frame, and throws once more than
         // 2000 ms have passed. The lock is held the whole time, so close or disconnect from
         // another thread waits until read returns.
         long abortTime = System.currentTimeMillis() + FRAME_TIMEOUT;
         while (!blitFrameNative(capturer, pixels, width, height))
         {
            if (System.currentTimeMillis() > abortTime)
            {
               throw new RuntimeException("Video stream stalled");
            }

            try
            {
               Thread.sleep(20L);
            }
            catch (InterruptedException intx)
            {
               // Restores the interrupt flag and returns without further waiting. The buffer may
               // not hold a new frame.
               Thread.currentThread().interrupt();
               break;
            }
         }
      }
   }

   /**
    * Load persistent preferences for this module. When this method is called,
    * the state of the video capture module is refreshed from persistent
    * configuration parameters. This method may be called at any time, and in
    * particular may be called prior to a call to {@link #connect}.
    * 
    * @param prefix
    *           a string identifying the location in the preferences at which to
    *           retrieve preferred values. Regardless of the actual
    *           implementation's storage of persistent parameters, the key
    *           names are assumed to be derived from the key names used to
    *           store the properties obtained via {@link #savePreferences
    *           savePreferences}.
    *           <p>
    *           If {@code prefix} is empty rather than null-valued, then the
    *           implementation may use shorter-form representations for any
    *           recognized preference names.
    *           </p>
    * @param preferences
    *           the preferences from which to load (ingest) default settings. If
    *           this parameter is {@code null}, then the method loads
    *           initialization values directly from the environment
    *           configuration properties.
    */
   public void loadPreferences(String prefix, Preferences preferences)
   {
      // Nothing to do here
   }

   /**
    * Save the persistent preferences for this module. The state of the video
    * capture module is written to persistent configuration parameters.
    * 
    * @param prefix
    *           a string identifying the location at which the preferred values
    *           are stored. Regardless of the actual implementation's storage of
    *           persistent parameters, key names are generated by deriving them
    *           from the key names specified in the preferences schema.
    *           <p>
    *           If {@code prefix} is empty rather than null-valued, then the
    *           implementation may use shorter-form representations for
    *           recognized preference names. If some recognized names can not be
    *           shortened, then they may not be saved.
    *           </p>
    * @param preferences
    *           the preferences in which to write properties. If this parameter
    *           is {@code null}, then the method writes initialization values
    *           directly to the environment configuration properties.
    */
   public void savePreferences(String prefix, Preferences preferences)
   {
      // Nothing to do here
   }

   /**
    * Set the bean associated with this video module. The bean is typically
    * passed to the module after the bean has been registered but before any
    * other methods of the module have been called.
    * 
    * @param bean
    *           the bean associated with this module, or {@code null} to
    *           disassociate any previously associated bean.
    */
   public void setBean(VideoBean bean)
   {
      // Nothing to do here
   }

   /**
    * Control module messaging debug output. When enabled, this creates console
    * debug output of module method calls, method results and method
    * parameters.
    * 
    * @param enable
    *           {@code true} to enable debug output; {@code false} to disable.
    */
   public void setDebug(boolean enable)
   {
      // Debug output is controlled entirely by the native library.
      setDebugNative(enable);
   }

   /**
    * Show a properties dialog window for adjusting properties of the underlying
    * video capture device. The meaning and suggested treatment of properties is
    * implementation-specific and depends on the capabilities of the underlying
    * device.
    * <p>
    * For example, for a module that controls a webcam device capable of
    * variable focus, a properties dialog would provide graphic widgets (slider,
    * knob, etc) for setting the focus.
    * </p>
    * 
    * @param videoPane
    *           the graphic component currently used for video capture display.
    *           This parameter can be used to position the properties dialog
    *           window, or for determining where the dialog window is displayed
    *           relative to the currently visible video feed.
    */
   public void showPropsDialog(Component videoPane)
   {
      // Nothing to do here
   }
}
