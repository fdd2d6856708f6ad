/*
 * Checks text against the XML 1.0 character ranges and writes a string as a CDATA section.
 * appendValidCDATA wraps appendValidCDATAContent in the section markers and returns the same
 * Appendable for chaining.
 */
package ch.dunes.util.xml;

import ch.dunes.log.IgnoredException;

import java.io.IOException;

public class XmlEncodingHelper
{
	public static boolean isValidXmlString( String value ) 
	{
		int length = value.length();
		for( int i=0; i<length; i++ )
		{
	        char ch = value.charAt(i);
			// Tests one UTF-16 char at a time, so each surrogate half (0xD800–0xDFFF) fails and
			// any supplementary character makes the string invalid.
			if( !isValidXmlCharacter(ch) )
				return false;
		}
		return true;
	}

	// Character ranges allowed by the XML 1.0 Char production
	public static boolean isValidXmlCharacter( int c ) 
	{
		if( c >= 0x20 && c <= 0xD7FF )
			return true;
	    if( c == 0x9 )
	    	return true;
	    if( c == 0xA )
	    	return true;
	    if( c == 0xD )
	    	return true;
	    if( c >= 0xE000 && c <= 0xFFFD )
	    	return true;
	    // Reachable only with an int code point; a char never exceeds 0xFFFF.
	    if (c >= 0x10000 && c <= 0x10FFFF)
	    	return true;
		return false;
	}
	
	
	private static Appendable appendValidCDATAContent( Appendable appendable, String value ) throws IOException
	{
		// Split any CDATA end marker so the value cannot close the section early
		value = value.replace("]]>", "]]]]><![CDATA[>");
		int length = value.length();
		for( int i=0; i<length; i++ )
		{
	        char ch = value.charAt(i);
			if( isValidXmlCharacter(ch) )
				appendable.append(ch);
			else
				System.err.println( "Found invalid xml character: #" + Integer.toString(ch, 16) );
		}
		return appendable;
	}

	public static Appendable appendValidCDATA( Appendable appendable, String value )
	{
		try
		{
			appendable.append("<![CDATA[");
			appendValidCDATAContent(appendable, value);
			appendable.append("]]>");
		} 
		catch( IOException ioe )
		{
			// A failed write is swallowed, so the Appendable may hold a partial section.
			IgnoredException.ignore(ioe);
		}
		return appendable;
	}
	
	
}
