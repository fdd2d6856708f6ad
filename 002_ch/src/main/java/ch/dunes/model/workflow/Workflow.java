/*
 * Most state lives in public fields, filled from outside and read back through plain getters. The
 * content is loaded lazily: getWorkflowContent calls loadContent, which asks an IWorkflowFactory
 * once and caches the result. invalidate drops that cache, so the next call loads it again.
 */
package ch.dunes.model.workflow;

import ch.dunes.log.IgnoredException;
import ch.dunes.model.Attribute;
import ch.dunes.model.IObjectFactory;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.presentation.Presentation;

import java.util.ArrayList;
import java.util.List;

/**
 * A workflow: its inputs, outputs and attributes, the items of its schema with their start and
 * error-handler positions, notes and input presentation; its stored XML is its content.
 */
public class Workflow extends DunesObject
{
	private static final long serialVersionUID = 1L;

	public String name;
	public String objectName;
	public String description;
	public String version;
	public String allowedOperations;
	public String iconId;
	public String referenceTypes;
	public int restartMode;
	public int resumeFromFailedMode;
	public String rootItemName;
	public double startX;
	public double startY;
	public String defaultErrorHandlerItemName;
	public String defaultErrorHandlerExceptionBindingName;
	public double errorStartX;
	public double errorStartY;
	/**
	 * These lists start empty rather than null, so callers can add to them at once; being public,
	 * they can still be replaced.
	 */
	public List<ScriptModuleParameter> parameters = new ArrayList<ScriptModuleParameter>();
	public List<ScriptModuleParameter> outParameters = new ArrayList<ScriptModuleParameter>();
	public List<Attribute> attributes = new ArrayList<Attribute>();
	public List<WorkflowItem> workflowItems = new ArrayList<WorkflowItem>();
	public List<WorkflowNote> workflowNotes = new ArrayList<WorkflowNote>();
	public Presentation presentation;
	/**
	 * This is a transient cache, so a deserialized workflow has no content and loads it again on
	 * the next getWorkflowContent.
	 */
	protected transient WorkflowContent workflowContent;


	public Workflow(IObjectFactory factory, String id)
	{
		super(factory, id);
	}


	@Override
	public String getDunesObjectName()
	{
		return "Workflow";
	}


	@Override
	public String getName()
	{
		return name;
	}


	public String getObjectName()
	{
		return objectName;
	}


	public String getDescription()
	{
		return description;
	}


	public String getVersion()
	{
		return version;
	}


	public String getAllowedOperations()
	{
		return allowedOperations;
	}


	public String getIconId()
	{
		return iconId;
	}


	public String getReferenceTypes()
	{
		return referenceTypes;
	}


	public int getRestartMode()
	{
		return restartMode;
	}


	public int getResumeFromFailedMode()
	{
		return resumeFromFailedMode;
	}


	public String getRootItemName()
	{
		return rootItemName;
	}


	public double getStartX()
	{
		return startX;
	}


	public double getStartY()
	{
		return startY;
	}


	public String getDefaultErrorHandlerItemName()
	{
		return defaultErrorHandlerItemName;
	}


	public String getDefaultErrorHandlerExceptionBindingName()
	{
		return defaultErrorHandlerExceptionBindingName;
	}


	public double getErrorStartX()
	{
		return errorStartX;
	}


	public double getErrorStartY()
	{
		return errorStartY;
	}


	public List<ScriptModuleParameter> getParameters()
	{
		return parameters;
	}


	public List<ScriptModuleParameter> getOutParameters()
	{
		return outParameters;
	}


	public List<Attribute> getAttributes()
	{
		return attributes;
	}


	public List<WorkflowItem> getWorkflowItems()
	{
		return workflowItems;
	}


	public List<WorkflowNote> getWorkflowNotes()
	{
		return workflowNotes;
	}


	public Presentation getPresentation()
	{
		return presentation;
	}


	/**
	 * Loads the stored content through the workflow factory. Without a factory, or when loading
	 * fails, the workflow gets a new, empty content with its own id.
	 */
	public void loadContent()
	{
		// A content already cached is reused, and the factory is asked only when it implements
		// IWorkflowFactory.
		if (workflowContent == null && getFactory() instanceof IWorkflowFactory)
		{
			try
			{
				workflowContent = ((IWorkflowFactory) getFactory()).getWorkflowContent(this);
			}
			catch (Exception e)
			{
				// Any failure is swallowed here, so the code falls through to the empty content
				// below instead of throwing.
				IgnoredException.ignore(e);
			}
		}
		if (workflowContent == null)
		{
			// The fallback content shares this workflow's factory and id, keeping the rule that a
			// content's id is its workflow's id.
			workflowContent = new WorkflowContent(getFactory(), getId());
		}
	}


	public WorkflowContent getWorkflowContent()
	{
		// Once the content is set, loadContent does nothing, so repeated calls return the same
		// cached object until invalidate.
		loadContent();
		return workflowContent;
	}


	@Override
	public void invalidate()
	{
		super.invalidate();
		// This runs after the superclass reset, so the cached content is dropped and the next
		// getWorkflowContent fetches it through the factory again.
		workflowContent = null;
	}
}
