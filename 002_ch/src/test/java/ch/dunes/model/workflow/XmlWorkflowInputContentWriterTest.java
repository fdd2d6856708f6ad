/*
 * Checks XmlWorkflowInputContentWriter, which writes a workflow input's attributes, parameters and
 * presentation as XML and encrypts attributes of type SecureString. The encryption key comes from
 * a system property that each test sets and that is cleared after each test. The save test reuses
 * the recording factory from the workflow writer test to capture what is stored.
 */
package ch.dunes.model.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.dunes.model.Xml;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.presentation.Presentation;
import ch.dunes.model.presentation.PresentationParameter;
import ch.dunes.util.EncryptHelper;

import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class XmlWorkflowInputContentWriterTest
{
	@AfterEach
	void dropKey()
	{
		// Clearing the property after each test keeps the key from reaching later tests.
		System.clearProperty(EncryptHelper.KEY_PROPERTY);
	}


	private static WorkflowInputContent sampleContent()
	{
		WorkflowInputContent content = new WorkflowInputContent("wic-1");
		content.attributes = Arrays.asList(new WorkflowTokenAttribute("host", "string", "srv01"), new WorkflowTokenAttribute("password", "SecureString", "s3cret"));
		ScriptModuleParameter answer = new ScriptModuleParameter(0, "approve", "boolean");
		answer.setDescription("Approve the request?");
		content.parameters = Arrays.asList(answer);
		content.presentation = new Presentation();
		content.presentation.elements.add(new PresentationParameter("approve"));
		return content;
	}


	@Test
	void writesAttributesParametersAndPresentationWithSecretsEncrypted() throws Exception
	{
		System.setProperty(EncryptHelper.KEY_PROPERTY, "test-key");

		// This test passes true to the constructor; the save test uses the no-argument constructor
		// and still expects encrypted values.
		Xml xml = new Xml(new XmlWorkflowInputContentWriter(true).writeAsXml(sampleContent()));

		assertEquals("srv01", xml.get("/workflow-input/atts/att[@n='host']"));
		// A plain attribute carries e="n".
		assertEquals("n", xml.get("/workflow-input/atts/att[@n='host']/@e"));
		String secret = xml.get("/workflow-input/atts/att[@n='password']");
		assertTrue(secret.startsWith("ENC("), secret);
		// The ENC(...) value decrypts back to the original through WorkflowTokenHelper with the
		// same key property.
		assertEquals("s3cret", WorkflowTokenHelper.decryptSensitiveValues(secret));
		assertEquals("boolean", xml.get("/workflow-input/parameters/param[@name='approve']/@type"));
		assertEquals("Approve the request?", xml.get("/workflow-input/parameters/param/description"));
		assertEquals(1, xml.count("/workflow-input/presentation/p-param[@name='approve']"));
	}


	@Test
	void saveStoresEncryptedXmlAndHandsContentToFactory() throws Exception
	{
		System.setProperty(EncryptHelper.KEY_PROPERTY, "test-key");
		XmlWorkflowContentWriterTest.RecordingFactory factory = new XmlWorkflowContentWriterTest.RecordingFactory();
		WorkflowInput input = new WorkflowInput(factory, "wi-1");
		input.workflowInputContent = sampleContent();

		new XmlWorkflowInputContentWriter().saveWorkflowInput(input);

		assertSame(input, factory.savedInput);
		assertSame(input.workflowInputContent, factory.savedInputContent);
		Xml stored = new Xml(factory.savedInputContent.getXmlContent());
		// Saving stores the encrypted form, not the plain password.
		assertTrue(stored.get("/workflow-input/atts/att[@n='password']").startsWith("ENC("));
	}
}
