/*
 * Holds a scheduled workflow run: which workflow it runs, when it runs and last ran, whether it
 * recurs, its state, the user it runs as and the workflow's input. The input lives in two forms:
 * the parameters XML string, which is what gets stored, and a lazily built list of attribute
 * stacks parsed from that string. getParameterStacks parses the string on first use and callers
 * edit the stacks it returns. storeParameters must then be called to write the stacks back into
 * the string, and setParameters replaces the string and drops the parsed stacks.
 */
package ch.dunes.model.task;

import ch.dunes.io.UnicodeHelper;
import ch.dunes.model.IObjectFactory;
import ch.dunes.model.ModelObjectHandle;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.workflow.WorkflowTokenAttribute;
import ch.dunes.model.workflow.WorkflowTokenAttributeStack;
import ch.dunes.util.xml.XmlEncodingHelper;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * A scheduled run of a workflow, once or recurring, as a given user.
 */
public class Task extends DunesObject
{
	private static final long serialVersionUID = 1L;

	/**
	 * Only the four state constants count as finished in isFinishedState, so any other value, such
	 * as 0 or 1, reads as not finished.
	 */
	public static final int STATE_CANCELLED = -2;
	public static final int STATE_FAILED = -1;
	/** the task ran and its workflow waits (its token is still needed) */
	public static final int STATE_WAITING = 2;
	public static final int STATE_COMPLETED = 3;

	public String name;
	public String description;
	public String workflowId;
	public int state;
	public Long version;
	public Date executionDate;
	public Date lastExecutionDate;
	/** recurrence of a recurring task; null for a single run */
	public String recurrencePattern;
	public int restartMode;
	public String runningUserName;
	public String runningPassword;
	public String runningInstanceId;
	/**
	 * Stored input of the workflow, one stack per level: &lt;parameter-stacks&gt;&lt;stack&gt;&lt;att n='..'
	 * t='..' e='y|n'&gt;value&lt;/att&gt;...&lt;/stack&gt;&lt;/parameter-stacks&gt; (e: value Unicode-escaped).
	 */
	private String parameters;
	/**
	 * Parsed form of parameters. Being transient, it is null after deserialization and is rebuilt
	 * from the string on next use.
	 */
	private transient List<WorkflowTokenAttributeStack> parameterStacks;


	public Task(String id)
	{
		super(id);
	}


	public Task(IObjectFactory factory, String id)
	{
		super(factory, id);
	}


	@Override
	public String getName()
	{
		return name;
	}


	@Override
	public String getDunesObjectName()
	{
		return "Task";
	}


	/**
	 * Rights come from the workflow the task runs.
	 */
	@Override
	public ModelObjectHandle getParentObjectHandle()
	{
		return new ModelObjectHandle("Workflow", workflowId);
	}


	public String getWorkflowId()
	{
		return workflowId;
	}


	public int getState()
	{
		return state;
	}


	public void setState(int value)
	{
		state = value;
	}


	public Long getVersion()
	{
		return version;
	}


	public Date getExecutionDate()
	{
		return executionDate;
	}


	public Date getLastExecutionDate()
	{
		return lastExecutionDate;
	}


	public boolean isTaskRecurrent()
	{
		// Only a null pattern means a single run; any other value counts as recurring.
		return recurrencePattern != null;
	}


	public int getRestartMode()
	{
		return restartMode;
	}


	public String getRunningUserName()
	{
		return runningUserName;
	}


	public String getRunningPassword()
	{
		return runningPassword;
	}


	public void setRunningPassword(String value)
	{
		runningPassword = value;
	}


	public void setRunningInstanceId(String value)
	{
		runningInstanceId = value;
	}


	/**
	 * True once the task's own run is over: cancelled, failed, completed, or ran with its
	 * workflow now waiting.
	 */
	public boolean isFinishedState()
	{
		return state == STATE_CANCELLED || state == STATE_FAILED || state == STATE_WAITING || state == STATE_COMPLETED;
	}


	/**
	 * The stored parameters, read from parameters on first use (none when it is null).
	 */
	public List<WorkflowTokenAttributeStack> getParameterStacks()
	{
		if (parameterStacks == null)
		{
			// The list is assigned before parsing because readParameters adds into this field;
			// with null parameters it stays empty.
			parameterStacks = new ArrayList<WorkflowTokenAttributeStack>();
			if (parameters != null)
			{
				readParameters();
			}
		}
		return parameterStacks;
	}


	private void readParameters()
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Element root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(parameters))).getDocumentElement();
			NodeList stacks = root.getElementsByTagName("stack");
			for (int i = 0; i < stacks.getLength(); i++)
			{
				WorkflowTokenAttributeStack stack = new WorkflowTokenAttributeStack();
				NodeList atts = ((Element) stacks.item(i)).getElementsByTagName("att");
				for (int j = 0; j < atts.getLength(); j++)
				{
					Element att = (Element) atts.item(j);
					// An att element with no child nodes, as storeParameters writes for a null
					// value, reads back as null.
					String value = att.hasChildNodes() ? att.getTextContent() : null;
					// Only values flagged e='y' are passed through decodeString, which turns a
					// value escaped by storeParameters back into its original text.
					if (value != null && "y".equals(att.getAttribute("e")))
					{
						value = UnicodeHelper.decodeString(value);
					}
					// Name and type come from the n and t attributes; per DOM getAttribute, a
					// missing attribute reads as an empty string.
					stack.getWorkflowAttributes().add(new WorkflowTokenAttribute(att.getAttribute("n"), att.getAttribute("t"), value));
				}
				parameterStacks.add(stack);
			}
		}
		catch (Exception e)
		{
			// Clears the partly filled list so the next getParameterStacks call parses again
			// instead of returning partial data.
			parameterStacks = null;
			throw new IllegalStateException("Bad parameters of task " + getId() + ": " + e.getMessage(), e);
		}
	}


	/**
	 * Writes the parameter stacks (as changed through getParameterStacks) back into
	 * parameters.
	 */
	public void storeParameters()
	{
		StringBuilder builder = new StringBuilder("<parameter-stacks>");
		// Goes through getParameterStacks, so parameters not yet read are parsed first and written
		// back unchanged.
		for (WorkflowTokenAttributeStack stack : getParameterStacks())
		{
			builder.append("<stack>");
			for (WorkflowTokenAttribute att : stack.getWorkflowAttributes())
			{
				String value = att.getValue();
				// When a value holds special characters it is escaped and flagged e='y', so
				// readParameters knows to decode it.
				boolean encoded = UnicodeHelper.hasSpecialCharacters(value);
				builder.append("<att n='").append(att.getName()).append("' t='").append(att.getType()).append("' e='").append(encoded ? 'y' : 'n').append("'>");
				// A null value writes an empty att element.
				if (value != null)
				{
					XmlEncodingHelper.appendValidCDATA(builder, encoded ? UnicodeHelper.encodeString(value) : value);
				}
				builder.append("</att>");
			}
			builder.append("</stack>");
		}
		// The parsed stacks stay cached, so later reads return the same objects that were just
		// written.
		parameters = builder.append("</parameter-stacks>").toString();
	}


	public String getDescription()
	{
		return description;
	}


	public String getRecurrencePattern()
	{
		return recurrencePattern;
	}


	public String getRunningInstanceId()
	{
		return runningInstanceId;
	}


	public String getParameters()
	{
		return parameters;
	}


	public void setName(String value)
	{
		name = value;
	}


	public void setDescription(String value)
	{
		description = value;
	}


	public void setWorkflowId(String value)
	{
		workflowId = value;
	}


	public void setExecutionDate(Date value)
	{
		executionDate = value;
	}


	public void setLastExecutionDate(Date value)
	{
		lastExecutionDate = value;
	}


	public void setRestartMode(int value)
	{
		restartMode = value;
	}


	public void setRecurrencePattern(String value)
	{
		recurrencePattern = value;
	}


	public void setRunningUserName(String value)
	{
		runningUserName = value;
	}


	public void setVersion(Long value)
	{
		version = value;
	}


	/**
	 * Replaces the stored parameters; the stacks are read again from them on next use.
	 */
	public void setParameters(String value)
	{
		parameters = value;
		// Dropping the cache makes the next getParameterStacks parse the new string, so the two
		// forms never disagree.
		parameterStacks = null;
	}
}
