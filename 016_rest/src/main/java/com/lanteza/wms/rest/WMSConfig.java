/*
 * Kept at runtime on types so reflection can read it; all three values default to empty strings,
 * and restVerbs is one string here, unlike WMSAction's array.
 */
package com.lanteza.wms.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A REST configuration resource: the URI template it is attached at, the verbs it answers (comma list) and the XML file, under the base path, it is kept in.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface WMSConfig
{
	String restLocation() default "";

	String restVerbs() default "";

	String xmlFilename() default "";
}
