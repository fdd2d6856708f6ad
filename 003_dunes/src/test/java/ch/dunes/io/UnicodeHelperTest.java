package ch.dunes.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

class UnicodeHelperTest {

	@Test
	void stringEncodingRoundTripsThroughFourHexDigitsPerChar() throws Exception {
		String source = "<![CDATA[\u00e0\u044f]]> & \"x\"\u0001";
		String encoded = UnicodeHelper.encodeString(source);
		assertEquals(4 * source.length(), encoded.length());
		assertTrue(encoded.matches("[0-9a-f]+"));
		assertEquals(source, UnicodeHelper.decodeString(encoded));

		assertEquals("0041044f", UnicodeHelper.encodeString("A\u044f"));
		// trailing digits short of a group are dropped
		assertEquals("A", UnicodeHelper.decodeString("004104"));
		assertNull(UnicodeHelper.encodeString(null));
		assertNull(UnicodeHelper.decodeString(null));
		assertThrows(NumberFormatException.class, () -> UnicodeHelper.decodeString("zzzz"));
	}

	@Test
	void streamCharactersAreLowByteFirst() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		UnicodeHelper.writeUnicode(out, 0x0441);
		UnicodeHelper.writeUnicode(out, 0x12345);
		assertEquals(4, out.size());
		assertEquals(0x41, out.toByteArray()[0]);

		ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
		assertEquals(0x0441, UnicodeHelper.readUnicode(in));
		assertEquals(0x2345, UnicodeHelper.readUnicode(in));
		assertEquals(-1, UnicodeHelper.readUnicode(in));
		assertEquals(-1, UnicodeHelper.readUnicode(new ByteArrayInputStream(new byte[] { 1 })));
	}

	@Test
	void cdataMarkersAndInvalidXmlCharactersAreSpecial() {
		assertTrue(UnicodeHelper.hasSpecialCharacters("a <![CDATA[ b"));
		assertTrue(UnicodeHelper.hasSpecialCharacters("a ]]> b"));
		assertTrue(UnicodeHelper.hasSpecialCharacters("bell \u0007"));
		assertFalse(UnicodeHelper.hasSpecialCharacters("plain <tag> & \u00e0"));
		assertFalse(UnicodeHelper.hasSpecialCharacters(null));
	}
}
