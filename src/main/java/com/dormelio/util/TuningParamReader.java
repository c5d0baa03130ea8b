package com.dormelio.util;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * Reads tuning parameters from Elements or Properties. Parameters are
 * mapped to TuningParam instances via TuningParam#get(String). Use
 * TuningParam#addSearchPrefix(String) to supply the package prefixes
 * to be searched.
 */
public class TuningParamReader
{
	/**
	 * Read tuning parameters from a specified Properties instance. Keys
	 * in props that start with prefix are used; the key name (excluding
	 * the leading prefix) will map to a tuning parameter in
	 * TuningParam#get(String). Other keys are ignored.
	 *
	 * @throws UnknownTuningParamException key name cannot be
	 * resolved to a tuning parameter
	 * @throws IllegalArgumentException tuning parameter could not be
	 * assigned from the specified string
	 */
	public static void read(Properties props, String prefix)
		throws UnknownTuningParamException, IllegalArgumentException
	{
		String pfx = prefix;
		// "tuning" and "tuning." select the same keys. For example, "tuning.net.timeout" maps to
		// "net.timeout".
		if (!pfx.endsWith("."))
		{
			pfx = pfx + ".";
		}
		int prefixLen = pfx.length();
		// entrySet covers only entries stored in props itself, not its Properties defaults.
		Iterator i = props.entrySet().iterator();
		// Iteration order is undefined. The first unknown name or bad value throws and stops the
		// loop, while parameters handled before it keep their new values.
		while (i.hasNext())
		{
			Map.Entry e = (Map.Entry) i.next();
			String nm = (String) e.getKey();
			if (nm.startsWith(pfx))
			{
				nm = nm.substring(prefixLen);
				TuningParam p = TuningParam.get(nm);
				p.setValue((String) e.getValue());
			}
		}
	}

	/**
	 * Read tuning parameters from the attributes of the specified Element. The
	 * attribute name will be resolved via TuningParam#get(String).
	 *
	 * @throws UnknownTuningParamException attribute name cannot be
	 * resolved to a tuning parameter
	 * @throws IllegalArgumentException tuning parameter could not be
	 * assigned from the specified string
	 */
	public static void read(Element e) throws UnknownTuningParamException,
		IllegalArgumentException
	{
		Iterator i = e.getAttributes().iterator();
		while (i.hasNext())
		{
			Attribute attr = (Attribute) i.next();
			String nm = attr.getName();
			// Every attribute is treated as a parameter name, so any attribute without a matching
			// parameter throws.
			TuningParam p = TuningParam.get(nm);
			p.setValue(attr.getValue());
		}
	}
}
