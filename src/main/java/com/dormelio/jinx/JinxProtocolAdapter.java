package com.dormelio.jinx;

import java.beans.PropertyChangeEvent;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

public class JinxProtocolAdapter implements JinxProtocol
{
  /**
   * Shared by every adapter and keyed by slash-separated class name. Only resources that were
   * found are stored, so a class without one is searched again on each lookup.
   */
  private static HashMap propMap = new HashMap();

  private LinkedList channels = new LinkedList();
  private LinkedList properties = new LinkedList();
  private String versionProperty = null;
  private String versionString = null;

  /**
   * Creates a new JinxProtocolAdapter object.
   */
  protected JinxProtocolAdapter()
  {
    // This runs before any subclass constructor body. The version property, if any, is therefore
    // the first entry, ahead of the subclass's own defineProperty calls.
    lookupProtocolProperty();
  }

  /**
   * Define a channel so that it is returned from
   * {@link #getChannels channel list} and can be found be {@link
   * #getChannel(String)}.
   *
   * @param chnl The channel name.
   * @param pri The channel's priority.
   */
  protected void defineChannel(String chnl, byte pri)
  {
    channels.add(new JinxProtocolChnl(chnl, pri));
  }

  /**
   * Define a property so that it is returned from {@link #getProperties
   * property list} and can be found be {@link #getProperty(String)}.
   *
   * @param prop The property name.
   * @param scope The scope of the property.
   * @param dft The default the for the property.  Can be <code>null</code>, if
   * the responder is responsible for providing a default value.
   */
  protected void defineProperty(String prop, byte scope, Serializable dft)
  {
    defineProperty(prop, scope, dft, null);
  }

  /**
   * Define a property so that it is returned from {@link #getProperties
   * property list} and can be found be {@link #getProperty(String)}.
   *
   * @param prop The property name.
   * @param scope The scope of the property.
   * @param dft The default the for the property.  Can be <code>null</code>, if
   * the responder is responsible for providing a default value.
   * @param ctl The access controller instance for the property.
   */
  protected void defineProperty(String prop, byte scope, Serializable dft, PropertyAccessController ctl)
  {
    properties.add(new JinxProtocolProp(prop, scope, dft, ctl));
  }

  /**
   * {@inheritDoc}
   */
  public List getChannels()
  {
    // A shallow copy: callers can't change the definitions list, but they share its entries.
    return (List) channels.clone();
  }

  /**
   * {@inheritDoc}
   */
  public JinxProtocolChnl getChannel(String name)
  {
    Iterator i = channels.iterator();

    while (i.hasNext()) {
      JinxProtocolChnl c = (JinxProtocolChnl) i.next();

      // The first match wins, so a later duplicate name is never returned. A null name finds
      // nothing.
      if (c.getName().equals(name)) {
        return c;
      }
    }

    return null;
  }

  /**
   * {@inheritDoc}
   */
  public List getProperties()
  {
    return (List) properties.clone();
  }

  /**
   * {@inheritDoc}
   */
  public JinxProtocolProp getProperty(String name)
  {
    Iterator i = properties.iterator();

    while (i.hasNext()) {
      JinxProtocolProp p = (JinxProtocolProp) i.next();

      if (p.getName().equals(name)) {
        return p;
      }
    }

    return null;
  }

  /**
   * {@inheritDoc}
   */
  public String commandToString(byte cmd)
  {
    return Byte.toString(cmd);
  }

  /**
   * {@inheritDoc}
   */
  public String messageToString(byte cmd, DataInputStream str)
  {
    try {
      return "cmd=" + commandToString(cmd) + ", " + str.available() + " bytes of data.";
    }
    catch (IOException ex) {
      return "cmd=" + commandToString(cmd) + ", unable to read contents...";
    }
  }

  /**
   * {@inheritDoc}
   */
  public ProtocolResponder getResponder()
  {
    return new DefaultProtocolResponder(this);
  }

  /**
   * {@inheritDoc}
   */
  public String getVersionProperty()
  {
    return versionProperty;
  }

  /**
   * {@inheritDoc}
   */
  public String getProtocolVersion()
  {
    return versionString;
  }

  /**
   * Obtain the protocol version property and version string from the
   * Class-name relative {@code protocolVersion} property resource set. The
   * property and string are established by walking up the inheritance chain of
   * the subclass until a version string is found.
   */
  protected void lookupProtocolProperty()
  {
    // Walks up from the runtime class and stops at the first class whose name starts with "java".
    // The nearest class with a protocolVersion entry wins. For com.x.Foo, the resource is
    // com/x/FooVer.properties and the property is "_protocol.com.x.FooVer".
    for (Class cls = getClass(); !cls.getName().startsWith("java"); cls = cls.getSuperclass()) {
      Properties props = getPropertiesFor(cls);

      if (props == null) {
        continue;
      }

      final String prop = "_protocol." + cls.getName() + "Ver";
      String ver = props.getProperty("protocolVersion");

      if (ver != null) {
        versionProperty = prop;
        versionString = ver;
        // The version is defined with scope 1 and a controller that refuses every change.
        defineProperty(prop, (byte) 1, ver, new PropertyAccessController() {
            public boolean propertyChangeAllowed(short by, PropertyChangeEvent chg)
            {
              return false;
            }
          });

        return;
      }
    }
  }

  /**
   * Get cached {@link java.util.Properties} for the specified class.  Use the
   * class's {@link Class#getClassLoader() class loader} to load a set of
   * properties with the same name as the class using extension {@code
   * Ver.properties}.
   *
   * @param cls     the class for which properties are requested
   *
   * @return a {@link java.util.Properties} object based on the specified
   * class's name; or {@code null}.
   */
  private static Properties getPropertiesFor(Class cls)
  {
    ClassLoader loader = null;
    Properties props = null;
    String nm = cls.getName().replace('.', '/');

    // The lock is not held while loading. Two threads may load the same resource, and the last put
    // wins.
    synchronized (propMap) {
      if (propMap.containsKey(nm)) {
        return (Properties) propMap.get(nm);
      }
    }

    if (cls != null) {
      loader = cls.getClassLoader();
    }

    // Classes without their own loader fall back to the system loader.
    if (loader == null) {
      loader = ClassLoader.getSystemClassLoader();
    }

    InputStream istr = null;

    try {
      istr = loader.getResourceAsStream(nm + "Ver.properties");

      if (istr != null) {
        props = new Properties();
        props.load(istr);

        synchronized (propMap) {
          propMap.put(nm, props);
        }
      }
    }
    catch (IOException iox) {
      // A read failure returns null, and nothing is cached for that class.
      props = null;
    }
    finally {
      try {
        if (istr != null) {
          istr.close();
        }
      }
      catch (IOException iox) {
      }
    }

    return props;
  }

}
