package ch.dunes.io;

import ch.dunes.util.xml.XmlEncodingHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The class with unicode helper function to read and write unicode
 *
 */
public class UnicodeHelper {
	 
    /**
     * Read a Unicode character from the stream, low byte first.
     * 
     * @param in The input stream
     * @return The Unicode character read, or -1 if the end of stream is reached
     * @throws IOException on input error
     */
    public static int readUnicode(InputStream in) throws IOException {
        // Two bytes make one char, low byte first. If either read hits end of stream the result is
        // -1, so a trailing odd byte is dropped.
        int i1 = in.read();
        if (i1==-1) {
        	return -1;
        }
        int i2 = in.read();
        if (i2==-1) {
        	return -1;
        }
        // For example, bytes 0x41 then 0x04 give 0x0441. The result always lies in 0..0xFFFF.
        return (i1 & 0xFF) | ((i2 & 0xFF) << 8);
    }
    
    /**
     * Write a Unicode character to a stream
     * @param out The stream to write to
     * @param value The Unicode character to write
     * @throws IOException on output error
     */
    public static void writeUnicode(OutputStream out, int value) throws IOException 
    {
        // Only the low 16 bits of value are written, low byte first, in the order readUnicode
        // expects.
        out.write((value >>> 0) & 0xFF);
        out.write((value >>> 8) & 0xFF);
    }

    /**
     * Encode String to be XML compatible
     * @param source : string to encode
     * @return  output string of encodes 4digit hex-values
     */
    public static String encodeString(String source)
    {
    	if(source==null)
    	 return null;
        StringBuffer buffer = new StringBuffer(source.length() * 4);
        for (int i = 0; i < source.length(); i++) {
           char c = source.charAt(i);
           // Each char becomes exactly four lowercase hex digits, so 'A' (0x41) gives "0041" and
           // the output is four times the input length.
           String hexval = Integer.toString(c, 16);
           for (int j = 0; j < 4 - hexval.length(); j++) // pad to 4 hex digits for decoding
              buffer.append("0");
           buffer.append(hexval);
        }
        return buffer.toString();
     }
    
    /**
     * Decode String to be XML compatible 
     * @param source : string of 4digit hex-values to decode
     * @return the decoded string
     * @throws IOException
     */
    public static String decodeString(String source)
    throws IOException
    {
    	 if(source==null)
    	  return null;
          StringBuffer buffer = new StringBuffer(source.length() / 4 + 1);
          // Input is read in groups of four digits, and trailing leftovers of 1 to 3 characters
          // are ignored. Non-hex text throws NumberFormatException rather than IOException.
          for (int i = 0; i <= source.length() - 4; i += 4) {
              String base = source.substring(i, i+4);
              char ch1 = (char)Integer.parseInt(base, 16);
              buffer.append(ch1);
           }
          return buffer.toString();
    }
    
    /**
     * Check for special character
     * @param s : string to check
     * @return : true if string contains Invalid XML character or CDATA
     */
    public static boolean hasSpecialCharacters(String s)
    {
        if (s == null)
        {
            return false;
        }

        // Either CDATA marker makes the string count as special, as does any character
        // XmlEncodingHelper rejects. A null string is never special.
        if (s.indexOf("<![CDATA[") != -1)
        {
            return true;
        }

        if (s.indexOf("]]>") != -1)
        {
            return true;
        }

        if (!XmlEncodingHelper.isValidXmlString(s))
        {
            return true;
        }

        return false;
    }
   
    /**
     * Main method for testing
     * @param args
     */
    public static void main(String[] args) {
	try {
		String c = "<![CDATA[\u00e0\u044f]]>";
		System.out.println("BEFORE : " + c);
		String out = UnicodeHelper.encodeString(c);
		System.out.println("TEST : " + out);
		String str = UnicodeHelper.decodeString(out);
		System.out.println("RESULT : " + str);
	} catch (IOException e) {
		e.printStackTrace();
	}
    }
}
