package com.dormelio.util;

import com.dormelio.compatibility.Compatibility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * Manages all version information for all of the components that make up the
 * product.  This includes registering components that can be queried for their
 * resources to get version and license information.
 */
public class VersionManager
{
	/**
	 * Created eagerly during class initialization. This also runs the i18n field initializer,
	 * which is passed this VersionManager.
	 */
	private static VersionManager instance = new VersionManager();

	//A convenience storage location for the parts of a version number
	private static final int PRODUCT_MAJOR = 0;
	private static final int PRODUCT_MINOR = 1;
	private static final int PRODUCT_PATCH = 2;
	private static final int COMPONENT_MAJOR = 3;
	private static final int COMPONENT_MINOR = 4;

	//The total number of spaces in the whitespace string is used as a margin for
	//component names.
	private static final String WHITESPACE = "                                ";

	/**
	 * A version object.  Holds a name and a version number.  Can format the version
	 * into a string representation to retrieve it.
	 */
	class Version
	{
		public String name = null;
		public int[] version = null;

		/**
		 * Creates a new version object with the name and version number specified.
		 *
		 * @param nm the name of this version.
		 * @param ver the version number.
		 */
		public Version(String nm, int[] ver) {
			name = nm;
			version = ver;
		}

		/**
		 * Creates a new version object with the name and version number specified as
		 * a version string.
		 *
		 * @param nm the name of this version.
		 * @param ver a version number represented in the format that is accepted by
		 *        the parse method.
		 */
		public Version(String nm, String ver) {
			name = nm;
			version = parse(ver);
		}

		/**
		 * Formats the version number of this version object as into a string
		 * representation.
		 *
		 * @return the version number.  If all three version number parts are
		 *         present, the resulting string looks like: "1.2.3"
		 */
		public String getVersionString() {
			StringBuffer buf = new StringBuffer();
			for (int i = 0; i < version.length; i++) {
				if (i > 0) {
					buf.append('.');
				}
				buf.append(version[i]);
			}
			return buf.toString();
		}

		/**
		 * Formats the version number of this version object as type and version
		 * number string with the name right padded to the width specified.
		 *
		 * @param pad the minimum width for the name field.  The other fields will be
		 *        displayed in the columns that follow that.
		 * @return a string that looks like: "name     1.2"
		 */
		public String toString(int pad) {
			StringBuffer buf = new StringBuffer(name);
			// Pads so the version starts in column pad + 2. For example, pad 10 and name "Core"
			// (length 4) gives 7 spaces. getVersions passes the longest registered name, so at
			// least one space always separates name from version there.
			int ws = pad - name.length() + 1;
			if (ws < 0) {
				ws = 1;
			}
			// Padding wider than WHITESPACE is appended in whole WHITESPACE blocks, followed by a
			// partial block for the remainder.
			while (ws > 0)
			{
				if (ws > WHITESPACE.length()) {
					buf.append(WHITESPACE);
					ws -= WHITESPACE.length();
				}
				else {
					buf.append(WHITESPACE.substring(0, ws));
					ws = 0;
				}
			}
			buf.append(getVersionString());
			return buf.toString();
		}

		/**
		 * Formats the version number of this version object as type and version
		 * number string with the name right padded to the minimum width.
		 *
		 * @return a string that looks like: "name 1.2"
		 */
		public String toString() {
			return toString(0);
		}

		/**
		 * Determines if this version object represents a higher version number then
		 * the one specified in the string.
		 *
		 * @param vStr a version number in the format that is accepted by the parse
		 *        method.
		 */
		public boolean isNewerThan(String vStr) {
			int[] ver = parse(vStr);
			// Parts are compared from the major number down, and the first difference decides the
			// result. If every part of the argument matches and this version has more parts, it
			// counts as newer. Because parse pads "1.2" to [1, 2, 0], version 1.2.0 is not newer
			// than "1.2", but 1.2.3 is.
			for (int i = 0; i < version.length; i++)
			{
				if (i >= ver.length) {
					return true;
				}
				if (version[i] > ver[i]) {
					return true;
				}
				if (version[i] < ver[i]) {
					return false;
				}
			}
			return false;
		}

		/**
		 * Parses a string for an individual version number.  Anything from an
		 * underscore on (a build suffix) is ignored.  If two or four parts are
		 * given, a zero patch number is inserted as the third part.  If only a
		 * major number is given, zero minor and patch numbers are appended.
		 *
		 * @param string the dot separated version number to parse.
		 * @return an int array of the version parts starting with the major
		 *         number, followed by the minor number, followed by the patch number
		 *         (if available).
		 */
		public int[] parse(String string) {
			int buildIndex = string.indexOf('_');
			// The index must be greater than 0, so an underscore in the first position is kept and
			// the parse below fails on it.
			if (buildIndex > 0) {
				string = string.substring(0, buildIndex);
			}

			ArrayList list = new ArrayList();
			// With returnDelims false, consecutive dots yield no empty token, so "1..2" parses
			// like "1.2" and becomes [1, 2, 0].
			StringTokenizer parser = new StringTokenizer(string, ".", false);
			while (parser.hasMoreTokens())
			{
				String part = parser.nextToken();
				int value = Integer.parseInt(part, 10);
				if (value < 0) {
					throw new NumberFormatException(
							"Version numbers may not have negative parts.");
				}
				list.add(new Integer(value));
			}

			int size = list.size();
			if (size == 4 || size == 2) {
				list.add(2, new Integer(0));
			}
			else if (size == 1) {
				list.add(new Integer(0));
				list.add(new Integer(0));
			}

			int[] parts = new int[list.size()];
			for (int i = 0; i < parts.length; i++) {
				parts[i] = ((Integer) list.get(i)).intValue();
			}

			return parts;
		}

	}

	/**
	 * Maintains information about the copyright of a software component including
	 * the years for which the work is copyrighted and the name of the holder.
	 */
	class Copyright
	{
		public String work = null;
		public String holder = null;
		public int[] years = null;
		public String terms = null;

		/**
		 * Creates a new Copyright object for the specified component by the specified
		 * entity and for the years specified.
		 * <p>
		 *
		 * @param on the name of the work the copyright covers.  This may be null to
		 *        indicate that its the primary product that is being copyrighted.
		 * @param who the name of the person or organization owning the work.  This
		 *        must be specified.
		 * @param when a string describing the years of copyright ownership.  This
		 *        string may be a denoted range with '-' and listed using ',' or any
		 *        combination of such (e.g., "1997,2001-2002,2003,2005,2008-2012").
		 * @param what the type of copyright restrictions.  If null, there are no
		 *        restrictions, if not null, this string describes the copyright
		 *        terms (e.g., "All rights reserved").
		 * @throws IllegalArgumentException if one of the special characters (',' or
		 *         '-') is found with no preceeding number or to denote the copyright
		 *         years has an invalid syntax.
		 */
		public Copyright(String on, String who, String when, String what) {
			work = on;
			holder = who;
			years = new int[0];
			terms = what;

			addYears(when);
		}

		/**
		 * Add the copyright years specified in the string to the list of years.
		 * <p>
		 *
		 * @param when a string describing the years of copyright ownership.  This
		 *        string may be a denoted range with '-' and listed using ',' or any
		 *        combination of such (e.g., "1997,2001-2002,2003,2005,2008-2012").
		 * @throws IllegalArgumentException if one of the special characters (',' or
		 *         '-') is found with no preceeding number or to denote the copyright
		 *         years has an invalid syntax.
		 */
		public void addYears(String when) {
			// Delimiters are returned as tokens. prev holds the last year not yet added and start
			// holds the lower end of an open range. For "1997,2001-2003", 1997 is added at the
			// comma, and 2001 through 2003 are added when 2003 arrives. After a range, prev still
			// holds its start year, so the final addYear(prev) adds a duplicate that addYear
			// ignores.
			StringTokenizer parser = new StringTokenizer(when, ",-", true);
			int prev = -1;
			int start = -1;

			// A blank spec returns here, before the trailing checks, which would otherwise reject
			// it as ending with ','.
			if (when.trim().equals("")) {
				return; // blank copyright
			}

			while (parser.hasMoreTokens())
			{
				String token = parser.nextToken();
				token = token.trim();
				if (token.equals(",")) {
					if (prev < 0) {
						throw new IllegalArgumentException("Comma without " +
								"preceeding year.  '" + when + "'");
					}
					addYear(prev);
					prev = -1;
				}
				else if (token.equals("-")) {
					if (start > 0) {
						throw new IllegalArgumentException("Invalid " +
								"construct '--'.  '" + when + "'");
					}
					if (prev < 0) {
						throw new IllegalArgumentException("Dash without " +
								"preceeding year.  '" + when + "'");
					}
					start = prev;
				}
				else {
					// A token that is not a number, including a blank token between two
					// delimiters, throws NumberFormatException. That is a subclass of
					// IllegalArgumentException, so callers see the same exception type as for the
					// syntax errors below.
					int curr = Integer.parseInt(token, 10);

					if (start > 0) {
						if (start > curr) {
							throw new IllegalArgumentException("Year range " +
									"reversed '" + start + "-" + curr + "'");
						}
						for (int i = start; i <= curr; i++) {
							addYear(i);
						}
						start = -1;
					}
					else if (prev > 0) {
						throw new IllegalArgumentException("Years must be " +
								"separated by commas or dashes.  '" + when +
								"'");
					}
					else {
						prev = Integer.parseInt(token, 10);
					}
				}
			}
			if (start > 0) {
				throw new IllegalArgumentException(
						"Copyright year spec ends with '-'.  '" + when + "'");
			}
			if (prev < 0) {
				throw new IllegalArgumentException(
						"Copyright year spec ends with ','.  '" + when + "'");
			}
			addYear(prev);
		}

		/**
		 * Add a number of years to the set of years.  This is additive to the set so
		 * no years are removed by this method.
		 *
		 * @param when the years of the copyright.
		 */
		public void addYears(int[] when) {
			//add each new year, duplicate ones will be handled by addYear
			for (int i = 0; i < when.length; i++) {
				addYear(when[i]);
			}
		}

		/**
		 * Add a specific year of copyright ownership to the set of years that are
		 * covered by this Copyright object.  This operations keeps the list in
		 * ascending order.  Duplicate years are not added.
		 *
		 * @param when the year to add to the copyright.
		 */
		public void addYear(int when) {
			//put the new year in the correct location to maintain an ordered list
			for (int i = 0; i < years.length; i++) {
				if (when == years[i])
				//duplicate
				{
					return;
				}
				else if (when < years[i])
				//copy the array and insert inbetween
				{
					int newYears[] = new int[years.length + 1];
					System.arraycopy(years, 0, newYears, 0, i);
					newYears[i] = when;
					System.arraycopy(years, i, newYears, i + 1,
						years.length - i);
					years = newYears;
					return;
				}
			}

			//the new year is more than all existing years, so just tack it on the
			//end.
			int newYears[] = new int[years.length + 1];
			System.arraycopy(years, 0, newYears, 0, years.length);
			newYears[years.length] = when;
			years = newYears;
		}

		/**
		 * Determines if two copyright objects are compatible.  Their holders must be
		 * the same and if they both have a terms value, they must be the same.
		 * If both have a work name, those must match as well.
		 * <p>
		 * If they are compatible, then they can be merged and the years added to the
		 * combined set.
		 * <p>
		 *
		 * @param other another copyright to check the compatibility of.
		 * @return true if compatible or false if not.
		 */
		public boolean isCompatibleWith(Copyright other) {
			if (!holder.equals(other.holder)) {
				return false;
			}
			if (terms != null && other.terms != null) {
				if (!terms.equals(other.terms)) {
					return false;
				}
			}
			else if (terms == null && other.terms != null) {
				return false;
			}

			if (work != null && other.work != null)
			{
				if (!work.equals(other.work)) {
					return false;
				}
			}

			return true;
		}

		/**
		 * Formats this copyright as a localized message.
		 *
		 * @return a format such as: "Copyright &copy; Component Name 1998-2002 by
		 *         Acme, Inc.  All Rights Reserved."
		 */
		public String toString() {
			StringBuffer buf = new StringBuffer();
			int first = -1;
			int last = -1;
			// Consecutive years are collapsed into ranges. For example, [1997, 2001, 2002, 2003,
			// 2005] prints as "1997,2001-2003,2005". With no years the dates text is empty.
			for (int i = 0; i < years.length; i++) {
				if (last < 0) {
					buf.append(years[i]);
					first = last = years[i];
				}
				else if (last + 1 == years[i]) {
					last = years[i];
				}
				else {
					if (last > first) {
						buf.append('-');
						buf.append(last);
					}
					buf.append(',');
					buf.append(years[i]);
					first = last = years[i];
				}
			}
			if (last > first) {
				buf.append('-');
				buf.append(last);
			}
			String dates = buf.toString();

			buf.setLength(0);
			if (work != null) {
				buf.append(i18n.getString("VersionManager.partCopyright", work,
						dates, holder));
			}
			else {
				buf.append(i18n.getString("VersionManager.copyright", dates, holder));
			}
			// Terms are appended after the localized message, separated by a comma and ending with
			// a period.
			if (terms != null) {
				buf.append(", ");
				buf.append(terms);
				buf.append(".");
			}
			return buf.toString();
		}

	}

	/**
	 * Holds information about a third-party library.
	 */
	class Library
	{
		String name;
		String version;
		String copyright;
		String URL;

		/**
		 * Creates a new Library object.
		 *
		 * @param nm the name of the library.
		 * @param ver the version of the library (as it is employed by this
		 *        application).
		 * @param rights the copyright and license information for the library.
		 * @param url a URL pointing to additional information about the library.
		 */
		public Library(String nm, String ver, String rights, String url) {
			name = nm;
			version = ver;
			copyright = rights;
			URL = url;
		}

		/**
		 * Returns a string containing the description of the library.  This includes
		 * the name and version of the library.
		 *
		 * @return a line of text descripting the library name and version.
		 */
		public String toString() {
			return toString(0);
		}

		/**
		 * Returns a string containing the description of the library with the name
		 * right padded to the width specified.
		 *
		 * @param pad the minimum width for the name field.  The other fields will be
		 *        displayed in the columns that follow that.
		 * @return a string that looks like: "name     1.2"
		 */
		public String toString(int pad) {
			StringBuffer buf = new StringBuffer(name);
			// Same padding rule as Version.toString(int), so library and component versions line
			// up in one column.
			int ws = pad - name.length() + 1;
			if (ws < 0) {
				ws = 1;
			}
			while (ws > 0)
			{
				if (ws > WHITESPACE.length()) {
					buf.append(WHITESPACE);
					ws -= WHITESPACE.length();
				}
				else {
					buf.append(WHITESPACE.substring(0, ws));
					ws = 0;
				}
			}
			buf.append(version);
			return buf.toString();
		}

	}

	private Version productVer = null;
	private String productBuild = null;
	private TreeMap componentVer = new TreeMap(new StringComparator());

	private Copyright productCopyright = null;
	private LinkedList componentCopyright = new LinkedList();

	private HashMap libByPkg = new HashMap();
	private TreeMap libByName = new TreeMap(new StringComparator());

	//Load the localized strings
	private I18n i18n = new I18n(this);

	/**
	 * Creates a new VersionManager...private to control instance.
	 */
	private VersionManager() {
	}

	public boolean hasVersions() {
		return productVer != null;
	}

	public boolean hasCopyrights() {
		return (productCopyright != null || !componentCopyright.isEmpty());
	}

	/**
	 * Registers the data specified for a product name.  The information will be
	 * used to create the version string.
	 * <P>
	 * Only one product may be be registered.  Attempting to register a second
	 * product with this method will cause an illegal state exception to be
	 * thrown.
	 * <P>
	 * The object passed as a product designator needs to resolve to a resource
	 * bundle that has a key of Product.name.  The resources should also contain
	 * the version identifed by the key Product.version that is in the format
	 * supported by the Version class.  If the Product.name and Product.version
	 * keys are not found in the resource bundle, the product registration will
	 * fail.
	 * <P>
	 * When a product is registered, the resources associated with specfying that
	 * product are determined by using a package prefix to match the resource
	 * bundles.  Packages are searched in reverse order starting with the product
	 * class specified.  So if this VersionManager is registering a product
	 * com.dormelio.client.ClientApp then the following resource bundles would be
	 * checked:
	 *
	 * <ul compact>
	 * <li>com.dormelio.client.Version
	 * <li>com.dormelio.Version
	 * </ul>
	 *
	 * <P>
	 * Version numbers are dot separated parts, for example:
	 * <ul compact>
	 * <li>major
	 * <li>major.minor
	 * <li>major.minor.patch
	 * </ul>
	 * A missing patch number after major.minor is taken as zero.  Anything
	 * following an underscore is ignored.
	 * <P>
	 * The key for registering this component is Product.  This will be used as a
	 * prefix for the following additional keys:
	 * <ul compact>
	 * <li>Product.name (required, name of the product)
	 * <li>Product.version (required, product version)
	 * <li>Product.build (optional, build identifier)
	 * <li>Product.copyrightBy (name of the copyright holder, must be given
	 *      together with Product.copyrightDate)
	 * <li>Product.copyrightDate (string describing the years, must be given
	 *      together with Product.copyrightBy)
	 * <li>Product.copyrightTerms (optional, copyright terms appended to the
	 *      copyright notice)
	 * </ul>
	 * <p>
	 *
	 * @param obj a source for the version resources.  This can be a ResourceBundle
	 *        object (in which case it is used directly), a Class object (in which
	 *        a search will be made based on the Classes' package), or an object
	 *        instance (in which case a search will be made based on the object
	 *        Class' package).  If a String is passed, then a search is made using
	 *        that String as the package name.
	 * @throws IllegalStateException if a product has already been registered.
	 */
	public void registerProduct(Object obj) {
		if (UtilDebug.VERSION.show()) {
			Debug.message(this, "registerProduct", "Register product using " + obj);
		}

		ResourceBundle rsrc = getResourceFor(obj, "Product.name");
		if (rsrc == null) {
			if (UtilDebug.VERSION.show()) {
				Debug.message(this, "registerProduct",
						"No version resources found for product " + obj);
			}
			return;
		}
		String pName = getBundleString(rsrc, "Product.name");
		String pVer = getBundleString(rsrc, "Product.version");
		getBundleString(rsrc, "Product.build");
		if (pName == null || pVer == null) {
			if (UtilDebug.VERSION.show()) {
				Debug.message(this, "registerProduct",
						"Required values missing for product " + obj);
			}
			return;
		}

		// The bundle lookups above run outside the lock. The one-product check and the assignments
		// are done together inside it, so two concurrent registrations cannot both succeed.
		synchronized (this)
		{
			if (productVer != null) {
				throw new IllegalStateException(
						"Only one product can be registered with the version manager." +
						"\n " + pName + " " + pVer);
			}
			productVer = new Version(pName, pVer);
			productCopyright = getCopyright(rsrc, "Product", null);
			productBuild = getBundleString(rsrc, "Product.build");
		}
	}

	/**
	 * Registers the data specified for a component name.  The information will be
	 * used in conjunction with other component names to create the version string.
	 * <P>
	 * A product must be registered before components can be registered.
	 * Attempting to register a component when no product has been registered
	 * will cause an illegal state exception to be thrown.
	 * <P>
	 * The object passed as a component designator needs to resolve to a resource
	 * bundle that has a key of Component.name.  The resources should also contain
	 * the version identifed by the key Component.version that is in the format
	 * supported by the Version class.  If the Component.name and Component.version
	 * keys are not found in the resource bundle, the component registration will
	 * fail.
	 * <P>
	 * When a component is registered, the resources associated with specfying that
	 * component are determined by using a package prefix to match the resource
	 * bundles.  Packages are searched in reverse order starting with the class
	 * name passed in.  So if this VersionManager is registering a component name
	 * com.dormelio.client.ClientApp then the following resource bundles would be
	 * checked:
	 *
	 * <ul compact>
	 * <li>com.dormelio.client.Version
	 * <li>com.dormelio.Version
	 * </ul>
	 *
	 * <P>
	 * If the desired component name is not a class name, then a class name can
	 * always be supplied by creating a dummy class in the package of the
	 * component.
	 * <P>
	 * The component's major version number must match the product's.  A higher
	 * minor or patch number of the component is carried over to the product
	 * version.
	 * <p>
	 * If a dependencies key is provided, libraries are identified to give
	 * credit.  The dependencies key is named Component.dependencies and is a
	 * comma separated list of any class from the source package of the
	 * library.  There may be more than one class from a single lib.
	 * <p>
	 * The key for registering this component is Component.  This will be used as a
	 * prefix for the following additional keys:
	 * <ul compact>
	 * <li>Component.name (required, name of the component)
	 * <li>Component.version (required, component version)
	 * <li>Component.copyrightBy (name of the copyright holder, must be given
	 *      together with Component.copyrightDate)
	 * <li>Component.copyrightDate (string describing the years, must be given
	 *      together with Component.copyrightBy)
	 * <li>Component.copyrightTerms (optional, copyright terms appended to the
	 *      copyright notice)
	 * <li>Component.dependencies (optional, see above)
	 * </ul>
	 *
	 * @param obj a source for the version resources.  This can be a ResourceBundle
	 *        object (in which case it is used directly), a Class object (in which
	 *        a search will be made based on the Classes' package), or an object
	 *        instance (in which case a search will be made based on the object
	 *        Class' package).  If a String is passed, then a search is made using
	 *        that String as the package name.
	 * @throws IllegalStateException if a product has not been installed.
	 */
	public void registerComponent(Object obj) {
		if (UtilDebug.VERSION.show()) {
			Debug.message(this, "registerComponent", "Register component using " +
					obj);
		}

		ResourceBundle rsrc = getResourceFor(obj, "Component.name");
		if (rsrc == null) {
			if (UtilDebug.VERSION.show()) {
				Debug.message(this, "registerComponent",
						"No resouorces found for component " + obj);
			}
			return;
		}
		String cName = getBundleString(rsrc, "Component.name");
		String cVer = getBundleString(rsrc, "Component.version");
		if (cName == null || cVer == null) {
			if (UtilDebug.VERSION.show()) {
				Debug.message(this, "registerComponent",
						"Required values missing for component " + obj);
			}
			return;
		}

		synchronized (this)
		{
			// Components are checked against the product's major number, so the product has to be
			// registered first.
			if (productVer == null) {
				throw new IllegalStateException(
						"A component may not be registered without a product." +
						"\n    " + cName + " " + cVer);
			}
			Version version = new Version(cName, cVer);
			// Both version arrays are indexed at 0 to 2, so each version string must parse to at
			// least three parts. One- and two-part strings qualify because parse pads them with zeros.
			if (version.version[PRODUCT_MAJOR] != productVer.version[PRODUCT_MAJOR]) {
				throw new IllegalArgumentException("Component " + version +
						" has an incompatible major number with " +
						productVer);
			}
			// The product version arrays are changed in place, so the product version reported
			// later is the highest minor and patch seen so far. For example, product 3.1.4 with
			// component 3.2.0 becomes 3.2.0, and product 3.1.4 with component 3.1.7 becomes 3.1.7.
			if (version.version[PRODUCT_MINOR] > productVer.version[PRODUCT_MINOR]) {
				productVer.version[PRODUCT_MINOR] = version.version[PRODUCT_MINOR];
				productVer.version[PRODUCT_PATCH] = version.version[PRODUCT_PATCH];
			}
			else if (version.version[PRODUCT_MINOR] == productVer.version[PRODUCT_MINOR]
					&& version.version[PRODUCT_PATCH] > productVer.version[PRODUCT_PATCH]) {
				productVer.version[PRODUCT_PATCH] = version.version[PRODUCT_PATCH];
			}

			// Keyed by name, so registering a component name again replaces its earlier version
			// entry.
			componentVer.put(cName, version);

			//determine if the copyright should be added to an existing copyright
			//line instead of creating a new one.
			Copyright copyright = getCopyright(rsrc, "Component", cName);
			if (copyright != null && productCopyright != null) {
				if (productCopyright.isCompatibleWith(copyright)) {
					productCopyright.addYears(copyright.years);
					copyright = null;
				}
			}
			if (copyright != null) {
				componentCopyright.add(copyright);
			}
			String dependencies = getBundleString(rsrc, "Component.dependencies");
			if (dependencies != null) {
				parseDependencies(dependencies);
			}
		}
	}

	/**
	 * Scans the resources for copyright info for the specified key.
	 * <p>
	 *
	 * @param rsrc the resources to scan.
	 * @param prefix the key prefix (will append ".copyright...").
	 * @param part the component this copyright is for.
	 * @return a Copyright object constructed from the available resources.  Will
	 *         be null if no resrouces exist.
	 * @throws IllegalArgumentException if only one of the holder and date keys
	 *         is present.
	 */
	private Copyright getCopyright(ResourceBundle rsrc, String prefix,
			String part) {
		String holder = getBundleString(rsrc, prefix + ".copyrightBy");
		String dates = getBundleString(rsrc, prefix + ".copyrightDate");
		String terms = getBundleString(rsrc, prefix + ".copyrightTerms");
		if (dates == null && holder == null) {
			return null;
		}
		else if (dates != null && holder != null) {
			return new VersionManager.Copyright(part, holder, dates, terms);
		}
		else {
			throw new IllegalArgumentException("Both " + prefix +
					".copyrightBy and " + prefix +
					".copyrightDate are required.");
		}
	}

	/**
	 * Gets all the versions as currently known to this VersionManager.  This string
	 * contains all relevant version infomration available for this product.
	 * <p>
	 * Each version is listed on a separate line with initial whitespace.  The
	 * product is listed first, followed by components, followed by libraries.
	 * <p>
	 * The version names are aligned so their version numbers appear in the same
	 * column.
	 * <p>
	 *
	 * @return a line by line printout of all versions.
	 */
	public String getVersions() {
		if (!hasVersions()) {
			return "";
		}

		StringBuffer buf = new StringBuffer();
		int nameLen = 0;

		//build the title line
		buf.append(productVer);
		if (productBuild != null) {
			buf.append('_');
			buf.append(productBuild);
		}
		buf.append('\n');

		//determine the size of the longest name to allow for consistent column
		//width
		for (Iterator i = componentVer.keySet().iterator(); i.hasNext();)
		{
			String nm = (String) i.next();
			if (nm.length() > nameLen) {
				nameLen = nm.length();
			}
		}
		for (Iterator i = libByName.keySet().iterator(); i.hasNext();)
		{
			String nm = (String) i.next();
			if (nm.length() > nameLen) {
				nameLen = nm.length();
			}
		}

		//list each component
		for (Iterator i = componentVer.keySet().iterator(); i.hasNext();)
		{
			String nm = (String) i.next();
			Version ver = (Version) componentVer.get(nm);
			buf.append("\n    ");
			buf.append(ver.toString(nameLen));
		}
		for (Iterator i = libByName.keySet().iterator(); i.hasNext();)
		{
			String nm = (String) i.next();
			Library lib = (Library) libByName.get(nm);
			buf.append("\n    ");
			buf.append(lib.toString(nameLen));
		}

		return buf.toString();
	}

	/**
	 * Gets the copyright statements as currently known to this VersionManager.
	 * <p>
	 * An empty string is returned if no copyright information yet exists.
	 *
	 * @return a line by line printout of all copyrights, this does not include
	 *         third-party libraries.
	 */
	public String getCopyrights() {
		if (!hasCopyrights()) {
			return "";
		}

		StringBuffer buf = new StringBuffer();
		if (productCopyright != null) {
			buf.append(productCopyright);
		}

		for (Iterator i = componentCopyright.iterator(); i.hasNext();)
		{
			Copyright c = (Copyright) i.next();
			if (buf.length() > 0) {
				buf.append('\n');
			}
			buf.append(c);
		}

		return buf.toString();
	}

	/**
	 * Determines if a given component has a copyright notice defined.
	 * <p>
	 *
	 * @param name the name of the component, or null for the product.
	 * @return false if this component has no copyright notice.
	 */
	public boolean hasCopyright(String name) {
		// Any failure, including an unknown name, is reported as false and not thrown.
		try {
			return getCopyright(name) != null;
		}
		catch (Throwable t) {
			return false;
		}
	}

	/**
	 * Get the copyright string for the given component.
	 * <p>
	 *
	 * @param name the name of the component (or null for product).  If the
	 *        component cannot be found, an IllegalArgumentException is thrown.
	 * @return the copyright statement for the given component.
	 */
	public String getCopyright(String name) {
		if (name == null) {
			if (productCopyright == null) {
				throw new IllegalArgumentException(
						"No product copyright defined");
			}
			else {
				return productCopyright.toString();
			}
		}

		for (Iterator i = componentCopyright.iterator(); i.hasNext();)
		{
			Copyright cp = (Copyright) i.next();
			if (name.equals(cp.work)) {
				return cp.toString();
			}
		}

		Library lib = (Library) libByName.get(name);
		if (lib != null) {
			return lib.copyright;
		}

		throw new IllegalArgumentException("Unknown component '" + name + "'");
	}

	/**
	 * Determines if a given library has an info URL defined.
	 * <p>
	 *
	 * @param name the name of the library.
	 * @return false if this library has no info URL.
	 */
	public boolean hasInfoURL(String name) {
		try {
			return getInfoURL(name) != null;
		}
		catch (Throwable t) {
			return false;
		}
	}

	/**
	 * Get the information URL for the given library.
	 * <p>
	 *
	 * @param name the name of the library.  If the library cannot be found, an
	 *        IllegalArgumentException is thrown.
	 * @return the information page URL for the given library.
	 */
	public String getInfoURL(String name) {
		Library lib = (Library) libByName.get(name);
		if (lib == null) {
			throw new IllegalArgumentException("Unknown library '" + name + "'");
		}
		return lib.URL;
	}

	/**
	 * Returns the list of versions and copyrights known to the version manager.
	 *
	 * @return a string with all versions and copyrights.
	 */
	public String toString() {
		if (hasVersions() && hasCopyrights()) {
			return getVersions() + "\n\n" + getCopyrights();
		}
		else if (hasVersions()) {
			return getVersions();
		}
		else {
			return "";
		}
	}

	/**
	 * Test to determine if the application is newer than a given version.  In case
	 * the product has not been registered when this method is called, the
	 * result of this test is &quot;false&quot;.
	 *
	 * @param version a version in the format accepted by the Version.parse()
	 *        method.
	 * @return the Application version is newer than the version passed in.
	 * @see VersionManager.Version#parse
	 */
	public boolean isNewerThan(String version) {
		// Returns false before a product is registered, instead of throwing.
		if (productVer == null) {
			return false;
		}
		return productVer.isNewerThan(version);
	}

	public String getProductName() {
		// Throws NullPointerException if no product has been registered.
		return productVer.name;
	}

	public String getProductVer() {
		if (productBuild != null) {
			return productVer.getVersionString() + "_" + productBuild;
		}
		return productVer.getVersionString();
	}

	public String getProductBuild() {
		return productBuild;
	}

	public Iterator componentIterator() {
		// These iterators come straight from the backing maps and are not copied or made
		// read-only.
		return componentVer.keySet().iterator();
	}

	public Iterator libraryIterator() {
		return libByName.keySet().iterator();
	}

	/**
	 * Gets the version string associated with a particular component name.
	 * <p>
	 *
	 * @param name the name of the component.  If null, then the version of the
	 *        product is returned.
	 * @return the version string for the component specified.
	 * @throws IllegalArgumentException if no product has been registered (when
	 *         asking for the product version), or if the name specified is not the
	 *         registered product nor a registered component or library.
	 */
	public String getVersionString(String name) {
		if (name == null) {
			if (productVer == null) {
				throw new IllegalArgumentException("No product version defined");
			}
			else {
				return productVer.getVersionString();
			}
		}

		// Components are looked up first, then libraries, and only then the product name. A
		// component or library with the same name as the product shadows it.
		Version ver = (Version) componentVer.get(name);
		if (ver != null) {
			return ver.getVersionString();
		}

		Library lib = (Library) libByName.get(name);
		if (lib != null) {
			return lib.version;
		}

		// The product can be asked for either by null or by its registered name.
		if (productVer != null && name.equals(productVer.name)) {
			return productVer.getVersionString();
		}

		throw new IllegalArgumentException("Unknown component '" + name + "'");
	}

	//=====================
	// Methods for resource bundles

	/**
	 * Helper method to find a bundle for a given key.
	 *
	 * @param obj the object to find the resources for.
	 * @param key the key to find in the resources (after the resource is found).
	 * @return the resource bundle, or null if none was found.
	 */
	private ResourceBundle getResourceFor(Object obj, String key) {
		String nm = null;
		// getClass is called before the type checks, so a null obj throws NullPointerException.
		// For a String, cls stays String.class and is still passed to the lookup below.
		Class cls = obj.getClass();

		if (obj instanceof ResourceBundle) {
			return (ResourceBundle) obj;
		}
		else if (obj instanceof String) {
			nm = (String) obj;
		}
		else if (obj instanceof Class) {
			cls = (Class) obj;
		}

		//lookup the resources based on the package name of the caller
		if (nm == null) {
			nm = cls.getName();
			int dot = nm.lastIndexOf('.');
			if (dot < 0) {
				return null;
			}
			nm = nm.substring(0, dot);
		}

		//work backwards to look for a parent package that has the resources
		while (nm.indexOf('.') > 0)
		{
			ResourceBundle rsrc = Compatibility.getResourceFor(nm, "Version", cls);
			if (rsrc != null) {
				// When a key is given, a bundle that lacks it is passed over and the search
				// continues in the parent package.
				if (key == null) {
					return rsrc;
				}
				else {
					if (getBundleString(rsrc, key) != null) {
						return rsrc;
					}
				}
			}

			int idx = nm.lastIndexOf('.');
			nm = nm.substring(0, idx);
		}

		return null;
	}

	/**
	 * Parse a dependency list of resources and add them to the libraries stored
	 * in this VersionManager.
	 * <p>
	 *
	 * @param deps a list of dependent libraries consisting of comma separated
	 *        class names from the package of the library.
	 */
	private void parseDependencies(String deps) {
		if (UtilDebug.VERSION.show()) {
			Debug.message(this, "parseDependencies",
					"Got dependencies: " + deps);
		}
		// Tokens are not trimmed. Whitespace around a class name becomes part of the name given to
		// Class.forName, and if loading fails that entry is skipped.
		StringTokenizer parser = new StringTokenizer(deps, ",");
		while (parser.hasMoreTokens())
		{
			String libClass = parser.nextToken();
			int dot = libClass.lastIndexOf('.');
			Class cls = null;

			if (UtilDebug.VERSION.show()) {
				Debug.message(this, "parseDependencies", "  parsing " + libClass);
			}

			if (dot < 0) {
				continue;
			}

			String lib = libClass.substring(0, dot);
			if (UtilDebug.VERSION.show()) {
				Debug.message(this, "parseDependencies", "    lib=" + lib);
			}
			if (!libByPkg.containsKey(lib)) {
				try
				{
					// A class that cannot be loaded, for any Throwable, is skipped, so a missing
					// optional library does not stop component registration.
					cls = Class.forName(libClass);
				}
				catch (Throwable t) {
					if (UtilDebug.VERSION.show()) {
						Debug.message(this, "parseDependencies",
								Debug.getStackTrace(t));
					}
					continue;
				}

				ResourceBundle rsrc = getResourceFor(cls, "Library.name");
				if (rsrc == null) {
					continue;
				}
				String name = getBundleString(rsrc, "Library.name");
				String ver = getBundleString(rsrc, "Library.version");
				String rights = getBundleString(rsrc, "Library.copyright");
				String url = getBundleString(rsrc, "Library.url");
				String nestedDeps = getBundleString(rsrc, "Library.dependencies");

				Library library = new Library(name, ver, rights, url);

				if (UtilDebug.VERSION.show()) {
					Debug.message(this, "parseDependencies",
							"    info=" + library + " " + rights);
				}

				// The package is recorded before any nested dependencies are parsed, so a cycle
				// between libraries ends at the containsKey check instead of recursing forever. It
				// also means a second class from an already-known package is skipped without
				// loading it.
				libByPkg.put(lib, library);
				libByName.put(name, library);

				if (nestedDeps != null) {
					parseDependencies(nestedDeps);
				}
			}
		}
	}

	/**
	 * A helper method that hides the MissingResourceException that can be thrown
	 * in queries against a resource bundle.
	 * <p>
	 *
	 * @param rsrc the resource bundle to do the query against.
	 * @param key the key to look for.
	 * @return the result of the query for the associated key, or null if it
	 *         doesn't exist.
	 */
	private String getBundleString(ResourceBundle rsrc, String key) {
		String str = null;
		try
		{
			// Only MissingResourceException is absorbed. Any other exception from the bundle
			// reaches the caller.
			str = rsrc.getString(key);
		}
		catch (MissingResourceException ex) {
		}
		return str;
	}

	/**
	 * Gets the global instance of the VersionManager.
	 *
	 * @return the version manager.
	 */
	public static VersionManager getInstance() {
		return instance;
	}

}
