/*
 * Checks SDKTypeConvertor_remote, which turns a FinderResult into a string and back in the remote
 * convertor context. A found object is written as a URI with its id URL-encoded, and reading that
 * URI resolves it through an IVSOFactory. A properties-style string is also read when no URI is
 * given. An object the factory cannot find comes back as NotFoundObject, which writes back to the
 * same properties. Server mode and incomplete data are refused with ConvertorException.
 */
package ch.dunes.model.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.dunes.model.IVSOFactory;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.type.NotFoundObject;

import org.junit.jupiter.api.Test;

class SDKTypeConvertorRemoteTest
{
	private final FinderResult host = new FinderResult("Test:Host", "h/1");

	/** finds only the one host */
	private final IVSOFactory factory = new IVSOFactory()
	{
		public Object findForId(String type, String id, ConvertorContext context)
		{
			// Returns the host only when both type and id match exactly, and null otherwise.
			return host.getType().equals(type) && host.getId().equals(id) ? host : null;
		}


		public void registerObject(DunesObject object)
		{
		}
	};

	private final SDKTypeConvertor_remote convertor = new SDKTypeConvertor_remote();


	@Test
	void finderResultRoundTripsThroughItsUri() throws Exception
	{
		StringBuffer buffer = new StringBuffer();
		convertor.toString(buffer, host, ConvertorContext.REMOTE_CONTEXT);

		// The slash in the id h/1 is percent-encoded as %2F.
		assertEquals("dunes://service.dunes.ch/Test:Host?id=h%2F1", buffer.toString());
		assertSame(host, convertor.toObject(buffer.toString(), factory, ConvertorContext.REMOTE_CONTEXT));
	}


	@Test
	void propertiesFormIsReadWhenNoUriAndMissesBecomeNotFound() throws Exception
	{
		// Namespace Test and type Vm do not name the host, so the factory returns null.
		Object result = convertor.toObject("id=42\nnamespace=Test\ntype=Vm\n", factory, ConvertorContext.REMOTE_CONTEXT);

		assertTrue(result instanceof NotFoundObject);
		StringBuffer buffer = new StringBuffer();
		convertor.toString(buffer, result, ConvertorContext.REMOTE_CONTEXT);
		assertEquals("id=42\nnamespace=Test\ntype=Vm\n", buffer.toString());
	}


	@Test
	void refusedInServerModeAndForCorruptData()
	{
		ConvertorContext server = new ConvertorContext(ConvertorContext.Mode.Server);
		// Even a well-formed URI for the known host is refused in Server mode.
		assertThrows(ConvertorException.class, () -> convertor.toObject("dunes://service.dunes.ch/Test:Host?id=h1", factory, server));
		// A lone type line, without id or namespace, counts as corrupted data.
		ConvertorException e = assertThrows(ConvertorException.class, () -> convertor.toObject("type=Vm", factory, ConvertorContext.REMOTE_CONTEXT));
		assertTrue(e.getMessage().startsWith("Corrupted data"), e.getMessage());
	}
}
