/*
 * Mutable model object filled through setters. Its parent handle is built from workflowTokenId, so
 * the waiting workflow run decides the rights. Users and groups share one assignee list through
 * IAssignee, and each gives only its LDAP DN. The content sits in a public transient field that
 * getWorkflowInputContent returns without loading, so it stays null until something assigns it.
 */
package ch.dunes.model.workflow;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.ModelObjectHandle;
import ch.dunes.model.dunes.DunesObject;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * A user interaction a running workflow waits on: who may answer (an LDAP group and/or
 * assignees) and the inputs asked for (its content).
 */
public class WorkflowInput extends DunesObject
{
	private static final long serialVersionUID = 1L;

	/** user or group an interaction is assigned to, by LDAP DN */
	public interface IAssignee extends Serializable
	{
		String getLdapDn();
	}

	/** a user */
	public static class Assignee implements IAssignee
	{
		private static final long serialVersionUID = 1L;

		private String id;
		private String ldapDn;


		public void setId(String value)
		{
			id = value;
		}


		@Override
		public String getLdapDn()
		{
			return ldapDn;
		}


		public void setLdapDn(String value)
		{
			ldapDn = value;
		}
	}

	/** a group (kept apart from Assignee: a group is no user) */
	public static class AssigneeGroup implements IAssignee
	{
		private static final long serialVersionUID = 1L;

		private String id;
		private String ldapDn;


		public void setId(String value)
		{
			id = value;
		}


		@Override
		public String getLdapDn()
		{
			return ldapDn;
		}


		public void setLdapDn(String value)
		{
			ldapDn = value;
		}
	}

	private String name;
	private String description;
	private String workflowId;
	private String workflowTokenId;
	private String workflowItemName;
	private String ldapGroupName;
	/**
	 * Null until setAssignees; it may mix Assignee and AssigneeGroup entries.
	 */
	private List<IAssignee> assignees;
	private Date creationDate;
	private int state;
	private String runningInstanceId;
	/**
	 * A boxed Long, so it is null until set.
	 */
	private Long version;
	/**
	 * Transient, so a serialized copy arrives without content.
	 */
	public transient WorkflowInputContent workflowInputContent;


	/**
	 * Made without an object factory, unlike the two-argument constructor.
	 */
	public WorkflowInput(String id)
	{
		super(id);
	}


	public WorkflowInput(IObjectFactory factory, String id)
	{
		super(factory, id);
	}


	@Override
	public String getDunesObjectName()
	{
		return "WorkflowInput";
	}


	/**
	 * Rights come from the workflow run that asks for the input.
	 */
	@Override
	public ModelObjectHandle getParentObjectHandle()
	{
		// If workflowTokenId was never set, the handle carries a null id.
		return new ModelObjectHandle("WorkflowToken", workflowTokenId);
	}


	@Override
	public String getName()
	{
		return name;
	}


	public void setName(String value)
	{
		name = value;
	}


	public String getDescription()
	{
		return description;
	}


	public void setDescription(String value)
	{
		description = value;
	}


	public void setWorkflowId(String value)
	{
		workflowId = value;
	}


	public String getWorkflowTokenId()
	{
		return workflowTokenId;
	}


	public void setWorkflowTokenId(String value)
	{
		workflowTokenId = value;
	}


	public String getWorkflowItemName()
	{
		return workflowItemName;
	}


	public void setWorkflowItemName(String value)
	{
		workflowItemName = value;
	}


	public String getLdapGroupName()
	{
		return ldapGroupName;
	}


	public void setLdapGroupName(String value)
	{
		ldapGroupName = value;
	}


	public List<IAssignee> getAssignees()
	{
		return assignees;
	}


	public void setAssignees(List<IAssignee> value)
	{
		// Keeps the caller's list itself, not a copy, so later changes to that list show through
		// getAssignees.
		assignees = value;
	}


	public Date getCreationDate()
	{
		return creationDate;
	}


	public void setCreationDate(Date value)
	{
		creationDate = value;
	}


	public int getState()
	{
		return state;
	}


	public void setState(int value)
	{
		state = value;
	}


	public String getRunningInstanceId()
	{
		return runningInstanceId;
	}


	public void setRunningInstanceId(String value)
	{
		runningInstanceId = value;
	}


	public Long getVersion()
	{
		return version;
	}


	public void setVersion(Long value)
	{
		version = value;
	}


	public WorkflowInputContent getWorkflowInputContent()
	{
		// Nothing is loaded here; the field is returned as it is.
		return workflowInputContent;
	}
}
