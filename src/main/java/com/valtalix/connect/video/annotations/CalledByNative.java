package com.valtalix.connect.video.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method in a class being used within native code
 * that needs to be exported for use within native C code.
 */

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.CLASS)
public @interface CalledByNative {
	/**
	 * Optional value; the default lets the annotation be applied without arguments.
	 */
	String value() default "";
}
