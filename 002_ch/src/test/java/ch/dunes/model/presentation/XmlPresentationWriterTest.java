/*
 * Checks the XML that XmlPresentationWriter produces for a presentation tree, in which steps hold
 * groups, groups hold parameters, and parameters carry type qualifiers. The first test nests one
 * parameter two levels deep and adds another at top level. The second test checks the exact text
 * written for null.
 */
package ch.dunes.model.presentation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ch.dunes.model.Xml;
import ch.dunes.model.type.TypeQualifierValue;

import org.junit.jupiter.api.Test;

class XmlPresentationWriterTest
{
	@Test
	void writesStepsGroupsAndParametersWithQualifiers() throws Exception
	{
		Presentation presentation = new Presentation();
		presentation.description = "Create a VM";
		PresentationStep step = new PresentationStep("General");
		PresentationGroup group = new PresentationGroup("Placement");
		group.description = "Where the VM goes";
		PresentationParameter host = new PresentationParameter("host");
		// A qualifier is expected as a qualifier element keyed by its name, with the type as an
		// attribute and the value as text.
		host.typeQualifierValues.add(new TypeQualifierValue("mandatory", "boolean", "true"));
		group.elements.add(host);
		step.elements.add(group);
		presentation.elements.add(step);
		presentation.elements.add(new PresentationParameter("name"));

		Xml xml = new Xml(new XmlPresentationWriter().writePresentation(presentation));

		assertEquals("Create a VM", xml.get("/presentation/desc"));
		assertEquals("General", xml.get("/presentation/p-step/title"));
		assertEquals("Placement", xml.get("/presentation/p-step/p-group/title"));
		assertEquals("Where the VM goes", xml.get("/presentation/p-step/p-group/desc"));
		assertEquals("true", xml.get("/presentation/p-step/p-group/p-param[@name='host']/qualifier[@name='mandatory']"));
		assertEquals("boolean", xml.get("/presentation/p-step/p-group/p-param[@name='host']/qualifier/@type"));
		// The top-level parameter sits directly under presentation, not inside the step.
		assertEquals(1, xml.count("/presentation/p-param[@name='name']"));
	}


	@Test
	void nullPresentationGivesEmptyElement()
	{
		// Null gives an empty root element split by a newline, not an exception.
		assertEquals("<presentation>\n</presentation>", new XmlPresentationWriter().writePresentation(null));
	}
}
