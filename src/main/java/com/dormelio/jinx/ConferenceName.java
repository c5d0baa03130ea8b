package com.dormelio.jinx;

/**
 * A class representing a conference name.
 * <p>
 * Internally, the string is considered to be in one of three parts:
 * <p>
 * 	&lt;namespace-part&gt;|&lt;display-name&gt;#&lt;unique-name&gt;
 * <p>
 * If either the namespace part or unique name part are not declared then the
 * corresponding separator is not present.
 */
public class ConferenceName
{
	/**
	 * The default set of characters allowed in the group or display name
	 * portion of a conference name.
	 */
	public final static String PART_CHARACTERS = "-_=+.,";

	/**
	 * The default set of characters allowed in a conference name.
	 */
	public final static String NAME_CHARACTERS = "-_=+.,|#";

	private String original = null;
	private String canonical = null;

	/**
	 * Construct a new conference name with the given <i>name</i>.  All
	 * characters except alphanumerics and "-_=+.," will be removed from each
	 * part of the name.
	 */
	public ConferenceName( String nm ) {
		String[] parts = split( nm );
		StringBuffer buf = new StringBuffer();

		original = nm;

		if ( parts[0] != null ) {
			buf.append( canonicalize( parts[0] ) );
			buf.append( '|' );
		}

		buf.append( canonicalize( parts[1] ) );

		if ( parts[2] != null ) {
			buf.append( '#' );
			buf.append( canonicalize( parts[2] ) );
		}

		canonical = buf.toString();
	}

	/**
	 * Get the name exactly as originally given.
	 */
	public String getOriginalName() {
		return ( original );
	}

	/**
	 * Get the canonical form of the name, which is used to match the same name
	 * spelled with different white space or disallowed characters.
	 */
	public String getCanonicalName() {
		return ( canonical );
	}

	/**
	 * Get the name to display to the user, which will be the same as the original
	 * but without the special group or unique parts (if any).
	 */
	public String getDisplayName() {
		return ( split( original ) [1] );
	}

	/**
	 * Get the part of the name that is unique within its group.  That is,
	 * everything except the group part.
	 */
	public String getNameWithinGroup() {
		String[] parts = split( canonical );
		return ( parts[2] == null ) ? parts[1] : ( parts[1] + '#' + parts[2] );
	}

	/**
	 * Get the group part of the name, or <code>null</code> if it does not
	 * have a group.
	 */
	public String getGroupPart() {
		return ( split( canonical ) [0] );
	}

	/**
	 * Get the display part of the name.
	 */
	public String getDisplayPart() {
		return ( split( canonical ) [1] );
	}

	/**
	 * Get the unique part of the name, or <code>null</code> if it does not
	 * have a unique part.
	 */
	public String getUniquePart() {
		return ( split( canonical ) [2] );
	}

	/**
	 * Compare this object with the given object for equality.
	 */
	public boolean equals( Object o ) {
		ConferenceName other;

		if ( o instanceof ConferenceName ) {
			other = ( ConferenceName ) o;
			return ( canonical.equals( other.canonical ) );
		} else if ( o instanceof String ) {
			other = new ConferenceName( ( String ) o );
			return ( canonical.equals( other.canonical ) );
		}

		return ( false );
	}

	/**
	 * Compute a hash code for the object.
	 */
	public int hashCode() { return ( canonical.hashCode() ); }

	/**
	 * Canonicalize the given name, using the default (see {@link #PART_CHARACTERS})
	 * set of allowed characters.
	 */
	public static String canonicalize( String nm ) {
		return ( canonicalize( nm, PART_CHARACTERS ) );
	}

	/**
	 * Canonicalize the given name, keeping only letters, digits and the given
	 * set of allowed characters.
	 */
	public static String canonicalize( String nm, String extras ) {
		StringBuffer buf = new StringBuffer();

		for ( int i = 0; i < nm.length(); i ++ ) {
			char c = nm.charAt( i );
			if ( Character.isLetterOrDigit( c ) )
				buf.append( c );
			else if ( extras.indexOf( c ) >= 0 )
				buf.append( c );
		}

		return ( buf.toString() );
	}

	/**
	 * Split the given conference name string into its three parts (the group
	 * part, the display part, and the unique part).  The parts are returned in
	 * an array of strings in the order the parts appear above.  The group part
	 * and unique part are <code>null</code> if those parts were not given in
	 * the source string.
	 */
	public static String[] split( String nm ) {
		int gIdx = nm.indexOf( "|" );
		String[] parts = new String[3];
		int uIdx;

		if ( gIdx >= 0 ) {
			parts[0] = nm.substring( 0, gIdx );
			uIdx = nm.indexOf( "#", gIdx + 1 );
		} else {
			parts[0] = null;
			uIdx = nm.indexOf( "#" );
		}

		if ( uIdx >= 0 ) {
			parts[1] = nm.substring( gIdx + 1, uIdx );
			parts[2] = nm.substring( uIdx + 1 );
		} else {
			parts[1] = nm.substring( gIdx + 1 );
			parts[2] = null;
		}

		return ( parts );
	}

	/**
	 * Get the string representation of the name.  The canonical form will be
	 * followed by the original form if they differ, enclosed in parenthesis.
	 */
	public String toString() {
		if ( canonical.equals( original ) )
			return ( canonical );
		else
			return ( canonical + '(' + original + ')' );
	}
}
