/*
 * Stores a workflow input request and its list of assignees, and converts both to and from the
 * WorkflowInput model. Assignees are child entities, loaded with the parent and saved or removed
 * with it. Each is mapped to a user or group model object according to its type. The version field
 * gives optimistic locking, and fromModel copies the model's version in so a save is checked
 * against the version the model was read with.
 */
package com.vmware.o11n.service.domain;

import ch.dunes.model.workflow.WorkflowInput;
import ch.dunes.model.workflow.WorkflowInput.Assignee;
import ch.dunes.model.workflow.WorkflowInput.AssigneeGroup;
import ch.dunes.model.workflow.WorkflowInput.IAssignee;

import com.vmware.o11n.service.ModelAware;
import com.vmware.o11n.service.domain.support.DunesName;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Version;
import javax.validation.constraints.NotNull;

import org.springframework.format.annotation.DateTimeFormat;

@Entity
@Table(name = "vmo_workflowinput")
@DunesName("WorkflowInput")
public class VmoWorkflowinput extends AbstractVcoPersistable implements
		ModelAware<WorkflowInput> {

	@Column(name = "workflowtokenid", length = 100)
	@NotNull
	private String workflowTokenId;

	@Column(name = "name", length = 100)
	@NotNull
	private String name;

	@Column(name = "workflowItemName", length = 100)
	private String workflowItemName;

	@Column(name = "ldapgroupname", length = 1024)
	private String ldapGroupName;

	/**
	 * Eager fetch means loading an input always loads its assignees. CascadeType.ALL persists,
	 * merges and removes them with the parent. The join column lives in the assignee table and
	 * must not be null, so an assignee cannot exist without its input.
	 */
	@OneToMany(fetch = FetchType.EAGER, cascade = CascadeType.ALL)
	@JoinColumn(name = "workflowinputid", nullable = false)
	private List<VmoWorkflowinputassignee> assignees;

	@Column(name = "creationdate")
	@Temporal(TemporalType.TIMESTAMP)
	@DateTimeFormat(style = "M-")
	private java.util.Date creationDate;

	/**
	 * Holds the model's int state as a one-digit whole number; fromModel and toModel convert
	 * between the two.
	 */
	@Column(name = "inputstate", precision = 1, scale = 0)
	@NotNull
	private java.math.BigDecimal inputState;

	@Column(name = "description", length = 1024)
	private String description;

	@Column(name = "runninginstanceid", length = 100)
	private String runningInstanceId;

	/**
	 * JPA increments this on each update and rejects an update whose version no longer matches the
	 * stored row.
	 */
	@Version
	@Column(name = "version")
	private Long version;

	public VmoWorkflowinput() {
	}

	/**
	 * @return the workflowTokenId
	 */
	public String getWorkflowTokenId() {
		return workflowTokenId;
	}

	/**
	 * @param workflowTokenId
	 *            the workflowTokenId to set
	 */
	public void setWorkflowTokenId(String workflowTokenId) {
		this.workflowTokenId = workflowTokenId;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the workflowItemName
	 */
	public String getWorkflowItemName() {
		return workflowItemName;
	}

	/**
	 * @param workflowItemName
	 *            the workflowItemName to set
	 */
	public void setWorkflowItemName(String workflowItemName) {
		this.workflowItemName = workflowItemName;
	}

	/**
	 * @return the ldapGroupName
	 */
	public String getLdapGroupName() {
		return ldapGroupName;
	}

	/**
	 * @param ldapGroupName
	 *            the ldapGroupName to set
	 */
	public void setLdapGroupName(String ldapGroupName) {
		this.ldapGroupName = ldapGroupName;
	}

	/**
	 * @return the assignees
	 */
	public List<VmoWorkflowinputassignee> getAssignees() {
		return assignees;
	}

	/**
	 * @param assignees
	 *            the assignees to set
	 */
	public void setAssignees(List<VmoWorkflowinputassignee> assignees) {
		this.assignees = assignees;
	}

	/**
	 * @return the creationDate
	 */
	public java.util.Date getCreationDate() {
		return creationDate;
	}

	/**
	 * @param creationDate
	 *            the creationDate to set
	 */
	public void setCreationDate(java.util.Date creationDate) {
		this.creationDate = creationDate;
	}

	/**
	 * @return the inputState
	 */
	public java.math.BigDecimal getInputState() {
		return inputState;
	}

	/**
	 * @param inputState
	 *            the inputState to set
	 */
	public void setInputState(java.math.BigDecimal inputState) {
		this.inputState = inputState;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description
	 *            the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return the runningInstanceId
	 */
	public String getRunningInstanceId() {
		return runningInstanceId;
	}

	/**
	 * @param runningInstanceId
	 *            the runningInstanceId to set
	 */
	public void setRunningInstanceId(String runningInstanceId) {
		this.runningInstanceId = runningInstanceId;
	}

	/**
	 * @param version
	 */
	public void setVersion(Long version) {
		this.version = version;

	}

	@Version
	public Long getVersion() {
		return version;
	}

	@Override
	public WorkflowInput toModel() {
		WorkflowInput newWorkflowInputData = new WorkflowInput(this.getId());
		newWorkflowInputData.setWorkflowTokenId(this.getWorkflowTokenId());
		newWorkflowInputData.setName(this.getName());
		newWorkflowInputData.setWorkflowItemName(this.getWorkflowItemName());
		newWorkflowInputData.setLdapGroupName(this.getLdapGroupName());
		// A null assignee list stays null in the model, whereas fromModel turns a null model list
		// into an empty one.
		newWorkflowInputData.setAssignees(toModelAssignees(this.getAssignees()));
		newWorkflowInputData.setCreationDate(this.getCreationDate());
		// inputState must be non-null here, because intValue is called on it directly.
		newWorkflowInputData.setState(this.getInputState().intValue());
		newWorkflowInputData.setDescription(this.getDescription());
		newWorkflowInputData.setRunningInstanceId(this.getRunningInstanceId());
		newWorkflowInputData.setVersion(this.getVersion());
		return newWorkflowInputData;
	}

	/**
	 * Returns null for a null list. Otherwise each GROUP entry becomes an AssigneeGroup and each
	 * USER entry an Assignee, both carrying ldapDn and id. An entry whose type is null is skipped.
	 * For example, [USER a, null-typed b, GROUP g] yields [Assignee a, AssigneeGroup g].
	 */
	private List<IAssignee> toModelAssignees(List<VmoWorkflowinputassignee> assignees) {
		if (assignees == null)
			return null;
		ArrayList<IAssignee> result = new ArrayList<IAssignee>();
		for (VmoWorkflowinputassignee element : assignees) {
			// Calling equals on the constant keeps a null type from throwing; such an entry
			// matches neither branch.
			if (VmoWorkflowinputassignee.Type.GROUP.equals(element.getType())) {
				AssigneeGroup gr = new AssigneeGroup();
				gr.setLdapDn(element.getLdapDn());
				gr.setId(element.getId());
				result.add(gr);
			} else if (VmoWorkflowinputassignee.Type.USER
					.equals(element.getType())) {
				Assignee assignee = new Assignee();
				assignee.setLdapDn(element.getLdapDn());
				assignee.setId(element.getId());
				result.add(assignee);
			}
		}
		return result;
	}

	@Override
	public void fromModel(WorkflowInput model) {
		this.setWorkflowTokenId(model.getWorkflowTokenId());
		this.setName(model.getName());
		this.setWorkflowItemName(model.getWorkflowItemName());
		this.setLdapGroupName(model.getLdapGroupName());
		// Replaces the whole child list with new, id-less entities built from the model, so
		// existing assignee rows are not matched by id.
		this.setAssignees(toVmoworkflowinputsecurityelements(model
				.getAssignees()));
		this.setCreationDate(model.getCreationDate());
		this.setInputState(new BigDecimal(model.getState()));
		this.setDescription(model.getDescription());
		this.setRunningInstanceId(model.getRunningInstanceId());
		// Copying the model's version onto the entity lets the version check compare against the
		// version the model was read with.
		this.setVersion(model.getVersion());
	}

	/**
	 * Turns a null model list into an empty list. Each element becomes a new assignee with its
	 * ldapDn and no id. Assignee maps to USER and AssigneeGroup to GROUP, while any other
	 * IAssignee keeps a null type, which toModelAssignees later leaves out.
	 */
	private List<VmoWorkflowinputassignee> toVmoworkflowinputsecurityelements(
			List<IAssignee> assignees) {
		ArrayList<VmoWorkflowinputassignee> result = new ArrayList<>();
		if (assignees != null) {
			VmoWorkflowinputassignee securityElement;
			for (IAssignee element : assignees) {
				securityElement = new VmoWorkflowinputassignee();
				securityElement.setLdapDn(element.getLdapDn());
				if (element instanceof Assignee) {
					securityElement.setType(VmoWorkflowinputassignee.Type.USER);
				} else if (element instanceof AssigneeGroup) {
					securityElement
							.setType(VmoWorkflowinputassignee.Type.GROUP);
				}
				result.add(securityElement);
			}
		}
		return result;

	}
}
