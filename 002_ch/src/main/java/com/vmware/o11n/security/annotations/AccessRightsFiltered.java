package com.vmware.o11n.security.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The method's result is filtered down to the objects the caller holds the given rights on.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AccessRightsFiltered
{
	AccessRightsActions value();

	/** objects are kept only for the user that owns them */
	boolean sameUser() default false;

	/** object types the filter applies to (empty: all) */
	String[] restrictedTypes() default {};

	/** object types kept only for the user that owns them */
	String[] sameUserRestrictedTypes() default {};
}
