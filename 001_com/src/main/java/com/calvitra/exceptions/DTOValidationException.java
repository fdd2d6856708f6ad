/*
 * Checked exception that carries a message and an optional error object, which Jackson writes
 * through a custom serializer instead of default bean mapping. The three string constants are
 * shared codes for callers to use. The error object stays null unless a two- or three-argument
 * constructor or the setter supplies it.
 */
package com.calvitra.exceptions;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.calvitra.serializers.DTOValidationExceptionSerializer;

@JsonSerialize(using = DTOValidationExceptionSerializer.class)
public class DTOValidationException extends Exception {

	public static final String REQUEST_VALIDATION_ISSUES="REQUEST_VALIDATION_ISSUES";
	public static final String INVALID_TOKEN="INVALID_TOKEN";
	public static final String SESSION_ERROR="SESSION_ERROR";

	/**
	 * Marked for Jackson even though it is private, so the serializer setup can see it.
	 */
	@JsonProperty
	private Object errorObject;
	
	public DTOValidationException(String msg) {
		super(msg);
		errorObject=null;
	}


	public DTOValidationException(String msg, Object errorObject) {
		super(msg);
		this.errorObject = errorObject;
	}


	/**
	 * Same as the two-argument form, but also keeps the cause, so its stack trace chains to the
	 * original error.
	 */
	public DTOValidationException(String msg, Object errorObject, Throwable t)
	{
		super(msg, t);
		this.errorObject = errorObject;
	}


	public Object getErrorObject() { return errorObject; }

	/**
	 * Annotated so that Jackson can also fill the error object when reading JSON.
	 */
	@JsonProperty
	public void setErrorObject(Object errorObject) { this.errorObject = errorObject; }

}
