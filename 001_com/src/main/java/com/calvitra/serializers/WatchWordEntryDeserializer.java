/*
 * JPA attribute converter, auto-applied to List<WatchWordEntry> entity attributes, that stores the
 * list as a PostgreSQL jsonb value through a PGobject and reads it back with one shared Jackson
 * ObjectMapper. Writing wraps any failure in IllegalArgumentException. Reading parses only jsonb
 * objects and otherwise returns an empty list.
 */
package com.calvitra.serializers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.calvitra.domain.scanresult.WatchWordEntry;

import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Converter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.postgresql.util.PGobject;

@Converter(autoApply = true)
public class WatchWordEntryDeserializer implements AttributeConverter<List<WatchWordEntry>, Object> {

	private static final long serialVersionUID = 1L;

	/**
	 * Shared by all calls; an ObjectMapper that is not reconfigured can be used from several
	 * threads at once.
	 */
	private final static ObjectMapper mapper = new ObjectMapper();

	@Override
	public Object convertToDatabaseColumn(final List<WatchWordEntry> objectValue) {

		try {
			PGobject out = new PGobject();
			// Marking the value as jsonb makes the driver send it as jsonb rather than text. A
			// null list is written as the JSON literal null.
			out.setType("jsonb");
			out.setValue(mapper.writeValueAsString(objectValue));
			return out;
		} catch (Exception pEx) {
			throw new IllegalArgumentException("Unable to serialize to json field ", pEx);
		}
	}

	@Override
	public List<WatchWordEntry> convertToEntityAttribute(final Object dataValue) {

		try {

			// Any other value, including a null column, gives a new empty ArrayList rather than
			// null.
			if (dataValue instanceof PGobject && ((PGobject) dataValue).getType().equals("jsonb")) {
				TypeFactory typeFactory = mapper.getTypeFactory();
				// Passing the full collection type makes Jackson build WatchWordEntry elements
				// instead of plain maps.
				CollectionType collectionType = typeFactory.constructCollectionType(ArrayList.class, WatchWordEntry.class);
				return mapper.readValue(((PGobject) dataValue).getValue(), collectionType);
			}

			return new ArrayList<>();
		} catch (IOException pEx) {
			throw new IllegalArgumentException("Unable to deserialize to json field ", pEx);
		}
	}
}
