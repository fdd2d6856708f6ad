package ch.dunes.model.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Server modes in which a remote factory method may be called (all modes by default).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface VSOAllowedServerMode
{
	VSOServerMode[] value() default { VSOServerMode.SERVER, VSOServerMode.PLAYER };
}
