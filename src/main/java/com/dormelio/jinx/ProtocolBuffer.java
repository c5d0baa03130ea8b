package com.dormelio.jinx;

import com.dormelio.net.AsyncEndpoint;
import com.dormelio.util.Debug;
import com.dormelio.util.ObjectPool;
import com.dormelio.util.PooledObject;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;

/**
 * Pooled byte container for protocol messages. Headers are prepended and payload appended to one
 * ByteList, content, so the header added last ends up first. writingHeader blocks only a second
 * header write and writingPayload only a second payload write; readFrom and clone refuse while
 * either is set.
 */
public class
   ProtocolBuffer
   extends PooledObject
   implements
      Cloneable, ProtocolIOListener, ByteListCloseListener
{
   /**
    * <p>A pool used to allocate headers when added to outgoing messages, or
    * when headers are extracted from incoming messages.</p>
    */
   private static BytePool hdrPool = new BytePool((byte)0);

   /**
    * <p>A pool used to allocate payload areas when added to outgoing messages,
    * or when payloads are extracted from incoming messages.</p>
    */
   private static BytePool bodyPool = new BytePool((byte)1);

   /**
    * <p>Pool lock mutex for protecting critical pool resources.</p>
    */
   private static Object bufferPoolLock = new Object();

   /**
    * <p>The pooled object management.</p>
    */
   private static volatile ObjectPool bufferPool = null;

   /**
    * <p>A simple flag set to prevent further pool lookups if
    * <code>ObjectPool.isEnabled()</code> is false.</p>
    */
   private static volatile boolean unpooled = false;

   private static ProtocolBuffer
      alloc()
   {
      ObjectPool newPool;

      /*
       * Check to see if the pool is enabled.  If it has not yet been
       * checked, we'll do so now.  If it is not enabled, we short-circuit
       * and create unpooled instances.
       */
      if (unpooled)
      {
         // Pooling was found disabled on an earlier call, so plain instances are made without
         // taking the lock.
         return(new ProtocolBuffer());
      }
      if (bufferPool == null)
      {
         synchronized(bufferPoolLock)
         {
            // Pooling is checked only until a pool exists; once bufferPool is set it is not asked
            // again.
            if (ObjectPool.isEnabled())
            {
               /*
                * Check for the init again so we don't end up creating
                * multiple buffer pools.
                */
               if (bufferPool == null)
               {
                  newPool = ObjectPool.getInstance(
                     (protocolBufferClass == null) ? (
                        protocolBufferClass =
                           loadClass("com.dormelio.jinx.ProtocolBuffer")
                     ) : (
                        protocolBufferClass
                     )
                  );

                  /*
                   * Do this one operation so the pool is only looked
                   * at the one time.
                   */
                  bufferPool = newPool;
               }
            }
            else
            {
               // Recorded so later calls return at the top; dispose also checks this flag and does
               // nothing for these instances.
               unpooled = true;

               return(new ProtocolBuffer());
            }
         }
      }

      return((ProtocolBuffer)(bufferPool.alloc()));
   }

   /**
    * <p>Returns an empty protocol buffer instance that can be subsequently
    * appended to or used otherwise as needed.</p>
    *
    * @return an empty protocol buffer instance that can be subsequently
    * appended to or used otherwise as needed.
    */
   public static ProtocolBuffer
      getInstance()
   {
      ProtocolBuffer buf;

      buf = alloc();
      // A fresh body list, so the new buffer starts at length 0.
      buf.setContent(bodyPool.getList());

      return(buf);
   }

   /**
    * <p>Returns a protocol buffer instance containing the given byte array.</p>
    *
    * @param payload the contents to be wrapped by the protocol buffer.
    *
    * @return a protocol buffer instance containing the given byte array.
    *
    * @throws NullPointerException if the given array is null.
    */
   public static ProtocolBuffer
      getInstance(byte[] payload)
   {
      ProtocolBuffer buf;
      ByteList list;

      buf = alloc();
      list = bodyPool.getList();

      try
      {
         list.write(payload, 0, payload.length);
      }
      catch (IOException ex)
      {
         // A failed write is logged and the buffer is still returned with whatever bytes the list
         // took.
         Debug.exception(buf, "<init>", ex, true);
      }

      buf.setContent(list);

      return(buf);
   }

   /**
    * <p>Returns a protocol buffer instance containing a sub-set of the given
    * array's bytes.</p>
    *
    * @param payload the contents to be wrapped by the protocol buffer.
    * @param off the offset within the byte array containing the first byte
    * to be copied into the protocol buffer
    * @param len the number of bytes, beginning with the indicated offset, to
    * be copied into the protocol buffer.
    *
    * @return a protocol buffer instance containing a sub-set of the given
    * array's bytes.
    *
    * @throws NullPointerException if the given array is null.
    */
   public static ProtocolBuffer
      getInstance(byte[] payload, int off, int len)
   {
      ProtocolBuffer buf;
      ByteList list;

      buf = alloc();
      list = bodyPool.getList();

      try
      {
         list.write(payload, off, len);
      }
      catch (IOException ex)
      {
         Debug.exception(buf, "<init>", ex, true);
      }

      buf.setContent(list);

      return(buf);
   }

   /**
    * <p>Returns a protocol buffer instance wrapping the given ByteList.</p>
    *
    * @param lst the list to be wrapped by the protocol buffer.
    *
    * @return a protocol buffer instance wrapping the given ByteList.
    */
   private static ProtocolBuffer
      getInstance(ByteList lst)
   {
      ProtocolBuffer buf;

      buf = alloc();
      // The list becomes owned by the new buffer as is; getNextSegment relies on this.
      buf.setContent(lst);

      return(buf);
   }

   /**
    * <p>Content accumulated in the protocol buffer.</p>
    */
   private ByteList content = null;

   /**
    * <p>An internal flag indicating that the header is being written.  This
    * is used to prevent writing to the content portion of the message until
    * the header has been completely written.</p>
    */
   private volatile boolean writingHeader = false;

   /**
    * <p>An internal flag indicating that the payload content is being written.
    * This is used to prevent writing to the header portion of the message while
    * the payload is still being written.</p>
    */
   private volatile boolean writingPayload = false;

   /**
    * <p>A signature value taken from the content list's generation when the
    * content is set.</p>
    */
   private long signature;

   /**
    * <p>Set once during each initialization so the common case of doing no
    * validation won't have to be repeatedly checked.</p>
    */
   private boolean doValidate = false;

   /**
    * <p>The endpoint from which our data is being read.  The presence of this
    * value being non-null implies an asychronous read operation is in
    * progress</p>
    */
   private AsyncEndpoint ioEndpoint = null;

   /**
    * <p>An optional listener notified when reading from our endpoint is
    * complete.</p>
    */
   private ProtocolIOListener ioListener = null;

   /**
    * <p>The length of the payload data, if reading.</p>
    */
   private int payloadLen = 0;

   /**
    * <p>A temporary holder for the header while it is being read.</p>
    */
   private ByteList hdr = null;

   /**
    * <p>Performs instance initialization prior to publication by the object
    * pool.</p>
    */
   public void
      poInit()
   {
      // super.poInit runs first; doValidate is then read once per initialisation, so changing
      // BYTELIST_CHECK affects only instances initialised afterwards.
      super.poInit();

      /*
       * For performance, we do this here just once if desired.
       */
      doValidate = DebugFlags.BYTELIST_CHECK.show();

      /*
       * Paranoia for reused instances.
       */
      writingHeader = false;
      writingPayload = false;
   }

   /**
    * <p>Performs instance cleanup prior to release back into the object pool.</p>
    */
   public void
      poCleanup()
   {
      // References are dropped, not disposed; dispose releases content itself before returning the
      // instance.
      content = null;
      ioListener = null;
      hdr = null;
   }

   private void
      setContent(ByteList list)
   {
      content = list;
      // The list's generation at attach time; validate hands it back to content.validate on every
      // access while BYTELIST_CHECK is on.
      signature = content.poGetGeneration();
   }

   /**
    * <p>Return the number of bytes currently allocated for this protocol
    * buffer.</p>
    *
    * @return the number of bytes currently allocated for this protocol
    * buffer.
    */
   public int
      getSize()
   {
      if (doValidate)
      {
         validate();
      }

      // Counts every byte in content, headers included.
      return(content.getLength());
   }

   /**
    * <p>Computes the CRC32 of the contents of this protocol buffer.</p>
    *
    * @return the computed CRC value.
    */
   public int
      getCRC()
   {
      return(getCRC(new CRC32()));
   }

   /**
    * <p>Computes the CRC32 of the contents of this protocol buffer using the
    * supplied CRC32 instance.</p>
    *
    * @param crc the preallocated CRC32 instance to be used in computing the
    * CRC.
    *
    * @return the computed CRC value.
    */
   public int
      getCRC(CRC32 crc)
   {
      return(content.getCRC(crc));
   }

   /**
    * <p>Prepares the message for header output.  This will disallow writes to
    * the payload between this call and the close of the returned stream.</p>
    *
    * @return an output stream to which header data can be written and which
    * will subsequently be pre-pended to the existing content.  The stream
    * instance returned will be a DataOutputStream instance.  The old stream
    * should not be used after the new stream is closed.
    */
   public DataOutputStream
      addHeader()
   {
      if (writingHeader)
      {
         Debug.error(
            this, "addHeader",
               "An attempt was made to start a second header while one was " +
               "still being written"
         );

         // Callers must check for null: a second header while one is open is refused.
         return(null);
      }

      if (doValidate)
      {
         validate();
      }

      writingHeader = true;

      // The header goes into its own list and joins content only when the stream is closed, in
      // streamClosed.
      ByteList hdr = hdrPool.getList();
      ByteListOutputStream stream = hdr.getOutputStream();

      stream.setCloseListener(this);

      // Closing the returned stream closes the ByteListOutputStream, which reaches streamClosed,
      // and returns the wrapper to its pool; until then writingHeader stays set.
      return(PooledDataOutputStream.getInstance(stream));
   }

   /**
    * <p>Pre-pends the given data to the existing content.</p>
    *
    * @param data the header content to be pre-pended to the existing content.
    */
   public void
      addHeader(byte[] data)
   {
      if (writingHeader)
      {
         Debug.error(
            this, "addHeader",
               "An attempt was made to start a second header while one was " +
               "still being written"
         );

         return;
      }

      if (doValidate)
      {
         validate();
      }

      writingHeader = true;

      ByteList hdr = hdrPool.getList();

      try
      {
         hdr.write(data, 0, data.length);
         // Each header goes in front of what is there: addHeader(A) then addHeader(B) gives B, A,
         // payload.
         content.prepend(hdr);
      }
      catch (IOException ex)
      {
         Debug.exception(this, "addHeader", ex, true);
      }

      // Cleared even after a failed write.
      writingHeader = false;
   }

   /**
    * <p>Prepares the message for payload output.  This will disallow writes to
    * the header between this call and the close of the returned stream.</p>
    *
    * @return an output stream to which payload data can be written and which
    * will subsequently be appended to the existing content.  The stream
    * instance returned will be a DataOutputStream instance.  The old stream
    * should not be used after the new stream is closed.
    */
   public DataOutputStream
      addPayload()
   {
      if (writingPayload)
      {
         Debug.error(
            this, "addPayload",
               "An attempt was made to start a second block of payload while " +
               "one was still being written"
         );

         return(null);
      }

      if (doValidate)
      {
         validate();
      }

      writingPayload = true;

      // Unlike a header, payload is written straight into content, which streamClosed uses to tell
      // the two apart.
      ByteListOutputStream stream = content.getOutputStream();

      stream.setCloseListener(this);

      return(PooledDataOutputStream.getInstance(stream));
   }

   /**
    * <p>Appends the given data to the existing content.</p>
    *
    * @param payload the content to be appended to the existing buffer.
    */
   public void
      addPayload(byte[] payload)
   {
      if (writingPayload)
      {
         Debug.error(
            this, "addPayload",
               "An attempt was made to start a second block of payload while " +
               "one was still being written"
         );

         return;
      }

      if (doValidate)
      {
         validate();
      }

      writingPayload = true;

      try
      {
         content.write(payload, 0, payload.length);
      }
      catch (IOException ex)
      {
         Debug.exception(this, "addPayload", ex, true);
      }

      writingPayload = false;
   }

   /**
    * <p>Appends the contents of the prescribed buffer to the current end
    * of this buffer.  The given buffer's content is taken over by this
    * buffer.</p>
    *
    * @param buf the buffer to be appended to the current buffer.
    */
   public void
      addPayload(ProtocolBuffer buf)
   {
      if (writingPayload)
      {
         Debug.error(
            this, "addPayload",
               "An attempt was made to start a second block of payload while " +
               "one was still being written"
         );

         return;
      }

      if (doValidate)
      {
         validate();
      }

      writingPayload = true;
      content.append(buf.content);
      writingPayload = false;

      // content now owns the list; clearing buf's reference keeps buf.dispose from releasing it
      // too. buf itself is not disposed here.
      buf.content = null;
   }

   /**
    * <p>Allocates a stream to read the first <code>hdrLen</code> bytes in the
    * buffer as a header.</p>
    *
    * <p><b>WARNING:</b> The returned stream is based on the live content of
    * this instance, and thus subsequent 'add' operations will cause undefined
    * results.</p>
    *
    * @param hdrLen the length of the header to be read.
    *
    * @returns a DataInputStream for reading from this buffer.
    *
    * @see #readPayload
    */
   public DataInputStream
      readHeader(int hdrLen)
   {
      if (doValidate)
      {
         validate();
      }

      return(PooledDataInputStream.getInstance(content.getInputStream(hdrLen)));
   }

   /**
    * <p>Allocates a stream to read the payload portion of this buffer.</p>
    *
    * <p><b>WARNING:</b> The returned stream is based on the live content of
    * this instance, and thus subsequent 'add' operations will cause undefined
    * results.</p>
    *
    * @returns a DataInputStream for reading from this buffer.
    *
    * @see #readHeader
    */
   public DataInputStream
      readPayload()
   {
      if (doValidate)
      {
         validate();
      }

      return(PooledDataInputStream.getInstance(content.getInputStream()));
   }

   /**
    * <p>Exports the current payload portion of this buffer to a byte array.</p>
    *
    * @return a byte array containing a snapshot of the payload portion of this
    * buffer.
    */
   public byte[]
      getPayload()
   {
      if (doValidate)
      {
         validate();
      }

      // The array covers all of content, so any header already prepended is included.
      byte[] payload = new byte[content.getLength()];

      try
      {
         content.read(0, payload, 0, content.getLength());
      }
      catch (IOException ex)
      {
         Debug.exception(this, "getPayload", ex, true);
      }

      return(payload);
   }

   /**
    * <p>Returns the number of 500-byte fragments needed to completely send the
    * message.</p>
    *
    * <p>This is done here so that network code can be portable and not require
    * its own logic for performing this task.</p>
    *
    * @return the number of 500-byte fragments needed to transmit the current
    * contents of this buffer.
    */
   public int
      getSegmentCount()
   {
      if (doValidate)
      {
         validate();
      }

      // One per 500-byte block, a shorter last block included: 1200 bytes give 3.
      return(content.getBlockCount(500));
   }

   /**
    * <p>Removes the next segment of up to 500 bytes from the current buffer
    * and returns this in a new buffer.  Once the current content is no longer
    * valid, it is disposed of.</p>
    *
    * @return a ProtocolBuffer containing the next fragment in the series.
    */
   public ProtocolBuffer
      getNextSegment()
   {
      ProtocolBuffer msg;
      ByteList list;

      if (doValidate)
      {
         validate();
      }

      // Removes up to 500 bytes from the front of content; with 1200 bytes, successive calls yield
      // 500, 500 and 200.
      list = content.extractBlock(500);

      if (!content.isValid())
      {
         content.dispose();
         // Once exhausted, content is released and nulled; after the last segment, dispose still
         // works because it skips a null content.
         content = null;
      }

      // The segment is a separate pooled buffer owning the extracted list.
      msg = getInstance(list);

      return(msg);
   }

   /**
    * <p>Returns a copy of this protocol buffer with a copy of its
    * contents.</p>
    */
   public Object
      clone()
   {
      if (doValidate)
      {
         validate();
      }

      if (writingHeader)
      {
         // An open header stream holds bytes not yet in content, so a copy taken now would lack
         // them.
         throw new IllegalStateException(
            "Cannot clone a ProtocolBuffer while writing header."
         );
      }

      if (writingPayload)
      {
         throw new IllegalStateException(
            "Cannot clone a ProtocolBuffer while writing payload."
         );
      }

      try
      {
         ProtocolBuffer copy = alloc();
         // The copy gets its own list, and its signature is taken from that list.
         copy.setContent((ByteList)(content.clone()));

         return(copy);
      }
      catch (Exception ex)
      {
         Debug.exception(this, "clone", ex, true);

         return(null);
      }
   }

   /**
    * <p>Releases the content and returns this instance to the pool.  When
    * pooling is disabled, this does nothing.</p>
    */
   public void
      dispose()
   {
      if (unpooled)
      {
         // Unpooled instances keep their content; nothing is released and the object is left for
         // garbage collection.
         return;
      }

      if (content != null)
      {
         if (doValidate)
         {
            validate();
         }

         content.dispose();
         content = null;
      }

      // Content is released before the instance goes back to the pool.
      super.dispose();
   }

   //
   // ByteListCloseListener implementation.
   //

   /**
    * <p>Called when a header or payload stream is closed.  A closed header
    * stream is pre-pended to the content and ends header writing; a closed
    * payload stream ends payload writing.</p>
    */
   public void
      streamClosed(ByteListOutputStream stream)
   {
      ByteList list = stream.getByteList();
      
      if (doValidate)
      {
         validate();
      }

      // Payload streams write into content itself and header streams into a separate hdrPool list,
      // so identity tells which one closed.
      if (list != content)
      {
         /*
          * The closed stream wrote a header, so put it in front of the content.
          */
         content.prepend(list);
         writingHeader = false;
      }
      else
      {
         writingPayload = false;
      }
   }

   /**
    * <p>Writes the content of this buffer to the indicated DataOutput instance.</p>
    *
    * @param output the output stream to which output will be written.
    *
    * @throws IOException on any write error.
    */
   public void
      writeTo(DataOutput output) throws IOException
   {
      if (doValidate)
      {
         validate();
      }

      content.writeTo(output);
   }


   /**
    * <p>Writes the content of this buffer to the indicated byte buffer.</p>
    *
    * @param buf the target byte array.
    * @param off the offset within the target buffer to which the first byte
    * will be written.
    * @param len the number of bytes to be written.
    */
   public void
      writeTo(byte[] buf, int off, int len)
   {
      if (doValidate)
      {
         validate();
      }

      try
      {
         // Copies from the start of content; len must fit both content and buf from off. Failures
         // are logged, not thrown.
         content.read(0, buf, off, len);
      }
      catch (IOException ex)
      {
         Debug.exception(this, "writeTo", ex, true);
      }
      catch (ArrayIndexOutOfBoundsException aioobx)
      {
         // Separates an undersized target from any other index failure: off 10 and len 100 need a
         // buf.length of at least 110.
         if ((off + len) > buf.length)
         {
            Debug.exception(
               this, "writeTo", aioobx, true,
                  "Target buffer too small (byte[" + buf.length + "], " + off +
                  ", " + len + ")"
            );
         }
         else
         {
            Debug.exception(
               this, "writeTo", aioobx, true,
                  "Internal error writing ProtocolBuffer"
            );
         }
      }
   }

   /**
    * <p>Reads the new content from the indicated data input.  A header is
    * pre-pended to the buffer content and payload data is added to the end of
    * the buffer content.</p>
    *
    * @param input the data stream from which the data will be read.
    *
    * @param hdrLen if greater than zero, it indicates the length of the
    * header portion to read from the stream.
    *
    * @param payloadLen the number of bytes of additional data to be
    * read.  If zero or less, no payload bytes are read.
    *
    * @throws IOException on any read error.
    */
   public void
      readFrom(DataInput input, int hdrLen, int payloadLen) throws IOException
   {
      if (doValidate)
      {
         validate();
      }

      if (writingHeader || writingPayload)
      {
         Debug.error(
            this, "readFrom",
               "An attempt was made to start a second header or payload " +
               "block while one was still being written"
         );

         // Refused before touching input, so nothing is consumed from the stream.
         return;
      }

      if (hdrLen > 0)
      {
         writingHeader = true;

         ByteList hdr = hdrPool.getList();

         // The header is read before the payload, so input must carry the header bytes first.
         try
         {
            hdr.readFrom(input, hdrLen);
         }
         catch (IOException ex)
         {
            hdr.dispose();
            writingHeader = false;
            throw ex;
         }
         content.prepend(hdr);

         writingHeader = false;
      }

      if (payloadLen > 0)
      {
         writingPayload = true;
         content.readFrom(input, payloadLen);
         writingPayload = false;
      }
   }

   /**
    * <p>Writes the current data in this protocol buffer to the indicated
    * asynchronous output endpoint.  A protocol buffer does <b>not</b> store
    * header length information in the receiveing logic and this must be
    * known out-of-band.
    *
    * @param ep the write endpoint.
    * @param lst listener to be called when the operation completes.
    *
    * @return true if the write completed immediately, false otherwise.
    *
    * @throws IOException on any write error.
    */
   public boolean
      writeTo(AsyncEndpoint ep, ProtocolIOListener lst) throws IOException
   {
      // lst goes straight to content, so write completion never passes through this buffer; see
      // protocolWriteComplete.
      return(content.writeTo(ep, lst));
   }

   /**
    * <p>Reads the indicated number of bytes from the given endpoint and appends
    * this data to the current contents of the protocol buffer.  If
    * <code>hdrLen</code> is greater than zero, this effectively makes the data
    * read from the source the new header and the old content, if any, the
    * payload.</p>
    *
    * <p><b>WARNING:</b> The given listener is called from the I/O thread, so
    * it must be acceptable for it to continue from that thread.</p>
    *
    * @param ep the read endpoint.
    * @param hdrLen if greater than zero, it indicates the length of the
    * header portion to read from the stream.
    *
    * @param payloadLen the number of bytes of additional data to be
    * read.  If zero or less, no payload bytes are read.
    *
    * @param lst listener called when the operation completes.
    *
    * @return true if the operation complete immediately, false otherwise.
    *
    * @throws IOException on any read error.
    */
   public boolean
      readFrom(
         AsyncEndpoint ep, int hdrLen, int payloadLen, ProtocolIOListener lst
      )
      throws IOException
   {
      boolean done = false;

      if (doValidate)
      {
         validate();
      }

      if (writingHeader || writingPayload)
      {
         Debug.error(
            this, "readFrom",
               "An attempt was made to start a second header or payload " +
               "block while one was still being written"
         );

         // true means finished: the caller will not wait, and lst is never called for this refused
         // read.
         return(true);
      }

      // Holding the monitor keeps protocolReadComplete, which locks this too, from running before
      // ioListener, ioEndpoint and the flags are recorded.
      synchronized(this)
      {
         ioListener = lst;
         ioEndpoint = ep;

         if (hdrLen > 0)
         {
            writingHeader = true;
            // Kept so protocolReadComplete can start the payload read once the header arrives
            // later.
            this.payloadLen = payloadLen;

            hdr = hdrPool.getList();

            // true means the header arrived at once; otherwise hdr stays in the field and
            // completion comes through protocolReadComplete.
            if (hdr.readFrom(ep, hdrLen, this))
            {
               content.prepend(hdr);
               hdr = null;
               writingHeader = false;
            }
         }

         // With the header still pending, the payload read is left to protocolReadComplete.
         if (!writingHeader)
         {
            if (payloadLen > 0)
            {
               writingPayload = true;

               // If this read does not finish at once, writingPayload stays set until
               // protocolReadComplete clears it.
               if (content.readFrom(ep, payloadLen, this))
               {
                  writingPayload = false;
                  done = true;
               }
            }
            else
            {
               done = !writingHeader;
            }
         }

         if (done)
         {
            // Finished immediately: the caller learns this from the return value and lst is not
            // called.
            ioListener = null;
            ioEndpoint = null;
         }
      }

      return(done);
   }

   private void
      validate()
   {
      content.validate(signature);
   }

   /**
    * <p>Supports some debugging and understanding.</p>
    */
   public String
      toString()
   {
      return(
         "ProtocolBuffer[" + content.toString() + "]"
      );
   }

   /**
    * <p>Not supported; this buffer only tracks asynchronous reads.</p>
    */
   public void
      protocolWriteComplete(IOException iox)
   {
      // Writes hand their listener straight to content, so this buffer is never registered for
      // write completion.
      throw new UnsupportedOperationException();
   }

   /**
    * <p>If reading, we want to know if the header read has finished or if
    * everything is done.</p>
    */
   public void
      protocolReadComplete(IOException iox)
   {
      ProtocolIOListener l = null;
      boolean notify = false;

      synchronized(this)
      {
         if (iox == null)
         {
            if (writingHeader)
            {
               content.prepend(hdr);
               writingHeader = false;
               // Set before the payload read starts, so a later completion for that read arrives
               // with only writingPayload set and takes the branch below.
               writingPayload = true;

               if (payloadLen > 0)
               {
                  try
                  {
                     if (content.readFrom(ioEndpoint, payloadLen, this))
                     {
                        writingPayload = false;
                        notify = true;
                     }
                  }
                  catch (IOException x)
                  {
                     // A failure starting the payload read is delivered to the listener like any
                     // completion error.
                     iox = x;
                     notify = true;
                  }
               }
               else
               {
                  // No payload to read, so the read is complete.
                  writingPayload = false;
                  notify = true;
               }
            }
            else if (writingPayload)
            {
               writingPayload = false;
               notify = true;
            }
         }
         else
         {
            notify = true;
            writingHeader = false;
            writingPayload = false;

            // On error a partly read header is released rather than prepended.
            if (hdr != null)
            {
               hdr.dispose();
            }
         }

         // Cleared on every path: after prepend content owns the list, and after dispose it is
         // gone.
         hdr = null;

         if (notify)
         {
            l = ioListener;
            ioListener = null;
            ioEndpoint = null;
         }
      }

      if (l != null)
      {
         // Called outside the lock, on the I/O thread, so the listener runs without holding this
         // buffer's monitor.
         l.protocolReadComplete(iox);
      }
   }

   static Class protocolBufferClass;

   static Class
      loadClass(String className)
   {
      try
      {
         return(Class.forName(className));
      }
      catch (ClassNotFoundException e)
      {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }
}
