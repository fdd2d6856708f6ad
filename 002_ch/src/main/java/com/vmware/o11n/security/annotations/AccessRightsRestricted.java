package com.vmware.o11n.security.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The call needs the given rights on the object passed (annotated parameter or, on a method, its
 * object argument), or on the object named by type and id.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.PARAMETER })
public @interface AccessRightsRestricted
{
	AccessRightsActions value();

	/** the object is new: rights are checked on its parent */
	boolean youngster() default false;

	boolean sameUser() default false;

	String[] restrictedTypes() default {};

	String id() default "";

	String type() default "";
}
