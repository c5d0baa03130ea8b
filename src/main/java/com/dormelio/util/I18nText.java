package com.dormelio.util;

import com.dormelio.compatibility.Compatibility;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

/**
 * Support for i18n text.  This class builds on the underlying Internationalization
 * support to provide a class-oriented interface for requesting localized resources.
 * This class is general in that it works for any class whose name resolves to a
 * set of resources.  It is useful as a base class for resource classes that entirely
 * support a facility in a localized manner.
 *
 */
public class I18nText
{
    /** mapping to resource bundle for each package. */
    private static HashMap          rsrcMap = new HashMap();

    /** mapping to resource bundle list for each class. */
    private static HashMap          listMap = new HashMap();

    /** mapping to local resource overrides for this facility. */
    private HashMap                 overrides = new HashMap();

    /** Resource bundles for the packages of this class and its superclasses. */
    private LinkedList              resources = new LinkedList();

    /** name of the context class for the resources in this i18n object. */
    private String                  fullName = null;
    /**
     * Context class whose package and superclass packages supply the bundles. Subclasses also use
     * it to resolve relative resource paths.
     */
    protected Class                 cls = null;

    /**
     * Create a new <code>I18nText</code> for the named class.
     *
     * @param  obj context to associate with properties.
     */
    public I18nText(Object obj)
    {
        // A Class is used as the context itself; any other object contributes its runtime class. A
        // null obj fails with NullPointerException.
        if (obj instanceof Class)
        {
            cls = (Class)obj;
        }
        else
        {
            cls = obj.getClass();
        }
        fullName = cls.getName();
        // The list comes from a per-class-name cache, so every instance for the same class shares
        // one list.
        resources = getResourceList(cls);
    }

    /**
     * Add a local override of resource for the named class.  Overrides are
     * presumed to have translated values so this respects that fact.
     *
     * @param  key key string whose associated string is hidden by the context.
     * @param value value String to use for the key in the context.
     */
    public void override(String key, String value)
    {
        overrides.put(key, value);
    }

    /**
     * Check that the named <code>key</code> is defined in this context of this
     * resource.  The check is made against this class, its superclass(es) and
     * the superclass(es) of this class.
     *
     * @param  key symbolic key to check for.
     *
     * @exception java.util.MissingResourceException when a value for <code>key</code>
     * can't be found.
     */
    public void checkDefined(String key)
    {
        // Overrides are per instance and win over every bundle. A key mapped to null counts as
        // absent.
        String  value = (String)overrides.get(key);

        if (value != null) return;

        // Bundles are tried nearest-package first; a MissingResourceException just moves on to the
        // next one.
        for (Iterator i = resources.iterator(); i.hasNext();)
        {
            try
            {
                ResourceBundle  rsrc = (ResourceBundle)i.next();

                rsrc.getString(key);
                return;
            }
            catch (MissingResourceException ex)
            {
            }
        }

        // Reached only after the overrides and every bundle have missed the key.
        throw(new MissingResourceException("Can't find resource for class "+
                fullName + ", key "+key, fullName, key));
    }

    /**
     * Get the String matching <code>key</code> in this context of this
     * resource.  The request is made against this class, its superclass(es) and
     * the superclass(es) of this class in that order until a match is found or
     * the list is exhausted.
     *
     * @param  key symbolic key to check for.
     *
     * @exception java.util.MissingResourceException when a value for <code>key</code>
     * can't be found.
     */
    public String getString(String key)
    {
        String  value = (String)overrides.get(key);

        if (value != null) return value;

        // The first bundle holding the key wins. Because the list runs nearest-package first, a
        // subclass's package shadows its superclass's.
        for (Iterator i = resources.iterator(); i.hasNext();)
        {
            try
            {
                ResourceBundle  rsrc = (ResourceBundle)i.next();

                return rsrc.getString(key);
            }
            catch (MissingResourceException ex)
            {
            }
        }

        throw(new MissingResourceException("Can't find resource for class "+
                fullName + ", key "+key, fullName, key));
    }

    /**
     * Get the localized string associated with the given key, having the named
     * parameter substituted.  This uses MessageFormat to format the localized
     * string with the given argument.
     *
     * @param  key    key for string to retrieve.
     * @param  arg0   argument object.
     *
     * @return  String localized for the default locale.
     */
    public String getString(String key, Object arg0)
    {
        Object[]    params = new Object[1];

        params[0] = arg0;

        return getFormattedString(key, params);
    }

    /**
     * Get the localized string associated with the given key, having up to two
     * named parameters substituted.  This uses MessageFormat to format the
     * localized string with the given argument.
     *
     * @param  key    key for string to retrieve.
     * @param  arg0   argument object.
     * @param  arg1   second argument object.
     *
     * @return  String localized for the default locale.
     */
    public String getString(String key, Object arg0, Object arg1)
    {
        Object[]    params = new Object[2];

        params[0] = arg0;
        params[1] = arg1;

        return getFormattedString(key, params);
    }

    /**
     * Get the localized string associated with the given key, having up to three
     * named parameters substituted.  This uses MessageFormat to format the
     * localized string with the given argument.
     *
     * @param  key    key for string to retrieve.
     * @param  arg0   argument object.
     * @param  arg1   second argument object.
     * @param  arg2   third argument object.
     *
     * @return  String localized for the default locale.
     */
    public String getString(String key, Object arg0, Object arg1, Object arg2)
    {
        Object[]    params = new Object[3];

        params[0] = arg0;
        params[1] = arg1;
        params[2] = arg2;

        return getFormattedString(key, params);
    }

    /**
     * Get the localized string associated with the given key, having up to four
     * named parameters substituted.  This uses MessageFormat to format the
     * localized string with the given argument.
     *
     * @param  key    key for string to retrieve.
     * @param  arg0   argument object.
     * @param  arg1   second argument object.
     * @param  arg2   third argument object.
     * @param  arg3   fourth argument object.
     *
     * @return  String localized for the default locale.
     */
    public String getString(String key, Object arg0, Object arg1, Object arg2,
        Object arg3)
    {
        Object[]    params = new Object[4];

        params[0] = arg0;
        params[1] = arg1;
        params[2] = arg2;
        params[3] = arg3;

        return getFormattedString(key, params);
    }

    /**
     * Get the localized string associated with the given key, having up to five
     * named parameters substituted.  This uses MessageFormat to format the
     * localized string with the given argument.
     *
     * @param  key    key for string to retrieve.
     * @param  arg0   argument object.
     * @param  arg1   second argument object.
     * @param  arg2   third argument object.
     * @param  arg3   fourth argument object.
     * @param  arg4   fifth argument object.
     *
     * @return  String localized for the default locale.
     */
    public String getString(String key, Object arg0, Object arg1, Object arg2,
        Object arg3, Object arg4)
    {
        Object[]    params = new Object[5];

        params[0] = arg0;
        params[1] = arg1;
        params[2] = arg2;
        params[3] = arg3;
        params[4] = arg4;

        return getFormattedString(key, params);
    }

    /**
     * Get the localized string associated with the given key, having up to six
     * named parameters substituted.  This uses MessageFormat to format the
     * localized string with the given argument.
     *
     * @param  key    key for string to retrieve.
     * @param  arg0   argument object.
     * @param  arg1   second argument object.
     * @param  arg2   third argument object.
     * @param  arg3   fourth argument object.
     * @param  arg4   fifth argument object.
     * @param  arg5   sixth argument object.
     *
     * @return  String localized for the default locale.
     */
    public String getString(String key, Object arg0, Object arg1, Object arg2,
        Object arg3, Object arg4, Object arg5)
    {
        Object[]    params = new Object[6];

        params[0] = arg0;
        params[1] = arg1;
        params[2] = arg2;
        params[3] = arg3;
        params[4] = arg4;
        params[5] = arg5;

        return getFormattedString(key, params);
    }

    /**
     * Get the formatted string by applying the named parameters to the format
     * string associated with the given key.
     *
     * @param  key    key for string to retrieve.
     * @param  params parameters array to use in formatting the message.
     *
     * @return  String localized for the default locale.
     */
    public String getFormattedString(String key, Object[] params)
    {
        // The looked-up string is a MessageFormat pattern: "{0} of {1}" with 3 and 5 gives "3 of
        // 5". Single quotes in the pattern quote text, so a literal apostrophe must be written
        // twice.
        return MessageFormat.format(getString(key), params);
    }

    /**
     * Get an URL with the given name.
     *
     * @param  key the resource key describing the URL.
     *
     * @return URL for the named resource, null if it can't be found.
     */
    public URL getImageUrl(String key)
    {
        URL         url;
        String      path = getString(key);

        // A missing key throws here. A leading "/" means a resource relative to cls; otherwise a
        // full URL is tried first, with a resource relative to cls's package as the fallback. Null
        // is returned when nothing matches.
        if (path.startsWith("/"))
        {
            url = cls.getResource(path);
        }
        else
        {
            try
            {
                url = new URL(path);
            }
            catch (MalformedURLException mux)
            {
                url = cls.getResource(path);
            }
        }

        return url;
    }

    /**
     *  Create a parameter-less message.
     *
     * @param key key for the new message.
     *
     * @return newly-created I18nMessage.
     */
    public I18nMessage getMessage(String key)
    {
        // Checking here makes an undefined key fail when the message is created rather than when
        // it is formatted. fullName is passed as a String context.
        checkDefined(key);
        return new I18nMessage(fullName, key);
    }

    /**
     *  Create a message with a single parameter.
     *
     * @param key      key for the new message.
     * @param arg0     stringifiable argument.
     *
     * @return newly-created I18nMessage.
     */
    public I18nMessage getMessage(String key, Object arg0)
    {
        checkDefined(key);
        // Arguments are stored as their toString text, so a null argument throws
        // NullPointerException.
        return new I18nMessage(fullName, key, arg0.toString());
    }

    /**
     *  Create a message with two parameters.
     *
     * @param key      key for the new message.
     * @param arg0     first stringifiable argument.
     * @param arg1     second stringifiable argument.
     *
     * @return newly-created I18nMessage.
     */
    public I18nMessage getMessage(String key, Object arg0, Object arg1)
    {
        checkDefined(key);
        return new I18nMessage(fullName, key, arg0.toString(), arg1.toString());
    }

    /**
     *  Create a message with three parameters.
     *
     * @param key      key for the new message.
     * @param arg0     stringifiable argument.
     * @param arg1     stringifiable argument.
     * @param arg2     stringifiable argument.
     *
     * @return newly-created I18nMessage.
     */
    public I18nMessage getMessage(String key, Object arg0, Object arg1, Object arg2)
    {
        checkDefined(key);
        return new I18nMessage(fullName, key, arg0.toString(), arg1.toString(), arg2.toString());
    }

    /**
     *  Create a message with four parameters.
     *
     * @param key      key for the new message.
     * @param arg0     stringifiable argument.
     * @param arg1     stringifiable argument.
     * @param arg2     stringifiable argument.
     * @param arg3     stringifiable argument.
     *
     * @return newly-created I18nMessage.
     */
    public I18nMessage getMessage(String key, Object arg0, Object arg1, Object arg2, Object arg3)
    {
        checkDefined(key);
        return new I18nMessage(fullName, key, arg0.toString(), arg1.toString(), arg2.toString(),
            arg3.toString());
    }

    /**
     *  Create a message with five parameters.
     *
     * @param key      key for the new message.
     * @param arg0     stringifiable argument.
     * @param arg1     stringifiable argument.
     * @param arg2     stringifiable argument.
     * @param arg3     stringifiable argument.
     * @param arg4     stringifiable argument.
     *
     * @return newly-created I18nMessage.
     */
    public I18nMessage getMessage(String key, Object arg0, Object arg1, Object arg2, Object arg3,
        Object arg4)
    {
        checkDefined(key);
        return new I18nMessage(fullName, key, arg0.toString(), arg1.toString(), arg2.toString(),
            arg3.toString(), arg4.toString());
    }

    /**
     * Get a list of resources as a string of lines containing key<tt>=</tt>value.
     */
    public String toString()
    {
        StringBuffer    result = new StringBuffer(1024 * 4);

        result.append("# Resources for: " + fullName + "\n");
        for (Iterator i = resources.iterator(); i.hasNext();)
        {
            // A failure anywhere in one bundle drops the rest of that bundle's keys and moves on
            // to the next bundle.
            try
            {
                ResourceBundle  rsrc = (ResourceBundle)i.next();

                result.append("# " + rsrc.getClass().getName() + " @ " + rsrc.hashCode() +
                    ": " + rsrc.toString() + "\n");

                Enumeration     keys = rsrc.getKeys();

                while (keys.hasMoreElements())
                {
                    Object  key = null, val = null;

                    try
                    {
                        key = keys.nextElement();
                        val = rsrc.getObject(key.toString());
                    }
                    catch (Throwable t)
                    {
                        // A value that can't be read is listed as the exception text.
                        val = t.toString();
                    }

                    if (key != null)
                    {
                        // Newlines in values are escaped so each entry stays on one line.
                        result.append(key.toString() + " = " + escapeNewlines(val.toString()) + "\n");
                    }
                }
            }
            catch (Throwable t)
            {
            }
        }

        return result.toString();
    }

    /**
     * Escape \n and \r characters in the given string to literal strings \n
     * and \r, so the result string is safe to print or dump to a file.
     *
     * @param s the string to escape.
     *
     * @return escaped string.
     */
    private String escapeNewlines(String s)
    {
        StringBuffer    result = new StringBuffer((s.length() * 3) / 2);
        // Delimiters come back as tokens so each \n and \r can be replaced in place. A value of a,
        // CR, LF, b becomes the six characters a\r\nb.
        StringTokenizer parser = new StringTokenizer(s, "\n\r", true);

        while (parser.hasMoreTokens())
        {
            String  token = parser.nextToken();

            if ("\n".equals(token))
            {
                result.append("\\n");
            }
            else if ("\r".equals(token))
            {
                result.append("\\r");
            }
            else
            {
                result.append(token);
            }
        }

        return result.toString();
    }

    /**
     * Get a property value interpreted as integer.  Supported formats are
     * decimal, hex with &quot;0x&quot; prefix, hex with &quot;#&quot; prefix.
     *
     * @param  key the property key.
     *
     * @return integer property value.
     */
    public int getInt(String key)
    {
        String  value = getString(key);

        // "0x1F" and "#1F" both give 31, and "42" gives 42. Anything else, including an empty
        // value, throws NumberFormatException.
        if (value.startsWith("0x") || value.startsWith("0X"))
        {
            return Integer.parseInt(value.substring(2), 16);
        }
        else if (value.startsWith("#"))
        {
            return Integer.parseInt(value.substring(1), 16);
        }
        else
        {
            return Integer.parseInt(value);
        }
    }

    /**
     * Get the Class component of an I18nMessage.
     *
     * @param msg message to search in.
     */
    protected static Class getMessageContext(I18nMessage msg)
    {
        // A null msg yields null here, whereas getMessageName requires a non-null msg.
        if (msg != null)
        {
            return msg.getContext();
        }
        else
        {
            return null;
        }
    }

    /**
     * Get the message name component of an I18nMessage.
     *
     * @param msg message to search in.
     */
    protected static String getMessageName(I18nMessage msg)
    {
        return msg.getMessageName();
    }

    /**
     * Get a list of resources for the given class.  This attempts to get a set of
     * resources for the packages of the given class and all of its superclasses.
     * It does so by creating an ordered List of ResourceBundle, beginning with the
     * bundle for the package of cls and continuing through the superclasses.  The
     * scan stops at the first class whose name starts with "java".
     *
     * @param cls class to look up.
     *
     * @return List of ResourceBundle created for the given class.
     */
    private LinkedList getResourceList(Class cls)
    {
        LinkedList  rsrcList = new LinkedList();
        LinkedList  pkgList = new LinkedList();
        Class       scan = cls;
        String      cName = scan.getName();

        // Keyed by class name; the cached list itself is returned, shared by every caller for that
        // name.
        if (listMap.containsKey(cName))
        {
            rsrcList = (LinkedList)(listMap.get(cName));
            if (UtilDebug.RESOURCE_LOAD.show())
            {
                Debug.message(this, "getResourceList", fullName + ": reusing resources for " +
                    cName + ": " + rsrcList.hashCode());
            }
            return rsrcList;
        }

        // Walks cls and its superclasses, stopping at the first class whose name starts with
        // "java" (which includes javax); that class's package is not included. For example, a.b.C
        // extends a.b.D extends x.E extends java.lang.Object gives the packages "a.b" then "x".
        for (String sName = cName; !sName.startsWith("java"); sName = scan.getName())
        {
            int     lastDot = sName.lastIndexOf('.');
            String  pkg;

            // A class in the default package maps to the empty package name.
            if (lastDot < 0)
            {
                pkg = "";
            }
            else
            {
                pkg = sName.substring(0, lastDot);
            }
            // A package reached by several classes in the chain appears once, at its nearest
            // position.
            if (!pkgList.contains(pkg))
            {
                pkgList.addLast(pkg);
            }
            scan = scan.getSuperclass();
        }

        for (Iterator i = pkgList.iterator(); i.hasNext();)
        {
            String          pkg = (String)i.next();
            // Packages without a Strings bundle are left out, so the list can end up empty.
            ResourceBundle  rsrc = getRsrcFor(pkg, cls);

            if (rsrc != null)
            {
                if (UtilDebug.RESOURCE_LOAD.show())
                {
                    Debug.message(this, "getResourceList", fullName + ": including package " +
                        pkg);
                }
                rsrcList.addLast(rsrc);
            }
        }

        if (UtilDebug.RESOURCE_LOAD.show())
        {
            Debug.message(this, "getResourceList", fullName + ": created resources for " +
                cName + ": " + rsrcList.hashCode());
        }
        // An empty list is cached too, so a class without bundles isn't scanned again.
        listMap.put(cName, rsrcList);
        if (rsrcList.isEmpty())
        {
            Debug.message(this, "getResourceList", "No resources available for " + cls.getName());
        }
        return rsrcList;
    }

    /**
     * Get a resource for the given package.  This lives in rsrcMap for later use.
     *
     * @param pkg package string identifying the desired bundle.
     * @param cls class to use as context for the package name.
     *
     * @return ResourceBundle matching package and class, or null if none.
     */
    private static ResourceBundle getRsrcFor(String pkg, Class cls)
    {
        // containsKey rather than get, so a cached null (no bundle) is returned without a new
        // lookup. The cache is keyed by package alone, so the cls given on the first lookup of a
        // package decides the bundle every later caller receives.
        if (rsrcMap.containsKey(pkg))
        {
            return (ResourceBundle)(rsrcMap.get(pkg));
        }

        // "Strings" is the bundle base name looked up within the package.
        ResourceBundle  rsrc = Compatibility.getResourceFor(pkg, "Strings", cls);

        rsrcMap.put(pkg, rsrc);
        return rsrc;
    }
}
