/*
 * Tests action writing and copying. An action written to a file must parse and carry its name,
 * result type, id, version, description, parameters and unencoded script. Its parameter string
 * must read back in order. A clone must get the new name and its own parameter and history item
 * objects.
 */
package ch.dunes.model.dunes.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import ch.dunes.model.Xml;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.dunes.ScriptModuleHelper;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.model.dunes.VersionHistoryItem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XmlScriptModuleWriterTest
{
	private static ScriptModule sampleAction()
	{
		ScriptModule sm = new ScriptModule(null, "sm-1");
		sm.setName("ping");
		sm.setResultType("boolean");
		sm.setVersion("0.1.0");
		sm.setDescription("Pings a host");
		ScriptModuleParameter host = new ScriptModuleParameter(0, "host", "string");
		host.setDescription("host name");
		// The parameters take positions 0 and 1, the order the parameter string is expected to
		// keep when it is read back.
		sm.setParameters(Arrays.asList(host, new ScriptModuleParameter(1, "timeout", "number")));
		sm.initScriptModuleContent();
		sm.getScriptModuleContent().setScript("return true;");
		return sm;
	}


	@Test
	void writesActionToFileAndParametersReadBack(@TempDir File dir) throws Exception
	{
		File file = new File(dir, "ping.xml");
		// Writes into a JUnit temporary directory that is removed after the test; the file is then
		// read back as UTF-8 text.
		new XmlScriptModuleWriter().writeScriptModuleToFile(sampleAction(), file.getPath());

		Xml xml = new Xml(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		assertEquals("ping", xml.get("/dunes-script-module/@name"));
		assertEquals("boolean", xml.get("/dunes-script-module/@result-type"));
		assertEquals("sm-1", xml.get("/dunes-script-module/@id"));
		assertEquals("0.1.0", xml.get("/dunes-script-module/@version"));
		assertEquals("Pings a host", xml.get("/dunes-script-module/description"));
		assertEquals("number", xml.get("/dunes-script-module/param[@n='timeout']/@t"));
		// The script is expected unencoded, so the next line can compare its text directly.
		assertEquals("false", xml.get("/dunes-script-module/script/@encoded"));
		assertEquals("return true;", xml.get("/dunes-script-module/script"));

		// A fresh action is built for this round trip, so its parameter string does not depend on
		// the file write above.
		List<?> params = ScriptModuleHelper.getXmlParameterFromString(sampleAction().getXmlParameterString());
		assertEquals(2, params.size());
		assertEquals("host name", ((ScriptModuleParameter) params.get(0)).getDescription());
		assertEquals("timeout", ((ScriptModuleParameter) params.get(1)).getName());
	}


	@Test
	void cloneCopiesParametersScriptAndVersionHistory()
	{
		ScriptModule sm = sampleAction();
		VersionHistory history = new VersionHistory();
		VersionHistoryItem item = new VersionHistoryItem();
		item.version = "0.1.0";
		item.date = new Date();
		item.username = "admin";
		item.comment = "first";
		// The history item holds the action's version content, which the copied item must match by
		// value.
		item.setContent(sm.getVersionContent());
		history.items.add(item);
		sm.setVersionHistory(history);

		ScriptModule copy = ScriptModuleHelper.cloneScriptModule(sm, "ping2");

		assertEquals("ping2", copy.getName());
		assertEquals("return true;", copy.getScriptModuleContent().getScript());
		assertEquals(2, copy.getParameters().size());
		// Different first parameters show that the clone copies the parameters instead of sharing
		// them.
		assertNotSame(sm.getParameters().iterator().next(), copy.getParameters().iterator().next());
		VersionHistoryItem copied = copy.getVersionHistory().getVersionHistoryItems().iterator().next();
		assertNotSame(item, copied);
		// Content is compared by equality, because the history item itself is a separate object.
		assertEquals(sm.getVersionContent(), copied.getContent());
	}
}
