package com.vmware.o11n.controlcenter.util;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * Deep copy of a data holder through its fields (JSON round trip), so setters with side effects
 * are not called.
 */
public class Cloner {

	private static final ObjectMapper mapper = new ObjectMapper()
			.setVisibility(PropertyAccessor.ALL, Visibility.NONE)
			.setVisibility(PropertyAccessor.FIELD, Visibility.ANY);

	@SuppressWarnings("unchecked")
	public static <T> T clone(T source) {
		try {
			return (T) mapper.readValue(mapper.writeValueAsBytes(source), source.getClass());
		} catch (IOException e) {
			throw new IllegalStateException("cannot clone " + source.getClass().getName(), e);
		}
	}
}
