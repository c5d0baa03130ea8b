package com.dormelio.groupware.video.module.windows;

import com.dormelio.groupware.video.module.VideoBean;
import com.dormelio.groupware.video.module.VideoSupport;
import com.dormelio.util.Debug;
import com.dormelio.util.Preferences;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;

/**
 * Video module for the Windows platform. This module implements the
 * VideoSupport interface using a Windows-specific native library.
 * <p>
 * With the exception of debug message generation, this class acts as a
 * stub for the native implementation. It does nothing but make sure that the
 * native library has been loaded, and pass all its calls directly to the
 * underlying native methods. A special native method is also defined to be
 * called when the associated bean changes.
 * </p>
 * <p>
 * Most of the methods are deferred calls to the {@code VideoSupport} methods
 * that perform the actual job of communicating with an external video capture
 * device.
 * </p>
 * <p>
 * After communication with the capture device is established (see
 * {@link #connect connect}) the {@code open} method is used to initialize the
 * device and allow frames to be read over the device connection.
 * </p>
 * 
 */
public class WinVideo implements VideoSupport
{
   /**
    * Base name given to System.loadLibrary. The platform maps it to the file name searched on
    * java.library.path.
    */
   private static final String LIB_NAME = "WinVideo";

   /**
    * Load the native module code into the JVM by loading the platform-specific
    * dynamic loadable library named by {@code LIB_NAME}.
    * <p>
    * During initial load, this method prints a message on the debug console.
    * </p>
    */
   static
   {
      // Runs once at class initialization. A load failure throws UnsatisfiedLinkError, which stops
      // initialization, so no instance can be made.
      System.loadLibrary(LIB_NAME);
      // nativeGetVersion is the first native call, so a library without that entry point fails
      // here at load time.
      Debug.message("Loaded native library " + LIB_NAME + ", version "
               + nativeGetVersion());
   }

   /**
    * All natives are static and take no handle, so nothing passed to them tells one instance of
    * this class from another.
    */
   private static native void nativeClose();

   private static native void nativeConnect(String sourceDesc);

   private static native void nativeDisconnect();

   private static native String[] nativeEnumerate();

   private static native String nativeGetVersion();

   private static native boolean nativeHavePropsDialog();

   private static native void nativeOpen(int frameWidth, int frameHeight,
            int maxFrameRate);

   private static native void nativeRead(int[] pixels);

   private static native void nativeSetDebug(boolean enable);

   private static native void nativeSetVideoWindow(String title);

   private static native void nativeShowPropsDialog(int x, int y, int width,
            int height);

   /**
    * Close the video source stream. Frames may not be read from the stream and
    * video will not be captured at the source until a subsequent call is made
    * to {@link #open open}.
    * 
    * @exception IllegalStateException
    *               if the object has been disposed or if the video source has
    *               not been successfully connected.
    */
   public void close()
   {
      // This class adds no checks; any exception documented above comes from the native call.
      nativeClose();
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
    *            if the object has been disposed or if there is already a
    *            currently connected video source stream.
    */
   public void connect(String sourceDesc)
   {
      // A null sourceDesc is passed to the native call unchecked.
      nativeConnect(sourceDesc);
   }

   /**
    * Disconnect from the currently connected video source stream. If there is a
    * currently open stream, it is first closed by calling the {@link #close}
    * method and then the connected state is released.
    * <p>
    * If there is no currently connected video source stream, or if the video
    * capture module has been disposed, the method has no effect.
    * </p>
    */
   public void disconnect()
   {
      // Whether this is a no-op when nothing is connected depends on the native call alone.
      nativeDisconnect();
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
      // The returned array comes straight from the native call.
      return nativeEnumerate();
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
    * @return a displayable text name for the video source, which is the
    *         description itself, or {@code null} for a null
    *         {@code sourceDesc} value.
    */
   public String getDisplayName(String sourceDesc)
   {
      // The description is its own display name. A null description gives null, and a blank one is
      // returned unchanged.
      return sourceDesc;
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
      // Whether a dialog exists is decided by the native library.
      return nativeHavePropsDialog();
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
      // Argument and state validation is left to the native call.
      nativeOpen(frameWidth, frameHeight, maxFrameRate);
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
      // The buffer length check and the wait for a complete frame are done by the native call.
      nativeRead(pixels);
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
      try
      {
         // A null bean throws NullPointerException here, which the catch below logs.
         String title = bean.getVWTitle();
         // A null title skips the native call, so this call sets no video window.
         if (title != null) nativeSetVideoWindow(title);
      }
      catch (Throwable t)
      {
         // Any Throwable, including native errors, is logged and not rethrown, so setBean never
         // throws.
         Debug.exception(this, "setBean", t, false);
      }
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
      nativeSetDebug(enable);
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
      // Uses screen coordinates, not parent-relative ones, so the native dialog can be placed
      // against the pane wherever it sits. A pane that is not showing throws
      // IllegalComponentStateException, and a null pane throws NullPointerException; neither is
      // caught here.
      Point pos = videoPane.getLocationOnScreen();
      Dimension size = videoPane.getSize();
      // Passes the bounds in pixels. For example, a pane at (100, 50) sized 320x240 passes 100,
      // 50, 320, 240.
      nativeShowPropsDialog(pos.x, pos.y, size.width, size.height);
   }
}
