/*
 * Holds one queued request against a workflow token row. The row stores the token link, an
 * operation name of at most 32 characters, the requesting user, a free-form parameters string and
 * a creation time. Before the first insert, assignId runs the base id assignment and then stamps
 * the creation date, but only if none has been set yet.
 */
package com.vmware.o11n.service.domain;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.ConstraintMode;
import javax.persistence.Entity;
import javax.persistence.ForeignKey;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.PrePersist;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.validation.constraints.NotNull;

/**
 * An operation requested on a running token ("cancel", "change_credentials"), queued for the node
 * that runs it. Token rows are deleted before their operations, so the link has no foreign-key
 * constraint.
 */
@Entity
@Table(name = "vmo_workflowtokenoperation")
public class VmoWorkflowtokenoperation extends AbstractVcoPersistable {

    private static final long serialVersionUID = 1L;

    @ManyToOne
    @JoinColumn(name = "workflowtokenid", foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
    @NotNull
    private VmoWorkflowtoken workflowToken;

    @Column(name = "operation", length = 32)
    @NotNull
    private String operation;

    @Column(name = "userid", length = 255)
    private String userId;

    /**
     * 10485760 is 10 × 1024 × 1024 characters, room for large serialized parameters.
     */
    @Column(name = "parameters", length = 10485760)
    private String parameters;

    @Column(name = "creationdate")
    @Temporal(TemporalType.TIMESTAMP)
    private Date creationDate;

    public VmoWorkflowtoken getWorkflowToken() {
        return workflowToken;
    }

    public void setWorkflowToken(VmoWorkflowtoken workflowToken) {
        this.workflowToken = workflowToken;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getParameters() {
        return parameters;
    }

    public void setParameters(String parameters) {
        this.parameters = parameters;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    /**
     * JPA calls this just before the insert. Calling super keeps the base class's id assignment,
     * and the date is set after it.
     */
    @PrePersist
    @Override
    protected void assignId() {
        super.assignId();
        // A date already present is kept; otherwise the time of the insert is used.
        if (creationDate == null) {
            creationDate = new Date();
        }
    }
}
