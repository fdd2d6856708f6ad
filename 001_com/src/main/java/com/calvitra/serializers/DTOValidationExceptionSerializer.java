/*
 * Serializes a DTOValidationException as a JSON object holding its message and, when present, its
 * error object. A Spring BindingResult is flattened into a map keyed by field name, while any
 * other error object is passed to Jackson as it is.
 */
package com.calvitra.serializers;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.calvitra.exceptions.DTOValidationException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;

public class DTOValidationExceptionSerializer extends JsonSerializer<DTOValidationException> {

	@Override
	public void serialize(DTOValidationException exception, JsonGenerator gen, SerializerProvider serializers) throws IOException {
		gen.writeStartObject();

		gen.writeStringField("message", exception.getMessage());
		// When the error object is null the errorObject key is left out, so the output holds only
		// message.
		if (exception.getErrorObject() != null) {

			if (exception.getErrorObject() instanceof BindingResult) {
				Map<String, Object> errorObject = new HashMap<>();

				// Only field errors are copied, so object-level errors do not appear. When one
				// field has several errors, HashMap.put keeps the last one.
				for (FieldError error : ((BindingResult) exception.getErrorObject()).getFieldErrors()) {
					errorObject.put(error.getField(), error);
				}

				gen.writeObjectField("errorObject", errorObject);
			} else {
				gen.writeObjectField("errorObject", exception.getErrorObject());
			}
		}

		gen.writeEndObject();
	}
}
