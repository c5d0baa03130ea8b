package com.dormelio.util;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URL;

/**
 * This class manages local and remote access to files. A
 * resource must be described relative to the class or
 * classloader context in which it is to be located.
 */
public class Resource
{
    /** The class or class loader to use to resolve relative path references. */
    private Object context = null;

    /** The resource path. */
    private String relPath;

    /**
     * Create a resource for a path that is relative to the context in
     * which this class was loaded.
     */
    public Resource(String relPath)
    {
        this.relPath = relPath;
    }

    /**
     * Create a resource for a path that is relative to the given context.
     */
    public Resource(Object context, String relPath)
    {
        this.context = context;
        this.relPath = relPath;
    }

    /**
     * Get the resource path originally used to construct this resource.
     */
    public String getPath()
    {
        return relPath;
    }

    /**
     * See if the resource can actually be found using the resource path and
     * context provided during construction.
     *
     * @return <code>true</code> if an input stream can be opened on the
     * resource; <code>false</code> if the resource does not actually exist in
     * this context, or is not open-able (e.g. if the resource is a directory).
     */
    public boolean exists()
    {
        // The resource counts as present only if a stream can be opened on it. The stream is
        // closed straight away.
        URL url = find();
        InputStream stream = null;

        if (url == null)
            return false;
        else {
            try {
                stream = url.openStream();
                stream.close();
                return true;
            }
            catch (IOException ex) {
            }
            catch (NullPointerException ne) {
            }
        }

        return false;
    }

    /** Find the URL for this resource, given current path and context info. */
    public URL find()
    {
        // The path is resolved through the context class, the context loader, or the context
        // object's class. For a class, a path without a leading slash is relative to its package.
        if (context instanceof Class)
            return ((Class<?>)context).getResource(relPath);
        else if (context instanceof ClassLoader)
            return ((ClassLoader)context).getResource(relPath);
        else if (context != null)
            return context.getClass().getResource(relPath);
        else {
            // Without a context, this class's loader is used. A null loader falls back to the
            // system loader.
            ClassLoader cl = getClass().getClassLoader();

            if (cl != null)
                return cl.getResource(relPath);
            else
                return ClassLoader.getSystemResource(relPath);
        }
    }

    /**
     * Read data from the resource into a byte array.
     *
     * @return a byte array containing the resource, or <code>null</code> if
     * the resource could not be found in the current context.
     */
    public byte[] load()
        throws IOException
    {
        URL resourceURL = find();

        if (resourceURL != null) {
            InputStream resourceStm = null;
            // 32 KB is only the starting size; the buffer grows as needed.
            ByteArrayOutputStream dataStm =
                new ByteArrayOutputStream(32 * 1024);
            byte[] resource = null;

            try {
                resourceStm = resourceURL.openStream();
                copy(resourceStm, dataStm);
                resource = dataStm.toByteArray();
            }
            finally {
                // Close failures are ignored so they cannot hide an exception thrown by copy.
                if (resourceStm != null)
                    try {
                        resourceStm.close();
                    }
                    catch (Throwable t) {
                    }

                if (dataStm != null)
                    try {
                        dataStm.close();
                    }
                    catch (Throwable t) {
                    }
            }

            // If execution reaches here, copy completed, so resource is not null.
            if (UtilDebug.RESOURCE.show())
                Debug.message(this, "load", "Read " + resource.length
                    + " bytes from " + relPath);

            return resource;
        }

        return null;
    }

    /**
     * Read a string from the resource.
     *
     * @return the resource data, as a string, or <code>null</code> if the
     * resource could not be found in the current context.
     */
    public String readString()
        throws IOException
    {
        String result = null;
        URL resourceURL = find();

        if (resourceURL != null) {
            // The buffer is sized from length(), which reads the whole resource once more. This is
            // only an initial capacity.
            StringBuffer resbuf = new StringBuffer(length());
            // Bytes are decoded with the platform default charset.
            InputStreamReader reader =
                new InputStreamReader(resourceURL.openStream());

            try {
                int ch;

                while (true) {
                    ch = reader.read();

                    if (ch < 0)
                        break;
                    resbuf.append((char)ch);
                }
            }
            finally {
                reader.close();
            }

            result = resbuf.toString();

            if (UtilDebug.RESOURCE.show())
                Debug.message(this, "readString", "Read " + result.length()
                    + " characters from " + relPath);
        }

        return result;
    }

    /** Get the length, in bytes, of the associated resource. */
    public int length()
    {
        byte[] resource = null;

        // Any failure gives 0, so 0 means missing, unreadable or empty.
        try {
            resource = load();
        }
        catch (Throwable t) {
            return 0;
        }

        if (resource == null)
            return 0;
        else
            return resource.length;
    }

    /**
     * Save an existing resource to a file.
     *
     * @param filePath the path to the file where the resource is to be saved.
     *
     * @throws IOException if the resource cannot be read or written.
     */
    public void save(String filePath)
        throws IOException
    {
        URL resourceURL = find();

        // A resource that cannot be found is silently not saved, and no file is created.
        if (resourceURL == null)
            return;

        File targetFile = new File(filePath);
        FileOutputStream targetStm = null;
        InputStream resourceStm = null;

        try {
            resourceStm = resourceURL.openStream();
            // The target is opened only after the source opened, so a source failure leaves any
            // existing file untouched.
            targetStm = new FileOutputStream(targetFile);

            int nBytes = copy(resourceStm, targetStm);

            if (UtilDebug.RESOURCE.show())
                Debug.message(this, "save", "Saved " + nBytes
                    + " bytes from " + relPath + " to file " + filePath);
        }
        finally {
            if (resourceStm != null)
                try {
                    resourceStm.close();
                }
                catch (Throwable t) {
                }

            if (targetStm != null)
                try {
                    targetStm.close();
                }
                catch (Throwable t) {
                }
        }
    }

    /**
     * Copy data from an input stream to an output stream; if the transfer
     * stalls for too many retries, throw an IOException.
     *
     * @param is the input stream to copy from.
     * @param os the output stream to copy to.
     *
     * @return the number of bytes copied.
     */
    private int copy(InputStream is, OutputStream os)
        throws IOException
    {
        int result = 0;
        int retryCount = 0;
        int nRead = 0;
        byte[] buffer = new byte[4096];

        // Reading stops when read returns -1; an EOFException counts the same as -1.
        while (nRead >= 0) {
            try {
                nRead = is.read(buffer);
            }
            catch (EOFException eofx) {
                nRead = -1;
            }

            if (nRead > 0) {
                retryCount = 0;
                os.write(buffer, 0, nRead);
                result += nRead;
            } else if (nRead == 0) {
                // After four zero-byte reads in a row, each further one sleeps 25 ms times the
                // retry count, from 100 ms up to 300 ms. That adds up to about 1.8 s before the
                // fourteenth zero read throws. Any read that returns data resets the count.
                if (retryCount > 12)
                    throw new IOException("Transfer stalled.");
                else if (retryCount > 3)
                    try {
                        Thread.sleep(25 * retryCount);
                    }
                    catch (InterruptedException ix) {
                        Thread.currentThread().interrupt();
                        throw new InterruptedIOException("Transfer interrupted.");
                    }

                retryCount++;
            }
        }

        // Only flushes; closing the streams is left to the caller.
        os.flush();

        return result;
    }
}
