/*
 * Reads basic metadata (width, height, bit depth, frame delay and image count) from an image
 * file's header without decoding any pixels. The constructor asks Platform for the file's mime
 * type and maps it to an index in mimeTypes. It opens a buffered DataInputStream and dispatches to
 * one per-format reader, which sets the shared instance fields. Any exception raised during
 * dispatch or reading is swallowed, so the fields keep whatever was assigned before the failure,
 * and the stream is then closed. The getters expose the fields afterwards.
 */
package com.dormelio.gui.imageLoading;

import com.dormelio.platform.Platform;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ImageInformation {

   /**
    * This static String[] defines the mime types that we know how to handle.
    */
   private static final String mimeTypes[] =
   {
      "image/apf",
      "image/bmp",
      "image/cur",
      "image/gif",
      "image/ico",
      "image/jpeg",
      "image/pcx",
      "image/png",
      "image/psd",
      "image/targa",
      "image/tiff",
   };

   /**
    * Each code equals the index of its mime type in mimeTypes; for example, "image/jpeg" is the
    * sixth entry, so JPEG_IMAGE is 5.
    */
   public static final int APF_IMAGE      = 0;
   public static final int BMP_IMAGE      = 1;
   public static final int CUR_IMAGE      = 2;
   public static final int GIF_IMAGE      = 3;
   public static final int ICO_IMAGE      = 4;
   public static final int JPEG_IMAGE     = 5;
   public static final int PCX_IMAGE      = 6;
   public static final int PNG_IMAGE      = 7;
   public static final int PSD_IMAGE      = 8;
   public static final int TARGA_IMAGE    = 9;
   public static final int TIFF_IMAGE     = 10;

   /**
    * getAPFImageInfo checks only the first row of this table.
    */
   public static final byte[][] APF_FORMAT_SIGNATURES =
   {
      { 0x41, 0x50, 0x46 },                    /* APF */
   };

   /**
    * DataInputStream reads big-endian, so the first two file bytes arrive swapped and are reversed
    * before this comparison.
    */
   static final short BMP_FILETYPE   = 0x4d42;  /* "BM" */
   /**
    * Values of the info-header size field that select which readVersion method parses the rest of
    * the header.
    */
   static final short BMP_VERSION_2X = 12;
   static final short BMP_VERSION_3X = 40;
   static final short BMP_VERSION_4X = 108;

   short bmpFileType = BMP_FILETYPE;
   private String mimeType;
   private File file;

   /**
    * A value of -1 means not determined; it stays when a reader returns early, throws first, or
    * never assigns the field.
    */
   private int width  = -1;
   private int height = -1;
   private int depth  = -1;
   private int delay  = -1;
   private int imageCount = 0;
   /**
    * Holds the last byte returned by nextByte, overwritten on every call.
    */
   int dataByte;


   public ImageInformation(File file)
   {
      mimeType = Platform.getMimeType(file);
      this.file = file;

      // A path that is missing or is a directory skips all reading, so every field keeps its
      // default.
      if (file.isFile()) {
         long fileLength = file.length();
         // This is null when the file cannot be opened; the first read in a reader then throws
         // NullPointerException, which the catch below absorbs.
         DataInputStream data = getDataStream(file);

         try {
            // An unrecognised mime type decodes to -1 and matches no case, so nothing is read; a
            // null mime type throws here, inside the try.
            switch (decodeMimeType(mimeType)) {
               case APF_IMAGE:
                  getAPFImageInfo(data, fileLength);
                  break;

               case BMP_IMAGE:
                  getBMPImageInfo(data, fileLength);
                  break;

               case CUR_IMAGE:
                  getCURImageInfo(data, fileLength);
                  break;

               case GIF_IMAGE:
                  getGIFImageInfo(data, fileLength);
                  break;

               case ICO_IMAGE:
                  getICOImageInfo(data, fileLength);
                  break;

               case JPEG_IMAGE:
                  getJPEGImageInfo(data, fileLength);
                  break;

               case PCX_IMAGE:
                  getPCXImageInfo(data, fileLength);
                  break;

               case PNG_IMAGE:
                  getPNGImageInfo(data, fileLength);
                  break;

               case PSD_IMAGE:
                  getPSDImageInfo(data, fileLength);
                  break;

               case TARGA_IMAGE:
                  getTARGAImageInfo(data, fileLength);
                  break;

               case TIFF_IMAGE:
                  getTIFFImageInfo(data, fileLength);
                  break;
            }
         }
         catch (Exception ex) {
         }

         // Closing sits in its own try after the read block, so the stream is closed even when a
         // reader threw.
         try {
            if (data != null)
               data.close();
         }
         catch (IOException ex) {
         }
      }
   }


   public ImageInformation(String file)
   {
      this(new File(file));
   }


   /**
    * Lowercases first so the match is case-insensitive, e.g. "IMAGE/PNG" returns 7; a linear scan
    * returns the first matching index or -1.
    */
   private int decodeMimeType(String mimeType)
   {
      String localMimeType = mimeType.toLowerCase();

      for (int i = 0; i < mimeTypes.length; i++)
         if (localMimeType.equals(mimeTypes[i]))
            return i;

      return -1;
   }


   private DataInputStream getDataStream(File file)
   {
      DataInputStream data = null;

      try {
         data = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
         return data;
      }
      catch (FileNotFoundException ex) {
         return null;
      }
   }


   /**
    * Returns on the first byte that differs from the signature, leaving the defaults; otherwise it
    * takes width and height as big-endian 32-bit ints that directly follow the signature.
    */
   private void getAPFImageInfo(DataInputStream data, long fileLength) throws IOException
   {
      byte[] formatSignature = APF_FORMAT_SIGNATURES[0];

      for (int i = 0; i < formatSignature.length; i++) {
         if (formatSignature[i] != data.readByte())
            return;
      }

      width = data.readInt();
      height = data.readInt();
      imageCount = 1;
   }


   private void getBMPImageInfo(DataInputStream data, long fileLength) throws IOException
   {
      int noOfPixels;
      int colorsUsed         = 0;
      int bitsPerPixel       = 0;
      int compression        = 0;
      int sizeOfBitmap       = 0;
      // These are set before the "BM" check, so even a file that fails it reports one image and
      // depth 0.
      imageCount             = 1;
      depth                  = 0;
      delay                  = -1;

      // Read file header, first 2 bytes should be 'B' 'M'
      short fileType = Short.reverseBytes(data.readShort());

      if (fileType != BMP_FILETYPE)
         return;

      // These reads consume the rest of the 14-byte file header (2+4+2+2+4), leaving the stream at
      // the info header's size field.
      int fileSize         = data.readInt();
      short reserved1      = data.readShort();
      short reserved2      = data.readShort();
      int bitmapOffset     = data.readInt();
      // Only this field is byte-swapped here; a size other than 12, 40 or 108 ends parsing with
      // width and height still -1.
      int size             = Integer.reverseBytes(data.readInt());
      boolean invertedData = false;
      boolean done         = false;

      // What type of bmp file is this?
      boolean topDown = false;

      // Each readVersion method sets width and height and returns true when height is negative,
      // which stops this method.
      if (size == BMP_VERSION_2X)
         done = readVersion2x(data);
      else if (size == BMP_VERSION_3X)
         done = readVersion3x(data);
      else if (size == BMP_VERSION_4X)
         done = readVersion4x(data);
      else
         return;

      if (done)
         return;

      noOfPixels = width * height;

      /* Number of bytes required to represent one row of data */
      int lineByteWidth = ((width * bitsPerPixel) + 31) /32 * 4;
      int imageDataSize = imageDataSize = (sizeOfBitmap != 0) ? sizeOfBitmap
                                       : lineByteWidth * height;

      // With no explicit count, a palette format implies 2^bits colours, e.g. 8 bits gives 256,
      // and 16 or more bits gives 0.
      int actualColorsUsed = (colorsUsed != 0) ? colorsUsed : ((bitsPerPixel < 16) ? 1 << bitsPerPixel : 0);
   }


   /**
    * This reader consumes no bytes, so width and height stay -1; the readers for ICO, PCX, PNG,
    * PSD, TARGA and TIFF behave the same way.
    */
   private void getCURImageInfo(DataInputStream data, long fileLength) throws IOException
   {
      depth  = 0;
      delay  = -1;
      imageCount = 1;
   }


   /**
    * Sets nothing, so a GIF keeps every default, including an image count of 0.
    */
   private void getGIFImageInfo(DataInputStream data, long fileLength) throws IOException
   {
   }


   private void getICOImageInfo(DataInputStream data, long fileLength) throws IOException
   {
      depth  = 0;
      delay  = -1;
      imageCount = 1;
   }


   private void getJPEGImageInfo(DataInputStream data, long fileLength) throws IOException
   {
      int index = 0;
      int marker = 0;

      // Scans for a 0xFF start-of-frame marker (0xC0 to 0xCF, except 0xC4, 0xC8 and 0xCC). An end
      // of file before the marker throws out to the constructor.
      while (index < fileLength - 10L) {
         // When marker already holds 0xFF, the first read is skipped, so fill bytes are handled;
         // e.g. FF FF C0 reads FF, takes the second FF as a non-frame marker, then on the next
         // pass reads C0 as the marker.
         if (marker != 0xFF && nextByte(data) != 0xFF)
            index++;
         else if (!isStartOfFrame(marker = nextByte(data)))
            index++;
         else {
            // The frame header gives a 2-byte segment length, then a precision byte stored as
            // depth, then height and width as big-endian 16-bit values.
            short length = data.readShort();
            depth        = nextByte(data);
            height       = data.readShort();
            width        = data.readShort();
            int channels = nextByte(data);
            break;
         }
      }

      // This is set even when the scan reaches the end limit without a frame marker, in which case
      // width and height stay -1.
      imageCount = 1;
   }


   private boolean isStartOfFrame(int marker)
   {
      // 0xC4, 0xC8 and 0xCC fall in the range but, under the JPEG standard, mark other segment
      // types rather than a frame header.
      return marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC;
   }


   private void getPCXImageInfo(DataInputStream data, long fileLength) throws IOException
   {
      depth  = 0;
      delay  = -1;
      imageCount = 1;
   }


   private void getPNGImageInfo(DataInputStream data, long fileLength) throws IOException
   {
      depth  = 0;
      delay  = -1;
      imageCount = 1;
   }


   private void getPSDImageInfo(DataInputStream data, long fileLength) throws IOException
   {
      depth  = 0;
      delay  = -1;
      imageCount = 1;
   }


   private void getTARGAImageInfo(DataInputStream data, long fileLength) throws IOException
   {
      depth  = 0;
      delay  = -1;
      imageCount = 1;
   }


   private void getTIFFImageInfo(DataInputStream data, long fileLength) throws IOException
   {
      depth  = 0;
      delay  = -1;
      imageCount = 1;
   }


   private int nextByte(DataInputStream data) throws IOException
   {
      // readByte is signed, so 0xFF would come back as -1; masking yields 0 to 255, which lets the
      // 0xFF and marker-range comparisons work.
      dataByte = (int)(data.readByte() & 0xff);
      return dataByte;
   }


   /**
    * This is -1 when no reader determined a width.
    */
   public int getWidth()
   {
      return width;
   }


   public int getHeight()
   {
      return height;
   }


   public int getDepth()
   {
      return depth;
   }


   public int getDelay()
   {
      return delay;
   }


   /**
    * This is 0 when no reader ran, e.g. for an unknown mime type, a GIF, or a path that is not a
    * regular file.
    */
   public int getImageCount()
   {
      return imageCount;
   }


   /**
    * This header form stores width and height as little-endian 16-bit values, swapped and then
    * sign-extended to int.
    */
   boolean readVersion2x(DataInputStream data) throws IOException
   {
      width  = Short.reverseBytes(data.readShort());
      height = Short.reverseBytes(data.readShort());
      int planes = data.readUnsignedShort();  // 1 plane
      int bpp    = data.readUnsignedShort();
      int bmpVersion = 2;

      return height < 0;
   }


   /**
    * Width and height are little-endian 32-bit values, swapped after reading.
    */
   boolean readVersion3x(DataInputStream data) throws IOException
   {
      width           = Integer.reverseBytes(data.readInt());
      height          = Integer.reverseBytes(data.readInt());
      int planes      = data.readUnsignedShort();
      int bitsPerPixel = data.readUnsignedShort();
      int compression = data.readInt();
      int sizeOfData  = data.readInt();
      int hRes        = data.readInt();
      int vRes        = data.readInt();
      int colorsUsed  = data.readInt();
      int colorsImportant = data.readInt();
      int redMask     = 0;
      int greenMask   = 0;
      int blueMask    = 0;
      int alphaMask   = 0;

      // With compression 3, three colour masks follow the header and are read from the stream.
      if (compression == 3) {     // BMPG_BI_BITFIELDS
         redMask     = data.readInt();
         greenMask   = data.readInt();
         blueMask    = data.readInt();
      }
      else {                       // BMPG_BI_RGB
         if (bitsPerPixel == 16) {
            // For 16-bit data without masks, the defaults give 5 bits per channel: red in bits
            // 10–14 (0x7C00), green in bits 5–9, blue in bits 0–4.
            redMask     = 31 << 10;
            greenMask   = 31 << 5;
            blueMask    = 31;
         }
      }

      int bmpVersion = 3;

      return height < 0;
   }


   boolean readVersion4x(DataInputStream data) throws IOException
   {
      width                = Integer.reverseBytes(data.readInt());
      height               = Integer.reverseBytes(data.readInt());
      int planes           = data.readUnsignedShort(); /* # planes -- must be 1 */
      // The bit count is swapped and masked to 0–65535; e.g. bytes 18 00 yield 24.
      depth                = Short.reverseBytes(data.readShort()) & 0xffff;

      int compression      = data.readInt();
      int sizeOfBitmap     = data.readInt();
      int hRes             = data.readInt();
      int vRes             = data.readInt();
      int colorsUsed       = data.readInt();
      int colorsImportant  = data.readInt();
      int redMask          = data.readInt();
      int greenMask        = data.readInt();
      int blueMask         = data.readInt();
      int alphaMask        = data.readInt();
      int csType           = data.readInt();
      int redX             = data.readInt();
      int redY             = data.readInt();
      int redZ             = data.readInt();
      int greenX           = data.readInt();
      int greenY           = data.readInt();
      int greenZ           = data.readInt();
      int blueX            = data.readInt();
      int blueY            = data.readInt();
      int blueZ            = data.readInt();
      int gammaRed         = data.readInt();
      int gammaGreen       = data.readInt();
      int gammaBlue        = data.readInt();
      int bmpVersion = 4;

      return height < 0;
   }

}
