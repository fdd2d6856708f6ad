/*
 * Stores one assignee of a workflow input: an LDAP DN and whether it names a user or a group. The
 * owning input writes the foreign key through its join column.
 */
package com.vmware.o11n.service.domain;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;

@Entity
@Table(name = "vmo_workflowinputassignee")
public class VmoWorkflowinputassignee extends AbstractVcoPersistable {

	private static final long serialVersionUID = 1L;

	/**
	 * Stored by constant name because of EnumType.STRING, so renaming USER or GROUP would leave
	 * saved rows unreadable as this type.
	 */
	enum Type {
		USER, GROUP
	};

	@Column(name = "ldapDn", length = 1024)
	private String ldapDn;

	@Column(name = "elementType")
	@Enumerated(EnumType.STRING)
	private Type type;

	/**
	 * The column is read-only here: the owning input's join column writes it. setWorkflowInput
	 * changes only the in-memory value, which the database never receives.
	 */
	@Column(name = "workflowinputid", insertable = false, updatable = false)
	private String workflowInputId;

	public String getWorkflowInputId() {
		return workflowInputId;
	}

	public void setWorkflowInput(String workflowInputId) {
		this.workflowInputId = workflowInputId;
	}

	public String getLdapDn() {
		return ldapDn;
	}

	public void setLdapDn(String ldapDn) {
		this.ldapDn = ldapDn;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}
}
