package com.dormelio.groupware.whiteboard.module;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.jdom.DefaultJDOMFactory;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMFactory;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Class that loads an Info.plist file into a simplified DOM.
 *
 */
public class InfoDotPlist
{
   /**
    * Holds the converted top-level dict (the "dict-0" element from buildDom), whose children are
    * named after the plist keys. It is null if the file had no top-level dict, and every getter
    * dereferences it.
    */
   private Element plistRoot = null;

   /**
    * The constructor.
    *
    * @param appPath The path to the application.
    * @param pathIsPlist True if the path is to the Info.plist file.
    * @throws IOException When the Info.plist file can not be opened.
    */
   public InfoDotPlist(String appPath, boolean pathIsPlist)
      throws IOException
   {
      File app = new File(appPath);
      File plistDotInfo;

      // When pathIsPlist is false, appPath is a bundle directory and the file is looked up below
      // it. For example, "/Apps/X.app" becomes "/Apps/X.app/Contents/Info.plist".
      plistDotInfo = pathIsPlist ? app : new File(app, "Contents/Info.plist");
      if (!plistDotInfo.isFile())
         throw new IOException("Application: " + appPath +
            " does not contain an Info.plist");

      // Non-validating, so a DOCTYPE in the file is not checked.
      SAXBuilder builder = new SAXBuilder(false);
      JDOMFactory factory = new DefaultJDOMFactory();
      builder.setFactory(factory);
      // do not resolve external entities or fetch the external DTD
      builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
      builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

      Document plistDoc;
      try
      {
         plistDoc = builder.build(plistDotInfo);
         Element root = plistDoc.getRootElement();
         plistRoot = buildDom(root);
      }
      catch (Exception ex)
      {
         // Any parse or conversion failure reaches the caller as an IOException that carries only
         // the message text; the cause's stack trace is dropped.
         throw new IOException(ex.getMessage());
      }
   }


   /**
    *  convert the root node to a plist node and recurse through the contents.
    *
    * @param root The root node of the plist.
    * @return The root node of the plist.
    */
   private Element buildDom(Element root)
   {
      // Scratch parent only. The top-level dict is added under it as "dict-0", and that child is
      // returned, or null if the plist has no dict.
      Element plistRoot = new Element("plist");

      convertPlist(plistRoot, root);
      return plistRoot.getChild("dict-0");
   }


   /**
    * Recurse through the plist elements and add them to the new dom.
    *
    * @param plistRoot The root of the new plist.
    * @param inputElement The current input element.
    */
   private void convertPlist(Element plistRoot, Element inputElement)
   {
      // The sequence counter is local to each call, so the dicts directly inside one array or dict
      // are numbered dict-0, dict-1 and so on. Values that appear before any key attach to
      // plistRoot itself.
      Element stringElement, dictElement;
      int sequence = 0;
      Element element = plistRoot;
      List children = inputElement.getChildren();
      Element entry;
      for (Iterator iter = children.iterator(); iter.hasNext();)
      {
         entry = (Element)iter.next();
         // Only key, string, boolean, array and dict children are handled. Booleans are stored as
         // the string "true" or "false". Number, date and data values are skipped, so their keys
         // end up with no string child.
         if (entry.getName().equals("key"))
         {
            // The trimmed key text becomes an element name, so JDOM rejects a key that is not a
            // legal XML name; the constructor reports that as an IOException. Duplicate keys
            // become same-named siblings, and getChild sees only the first.
            element = new Element(entry.getTextTrim());
            plistRoot.addContent(element);
         }
         else if (entry.getName().equals("string"))
         {
            stringElement = new Element("string");
            stringElement.addContent(entry.getTextTrim());
            element.addContent(stringElement);
         }
         else if (entry.getName().equals("true") || entry.getName().equals("false"))
         {
            stringElement = new Element("string");
            stringElement.addContent(entry.getName());
            element.addContent(stringElement);
         }
         else if (entry.getName().equals("array"))
         {
            // Array contents are flattened into the current key element. An array of strings
            // becomes several string children of the key, and an array of dicts becomes dict-0,
            // dict-1 and so on under it.
            convertPlist(element, entry);
         }
         else if (entry.getName().equals("dict"))
         {
            dictElement = new Element("dict-" + sequence++);
            convertPlist(dictElement, entry);
            element.addContent(dictElement);
         }
      }
   }



   /**
    * The name of the applications bundle.
    * @return String The application bundle name.
    */
   public String getBundleName()
   {
      return getDictEntry("CFBundleName");
   }

   /**
    * Return the string entry contained in the specified dict.
    * @param keyName The key name of the dict entry.
    * @return The String value in the dict entry.
    */
   public String getDictEntry(String keyName)
   {
      Element exe = plistRoot.getChild(keyName);
      if (exe != null)
      {
         // Returns null both when the key is absent and when it has no string value. For an array
         // of strings, only the first one is returned.
         return exe.getChildText("string");
      }
      else
         return null;

   }


   /**
    * Return the suffixes and mime type for the document types.
    * @param typeStarname The pattern to match a CFBundleTypeName against.
    * @return Suffix/mime-type pairs or 0 lenght array
    */
   public String[][] getDocumentTypes(String typeStarname)
   {
      ArrayList suffixList = new ArrayList();
      ArrayList mimeList = new ArrayList();
      Element nameEntry;
      Element docArray = plistRoot.getChild("CFBundleDocumentTypes");
      if (docArray == null)
         return new String[0][2];
      List types = docArray.getChildren();
      for (Iterator iter = types.iterator(); iter.hasNext();)
      {
         Element entry = (Element)iter.next();
         nameEntry = entry.getChild("CFBundleTypeName");
         // typeStarname is a java.util.regex pattern and must match the whole trimmed type name,
         // for example "Open.*Presentation".
         if (nameEntry != null && Pattern.matches(typeStarname,
            (nameEntry.getChildTextTrim("string"))))
         {
            Element exts = entry.getChild("CFBundleTypeExtensions");
            Element mimes = entry.getChild("CFBundleTypeMIMETypes");
            // Document types lacking either list are skipped entirely.
            if (exts != null && mimes != null)
            {
               suffixList.addAll(getStrings(exts));
               mimeList.addAll(getStrings(mimes));

            }
         }
      }

      // Extensions and MIME types are paired by position across all matching types. For example,
      // extensions [sxi, odp] with MIME types [m1, m2] give {sxi, m1} and {odp, m2}.
      int count = Math.min(suffixList.size(), mimeList.size());
      String[][] result = new String[count][2];
      for (int i = 0; i < count; i++)
      {
         result[i][0] = (String)suffixList.get(i);
         result[i][1] = (String)mimeList.get(i);
      }
      return result;
   }


   /**
    * The name of the applications executable.
    * @return String The name of the executable.
    */
   public String getExecutable()
   {
      return getDictEntry("CFBundleExecutable");
   }


   /**
    * The identifier of the applications bundle.
    * @return String The bundle identifier.
    */
   public String getIdentifier()
   {
      return getDictEntry("CFBundleIdentifier");
   }


   /**
    * The version of the applications info dictionary.
    * @return String The version of the info dictionary.
    */
   public String getInfoDictionaryVersion()
   {
      return getDictEntry("CFBundleInfoDictionaryVersion");
   }


   /**
    * The information string of the applications.
    * @return String The info string.
    */
   public String getInfoString()
   {
      return getDictEntry("CFBundleGetInfoString");
   }


   /**
    * The application bundle package type.
    * @return String The package type.
    */
   public String getPackageType()
   {
      return getDictEntry("CFBundlePackageType");
   }


   /**
    * The root element of the plist.
    * @return Element The root element of the plist.
    */
   public Element getPListRoot()
   {
      return plistRoot;
   }


   /**
    * The short version string of the applications.
    * @return String The short version string.
    */
   public String getShortVersion()
   {
      return getDictEntry("CFBundleShortVersionString");
   }


   /**
    * The application bundle signature.
    * @return String The signature.
    */
   public String getSignature()
   {
      return getDictEntry("CFBundleSignature");
   }


   /**
    * True if the applications requires carbon.
    * @return String The LSRequiresCarbon element value.
    */
   public String requiresCarbon()
   {
      return getDictEntry("LSRequiresCarbon");
   }


   /**
    * Return all of the strings contained within the element.
    * @param arrayRoot The Element to fetch the strings from.
    * @return An arrayList of strings found within the element.
    */
   private ArrayList getStrings(Element arrayRoot)
   {
      ArrayList list = new ArrayList();
      List children = arrayRoot.getChildren("string");
      Element element;
      for (Iterator iter = children.iterator(); iter.hasNext();)
      {
         element = (Element)iter.next();
         // No trim is needed here, because convertPlist already stored trimmed text.
         list.add(element.getText());
      }
      return list;
   }


   /**
    * Return the contents as pretty-printed XML.
    * @see Object#toString()
    */
   public String toString()
   {
      try
      {
         // Prints the converted tree, not the original file. If output fails, the exception
         // message is returned in place of XML.
         XMLOutputter fmt = new XMLOutputter(Format.getPrettyFormat());
         StringWriter out = new StringWriter();
         fmt.output(plistRoot, out);
         String str = out.toString();
         out.close();
         return str;
      }
      catch (IOException ex)
      {
         return ex.getMessage();
      }
   }
}
