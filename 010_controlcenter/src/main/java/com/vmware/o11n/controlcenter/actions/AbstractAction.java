/*
 * Base for actions that the action repository stores and looks up by id. Each action keeps the id
 * it is given on persist, its last error message and exception, and an injected Configuration,
 * while subclasses supply commit.
 */
package com.vmware.o11n.controlcenter.actions;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.vmware.o11n.controlcenter.config.Configuration;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractAction implements PersistAwareAction {

	private String id;
	private String error;
	/**
	 * Kept out of JSON; getStackTrace exposes the same failure as printed text instead.
	 */
	@JsonIgnore
	private Throwable exception;
	
	@Autowired
	@JsonIgnore
	private Configuration configuration;
	
	public void aferPersist(String id) {
		this.id = id;
	}
	
	public String getId() {
		return id;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public void clearError() {
		setError(null);
		setException(null);
	}
	public Throwable getException() {
		return exception;
	}
	/**
	 * Returns the exception's full printed stack trace, or an empty string, never null, when no
	 * exception is set.
	 */
	public String getStackTrace() {
		if (getException() != null) {
			StringWriter sw = new StringWriter();
			PrintWriter writer = new PrintWriter(sw);
			getException().printStackTrace(writer);
			return sw.toString();
		}
		
		return "";
	}

	public void setException(Throwable exception) {
		this.exception = exception;
	}

	public abstract void commit() throws IOException;

	public Configuration getConfiguration() {
		return configuration;
	}
}
