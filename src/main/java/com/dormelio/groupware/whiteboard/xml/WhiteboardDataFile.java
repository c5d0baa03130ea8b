package com.dormelio.groupware.whiteboard.xml;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.WhiteboardModel;
import com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.jdom.DefaultJDOMFactory;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.filter.ElementFilter;
import org.jdom.input.SAXBuilder;

/**
 * A whiteboard data file, read in two stages: the XML is first read into a
 * document of {@link WBElement}s, then converted into a
 * {@link WhiteboardModel}.
 * <p>
 * The file holds a <code>whiteboard</code> root element whose
 * <code>screen</code> children are the screens of the whiteboard, in order.
 */
public class WhiteboardDataFile
{
   /** Name of the root element of a whiteboard data file. */
   public static final String ROOT = "whiteboard";

   /** Name of the elements holding the screens of the whiteboard. */
   public static final String SCREEN = "screen";

   private WhiteboardContext context = null;
   private Document document = null;
   private int maxInstances = 0;

   /**
    * Creates an empty data file for a whiteboard.
    *
    * @param context The context of the whiteboard
    */
   public WhiteboardDataFile(WhiteboardContext context)
   {
      this.context = context;
   }

   /**
    * Reads the XML of a whiteboard data file. Every element read is counted,
    * and each one carries its count.
    *
    * @param in The stream to read; it is closed when read
    * @throws JDOMException When the stream does not hold well-formed XML
    * @throws IOException When the stream cannot be read
    */
   public void readDataStream(InputStream in)
      throws JDOMException, IOException
   {
      maxInstances = 0;

      SAXBuilder builder = new SAXBuilder(false);
      builder.setFactory(new DefaultJDOMFactory()
         {
            public Element element(String name, Namespace namespace)
            {
               return new WBElement(name, namespace, ++maxInstances);
            }

            public Element element(String name)
            {
               return element(name, Namespace.NO_NAMESPACE);
            }

            public Element element(String name, String uri)
            {
               return element(name, Namespace.getNamespace(uri));
            }

            public Element element(String name, String prefix, String uri)
            {
               return element(name, Namespace.getNamespace(prefix, uri));
            }
         });
      // do not resolve external entities or fetch an external DTD
      builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
      builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

      try
      {
         document = builder.build(in);
      }
      finally
      {
         in.close();
      }
   }

   /**
    * Returns the number of elements read by the last call to
    * {@link #readDataStream(InputStream)}.
    */
   public int getMaxInstances()
   {
      return maxInstances;
   }

   /**
    * Converts a data file that has been read into the model of its
    * whiteboard. Each element is passed to the progress receiver, in
    * document order, as it is reached.
    *
    * @param file The data file, already read
    * @param context The context of the whiteboard
    * @param progress The receiver of the progress of the conversion
    * @return The model of the whiteboard
    * @throws JDOMException When the file is not a whiteboard data file
    */
   public static WhiteboardModel processJDOM(WhiteboardDataFile file,
         WhiteboardContext context, ProgressUpdate progress)
      throws JDOMException
   {
      Element root = file.document.getRootElement();
      if (!ROOT.equals(root.getName()))
      {
         throw new JDOMException("Not a whiteboard data file, the root element is <"
            + root.getName() + ">");
      }

      progress.setValue((WBElement)root);
      for (Iterator i = root.getDescendants(new ElementFilter()); i.hasNext();)
      {
         progress.setValue((WBElement)i.next());
      }

      return new WhiteboardModel(root.getChildren(SCREEN));
   }
}
