package ch.dunes.model;

/**
 * A model object as seen by the access checks: its own handle and the handle of the object it
 * takes its rights from.
 */
public interface IModelObject
{
	ModelObjectHandle getObjectHandle();

	ModelObjectHandle getParentObjectHandle(Object context);
}
