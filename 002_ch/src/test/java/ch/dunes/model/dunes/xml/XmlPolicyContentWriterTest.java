/*
 * Tests the policy XML writer: a full template written to text and checked by XPath, the id and
 * uri left out, escaping of quotes, ampersands and angle brackets, and save, which stores the XML
 * in the template's content and passes it to the factory, or turns a factory failure into a
 * RemoteException.
 */
package ch.dunes.model.dunes.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ch.dunes.model.Attribute;
import ch.dunes.model.Xml;
import ch.dunes.model.dunes.IDunesObjectFactory;
import ch.dunes.model.dunes.PolicyContent;
import ch.dunes.model.dunes.PolicyGaugeEventDescriptor;
import ch.dunes.model.dunes.PolicyGeneric;
import ch.dunes.model.dunes.PolicyItemObject;
import ch.dunes.model.dunes.PolicyItemSchedule;
import ch.dunes.model.dunes.PolicyTemplate;
import ch.dunes.model.dunes.PolicyTriggerEventDescriptor;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.dunes.ScriptModuleCategory;
import ch.dunes.model.dunes.ScriptModuleContent;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.model.workflow.BindingElement;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.URI;

import java.lang.reflect.Proxy;
import java.rmi.RemoteException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class XmlPolicyContentWriterTest
{
	/**
	 * Builds a template with one attribute and two items: an object item with a gauge event bound
	 * to workflow wf-1, and a daily schedule with a trigger script. The factory only reaches the
	 * constructor, so null works for tests that only write text.
	 */
	private static PolicyTemplate sampleTemplate(IDunesObjectFactory factory)
	{
		PolicyTemplate template = new PolicyTemplate(factory, "pt-1");
		template.name = "Watch host";
		template.type = "0";
		template.version = "1.0.0";
		template.allowedOperations = "vef";
		template.attributes.add(new Attribute("threshold", "number", "80"));

		PolicyGaugeEventDescriptor gauge = new PolicyGaugeEventDescriptor("cpu");
		gauge.active = true;
		gauge.maxValue = 90.0;
		gauge.workflowId = "wf-1";
		gauge.bindings = Arrays.asList(new BindingElement("host", "string", "hostName"));
		PolicyItemObject host = new PolicyItemObject("host");
		host.sdkType = "Test:Host";
		host.uri = new URI("Test:Host", "h 1");
		host.events.add(gauge);
		PolicyItemSchedule nightly = new PolicyItemSchedule("nightly");
		nightly.mode = PolicyItemSchedule.MODE_DAY;
		nightly.pattern = "02:00";
		PolicyTriggerEventDescriptor trigger = new PolicyTriggerEventDescriptor("run");
		trigger.script = "System.log('run');";
		nightly.events.add(trigger);
		template.policyItems.addAll(Arrays.asList(host, nightly));
		return template;
	}


	@Test
	void writesTemplateWithAttributesItemsAndEvents() throws Exception
	{
		// Writing to text needs no factory. With true as the second argument, the id and the item
		// uri are written; the next test checks the case with false.
		Xml xml = new Xml(new XmlPolicyContentWriter().getXmlContentFromPolicyGeneric(sampleTemplate(null), true));

		assertEquals("Watch host", xml.get("/dunes-policy/@name"));
		assertEquals("pt-1", xml.get("/dunes-policy/@id"));
		assertEquals("1.0.0", xml.get("/dunes-policy/@version"));
		assertEquals("vef", xml.get("/dunes-policy/@allowed-operations"));
		assertEquals("80", xml.get("/dunes-policy/attrib[@name='threshold']/value"));
		assertEquals("Test:Host", xml.get("/dunes-policy/item[@tag='host']/@sdkType"));
		// The space in the id "h 1" is expected as "+" inside the written URI.
		assertEquals("dunes://service.dunes.ch/Test:Host?id=h+1", xml.get("/dunes-policy/item[@tag='host']/uri"));
		assertEquals("gauge", xml.get("/dunes-policy/item[@tag='host']/event/@kind"));
		// maxValue 90.0 is expected as the text "90.0", the usual string form of a Double.
		assertEquals("90.0", xml.get("/dunes-policy/item[@tag='host']/event/@max-value"));
		assertEquals("hostName", xml.get("/dunes-policy/item[@tag='host']/event/workflow[@id='wf-1']/in-bindings/bind/@export-name"));
		assertEquals("day", xml.get("/dunes-policy/item[@tag='nightly']/@periode"));
		assertEquals("trigger", xml.get("/dunes-policy/item[@tag='nightly']/event/@kind"));
		assertEquals("System.log('run');", xml.get("/dunes-policy/item[@tag='nightly']/event/script"));
	}


	@Test
	void idAndUriCanBeLeftOut() throws Exception
	{
		// False as the second argument drops the policy id attribute and every item uri element.
		Xml xml = new Xml(new XmlPolicyContentWriter().getXmlContentFromPolicyGeneric(sampleTemplate(null), false, true));

		assertEquals(0, xml.count("/dunes-policy/@id"));
		assertEquals(0, xml.count("/dunes-policy/item/uri"));
	}


	@Test
	void namesWithQuotesAndAmpersandsAreEscaped() throws Exception
	{
		PolicyTemplate template = sampleTemplate(null);
		// A quote and an ampersand in an attribute value, and angle brackets in a tag, break the
		// XML unless escaped; Xml fails to parse if they are not, and XPath must return them
		// unescaped.
		template.name = "Watch \"A & B\"";
		template.policyItems.add(new PolicyItemObject("<vm>"));
		Xml xml = new Xml(new XmlPolicyContentWriter().getXmlContentFromPolicyGeneric(template, true));

		assertEquals("Watch \"A & B\"", xml.get("/dunes-policy/@name"));
		assertEquals(1, xml.count("/dunes-policy/item[@tag='<vm>']"));
	}

	@Test
	void saveStoresXmlInContentAndHandsItToFactory() throws Exception
	{
		// A one-element array lets the anonymous factory record the content, because a captured
		// local variable cannot be reassigned.
		final PolicyContent[] saved = new PolicyContent[1];
		// A stub in which only updatePolicyWithContent does anything; every other method returns
		// null or does nothing.
		IDunesObjectFactory factory = new IDunesObjectFactory()
		{
			public ScriptModuleCategory getScriptModuleCategory(ScriptModule sm)
			{
				return null;
			}


			public ScriptModuleContent getScriptModuleContent(ScriptModule sm)
			{
				return null;
			}


			public void updateScriptModuleWithContent(ScriptModule sm, ScriptModuleContent content)
			{
			}


			public void updatePolicyWithContent(PolicyGeneric policy, PolicyContent content)
			{
				saved[0] = content;
			}


			public VersionHistory getVersionHistory(String id)
			{
				return null;
			}


			public String getVersionHistoryItemContent(String id, String version)
			{
				return null;
			}
		};
		PolicyTemplate template = sampleTemplate(factory);

		new XmlPolicyContentWriter().savePolicyGeneric(template);

		// The same object, not a copy: the content handed to the factory is the one the template
		// now holds.
		assertSame(template.getPolicyContent(), saved[0]);
		assertEquals("pt-1", new Xml(saved[0].getXmlContent()).get("/dunes-policy/@id"));
	}


	@Test
	void saveThrowsFactoryFailureOnAsRemoteException()
	{
		DunesServerException failure = new DunesServerException("store failed");
		// A proxy whose every method throws the same failure, so any factory call made by save
		// fails.
		IDunesObjectFactory factory = (IDunesObjectFactory) Proxy.newProxyInstance(IDunesObjectFactory.class.getClassLoader(),
				new Class<?>[] { IDunesObjectFactory.class }, (proxy, method, args) -> {
					throw failure;
				});

		RemoteException e = assertThrows(RemoteException.class, () -> new XmlPolicyContentWriter().savePolicyGeneric(sampleTemplate(factory)));
		// The cause has to be the exact failure thrown by the factory, not a copy or a wrapper.
		assertSame(failure, e.getCause());
	}
}
