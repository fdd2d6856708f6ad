/*
 * Checks XmlWorkflowContentWriter, which turns a Workflow with its items, bindings, attributes and
 * notes into XML. Its saveWorkflow method also stores that XML through the workflow's
 * IWorkflowFactory. sampleWorkflow builds a three-item flow: a task with a script and bindings, a
 * condition, and an end item that is also the default error handler. RecordingFactory captures
 * what the writer passes on, and it can be set to fail so that the error path can be checked.
 */
package ch.dunes.model.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.dunes.io.UnicodeHelper;
import ch.dunes.model.Attribute;
import ch.dunes.model.Xml;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.util.DunesServerException;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class XmlWorkflowContentWriterTest
{
	/** records what the writer hands to the factory */
	static class RecordingFactory implements IWorkflowFactory
	{
		/**
		 * The last workflow and content passed to updateWorkflowWithContent, left null until a
		 * save succeeds.
		 */
		Workflow savedWorkflow;
		WorkflowContent savedContent;
		/**
		 * The last input and content passed to updateWorkflowInputWithContent, used by the input
		 * writer test.
		 */
		WorkflowInput savedInput;
		WorkflowInputContent savedInputContent;
		/** thrown by updateWorkflowWithContent when set */
		DunesServerException failure;


		public WorkflowContent getWorkflowContent(Workflow workflow)
		{
			// Each call makes a new WorkflowContent tied to this factory and to the workflow's id.
			return new WorkflowContent(this, workflow.getId());
		}


		public void updateWorkflowWithContent(Workflow workflow, WorkflowContent content) throws DunesServerException
		{
			// Throwing before anything is recorded leaves the saved fields null on failure.
			if (failure != null)
			{
				throw failure;
			}
			savedWorkflow = workflow;
			savedContent = content;
		}


		public void updateWorkflowInputWithContent(WorkflowInput input, WorkflowInputContent content)
		{
			savedInput = input;
			savedInputContent = content;
		}
	}


	/** holds "]]>", so it is written Unicode-escaped */
	private static final String SCRIPT = "if (a[b[0]]>1) System.log('big');";


	private static Workflow sampleWorkflow(IWorkflowFactory factory)
	{
		Workflow wf = new Workflow(factory, "wf-1");
		wf.name = "Clone VM";
		// The ampersand and quotes are expected to be dropped from object-name, giving "AB vm".
		wf.objectName = "A&B \"vm\"";
		wf.version = "1.2.0";
		wf.rootItemName = "item1";
		// Start coordinates are written as decimals, so 120 reads back as "120.0".
		wf.startX = 120;
		wf.startY = 50;
		wf.defaultErrorHandlerItemName = "item9";
		wf.parameters.add(new ScriptModuleParameter(0, "vmName", "string"));
		Attribute att = new Attribute("count", "number", "3");
		// The configuration element id is expected as the conf-id attribute of the attrib element.
		att.configurationElementId = "ce-1";
		att.configurationElementKey = "count";
		wf.attributes.add(att);
		WorkflowNote note = new WorkflowNote();
		note.text = "read me";
		wf.workflowNotes.add(note);

		WorkflowItemTask task = new WorkflowItemTask("item1");
		task.outName = "item2";
		task.scriptContent = SCRIPT;
		BindingElement iterator = new BindingElement("vms", "Array/string", "allVms");
		// An iterator binding is written with an asterisk before its export name, so allVms
		// becomes *allVms.
		iterator.iterator = true;
		task.inBinding = Arrays.asList(iterator, new BindingElement("name", "string", "vmName"));
		// An empty out-binding list still yields one out-binding element.
		task.outBinding = new ArrayList<BindingElement>();
		WorkflowItemGenericCondition condition = new WorkflowItemGenericCondition("item2");
		condition.altOutName = "item9";
		ConditionElement test = new ConditionElement();
		test.variable = "count";
		test.type = "number";
		test.comparator = "greater";
		test.comparison = "2";
		// The label holds an ampersand and an apostrophe to check that both survive as attribute
		// text.
		test.conditionLabel = "more than 2 VMs & it's late";
		condition.conditions = Arrays.asList(test);
		WorkflowItemEnd end = new WorkflowItemEnd("item9");
		end.endMode = 1;
		wf.workflowItems.addAll(Arrays.asList(task, condition, end));
		return wf;
	}


	@Test
	void writesWorkflowWithItemsBindingsAndConditions() throws Exception
	{
		// No factory is given, since building the XML alone is expected not to reach it.
		Xml xml = new Xml(new XmlWorkflowContentWriter().getXmlContentFromWorkflow(sampleWorkflow(null)));

		assertEquals("wf-1", xml.get("/workflow/@id"));
		assertEquals("item1", xml.get("/workflow/@root-name"));
		assertEquals("AB vm", xml.get("/workflow/@object-name"));
		assertEquals("Clone VM", xml.get("/workflow/display-name"));
		assertEquals("item9", xml.get("/workflow/error-handler/@name"));
		assertEquals("120.0", xml.get("/workflow/position/@x"));
		assertEquals("string", xml.get("/workflow/input/param[@name='vmName']/@type"));
		assertEquals("ce-1", xml.get("/workflow/attrib[@name='count']/@conf-id"));
		assertEquals("3", xml.get("/workflow/attrib[@name='count']/value"));
		assertEquals("read me", xml.get("/workflow/workflow-note/description"));
		assertEquals(3, xml.count("/workflow/workflow-item"));

		assertEquals("task", xml.get("/workflow/workflow-item[@name='item1']/@type"));
		assertEquals("true", xml.get("/workflow/workflow-item[@name='item1']/script/@encoded"));
		// The script contains "]]>", so it is marked encoded and has to be decoded with
		// UnicodeHelper before it matches SCRIPT.
		assertEquals(SCRIPT, UnicodeHelper.decodeString(xml.get("/workflow/workflow-item[@name='item1']/script")));
		assertEquals("*allVms", xml.get("/workflow/workflow-item[@name='item1']/in-binding/bind[@name='vms']/@export-name"));
		assertEquals("vmName", xml.get("/workflow/workflow-item[@name='item1']/in-binding/bind[@name='name']/@export-name"));
		assertEquals(1, xml.count("/workflow/workflow-item[@name='item1']/out-binding"));
		assertEquals("condition", xml.get("/workflow/workflow-item[@name='item2']/@type"));
		assertEquals("item9", xml.get("/workflow/workflow-item[@name='item2']/@alt-out-name"));
		// A condition element is keyed by its variable and holds the comparison value as text.
		assertEquals("2", xml.get("/workflow/workflow-item[@name='item2']/condition[@name='count']"));
		assertEquals("more than 2 VMs & it's late", xml.get("/workflow/workflow-item[@name='item2']/condition/@label"));
		assertEquals("1", xml.get("/workflow/workflow-item[@name='item9']/@end-mode"));
		// A presentation element is written even though the sample sets none.
		assertEquals(1, xml.count("/workflow/presentation"));
	}


	@Test
	void saveStoresXmlInContentAndHandsItToFactory() throws Exception
	{
		RecordingFactory factory = new RecordingFactory();
		Workflow wf = sampleWorkflow(factory);

		new XmlWorkflowContentWriter().saveWorkflow(wf);

		assertSame(wf, factory.savedWorkflow);
		// The factory receives the same WorkflowContent the workflow hands out, now filled with
		// the XML.
		assertSame(wf.getWorkflowContent(), factory.savedContent);
		// The stored text begins with an XML declaration.
		assertTrue(factory.savedContent.getXmlContent().startsWith("<?xml"));
		assertEquals("wf-1", new Xml(factory.savedContent.getXmlContent()).get("/workflow/@id"));
	}


	@Test
	void saveThrowsFactoryFailureOnAsRemoteException()
	{
		RecordingFactory factory = new RecordingFactory();
		factory.failure = new DunesServerException("store failed");

		// A DunesServerException from the factory surfaces as a RemoteException whose cause is
		// that same exception.
		RemoteException e = assertThrows(RemoteException.class, () -> new XmlWorkflowContentWriter().saveWorkflow(sampleWorkflow(factory)));
		assertSame(factory.failure, e.getCause());
	}
}
