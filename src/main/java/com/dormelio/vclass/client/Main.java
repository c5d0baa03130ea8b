/*
 * Prepares the client launch by stripping "-locale" pairs and "-XB:" branding arguments from the
 * command line and applying them as the default locale and as branding overrides. The thread's
 * run() then passes the remaining arguments, the branding I18n and the edition options to
 * VClass.launch. The static block sets a Mac window property and rejects runtimes older than Java
 * 1.4 before any instance exists. main() runs checkLocale before the constructor, so the default
 * locale is already set when branding is built.
 */
package com.dormelio.vclass.client;

import com.dormelio.compatibility.CThread;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.VersionManager;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Pre-launch handler for the client. Can be used to validate the Java runtime,
 * initialize the Java-specific handling of the application and, through the
 * <code>branding</code> object, supply a customized "skin" for visual display.
 *
 *
 */
public class Main extends CThread
{
   private static final String               BRANDING_PREFIX = "-XB:";
   /**
    * Maps each accepted branding argument name to the property key that it overrides in the
    * branding I18n.
    */
   private static final HashMap              brandingArgs;

   static
   {
      // Turn off forced safe programmatic window positioning on the Mac.
      System.getProperties().put("apple.awt.window.position.forceSafeProgrammaticPositioning", "false");

      // A throw from a static initializer makes class initialization fail, so Main cannot be used
      // on an older runtime.
      if (!Platform.checkJavaVersion("1.4+"))
      {
         throw new RuntimeException("Incompatible Java version: " +
                                       System.getProperty("java.version"));
      }

      // Assemble list branding cmdline arg names and their corresponding props.
      brandingArgs = new HashMap();
      brandingArgs.put("siteIcon", "VClass.webSiteIcon");
      brandingArgs.put("siteURL", "VClass.webSiteURL");
      brandingArgs.put("siteTip", "VClass.webSiteTip");
      brandingArgs.put("title", "VClass.titlePrefix");
      brandingArgs.put("supportURL", "VClass.supportURL");
      brandingArgs.put("participantHelp", "VClass.participantHelpURL");
      brandingArgs.put("moderatorHelp", "VClass.chairHelpURL");
   }

   private String[]                          args;
   private Map                               editionOptions;
   private I18n                              branding = new I18n(this);

   public Main(String[] args)
   {
      this(args, null);
   }

   public Main(String[] args, Map options)
   {
      super("Main");
      this.editionOptions = options;

      // Collect branding options.
      LinkedList arglist = new LinkedList();

      for (int i = 0; i < args.length; i++)
      {
         String arg = args[i];

         // Example: "-XB:title=Acme" gives key "title" and value "Acme", which overrides
         // "VClass.titlePrefix". A known prefix with an unknown key is dropped. Without an '='
         // after the first character, the argument is passed on unchanged.
         if (arg.startsWith(BRANDING_PREFIX))
         {
            String key = arg.substring(BRANDING_PREFIX.length());
            int eq = key.indexOf('=');

            if (eq > 0)
            {
               String value = key.substring(eq + 1);

               key = key.substring(0, eq);

               if (brandingArgs.containsKey(key))
               {
                  branding.override((String)brandingArgs.get(key), value);
               }
            }
            else
            {
               arglist.add(arg);
            }
         }
         else
         {
            arglist.add(arg);
         }
      }

      // Only the arguments not consumed as branding options reach VClass.launch.
      this.args = (String[])arglist.toArray(new String[0]);

      VersionManager verMgr = VersionManager.getInstance();

      verMgr.registerProduct(this);
   }

   /**
    * Starts the client: "-locale" pairs set the default locale, and the
    * other arguments go to the client.
    */
   public static void main(String[] args)
   {
      new Main(checkLocale(args)).start();
   }

   public void run()
   {
      // The launch goes through Debug.swingInvokeLater, so VClass.launch runs inside that Runnable
      // rather than directly on this thread.
      Debug.swingInvokeLater(new Runnable()
         {
            public void run()
            {
               VClass.launch(args, branding, editionOptions);
            }
         });
   }

   /**
    * Removes each "-locale" flag and its value from the arguments and sets the JVM default locale
    * from that value, keeping the order of every other argument.
    */
   protected static String[] checkLocale(String[] args)
   {
      LinkedList arglist = new LinkedList();

      for (int i = 0; i < args.length; i++)
      {
         String arg = args[i];

         if (arg.equals("-locale"))
         {
            String lang = "";
            String country = "";
            String variant = "";
            String value;

            try
            {
               // The pre-increment consumes the value so it is not passed on. A trailing "-locale"
               // with no value is kept as an ordinary argument.
               value = args[++i];
            }
            catch (IndexOutOfBoundsException oobx)
            {
               arglist.add(arg);
               continue;
            }

            StringTokenizer parser = new StringTokenizer(value, "_");

            // Tokens fill language, country and variant in order, and missing parts stay empty.
            // For example, "fr_CA" gives Locale("fr", "CA", "").
            try
            {
               lang = parser.nextToken();
               country = parser.nextToken();
               variant = parser.nextToken();
            }
            catch (NoSuchElementException nsx)
            {
               // Missing parts stay empty.
            }

            if (lang != null)
            {
               Locale.setDefault(new Locale(lang, country, variant));
            }
         }
         else
         {
            arglist.add(arg);
         }
      }

      return (String[])arglist.toArray(new String[0]);
   }
}
