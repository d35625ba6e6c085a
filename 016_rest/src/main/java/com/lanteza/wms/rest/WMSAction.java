/*
 * Kept at runtime on types so reflection can read it; restVerbs is an array here, unlike the
 * single comma list of WMSConfig.
 */
package com.lanteza.wms.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A REST action resource: the URI template it is attached at and the verbs it answers.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface WMSAction
{
	String restLocation() default "";

	String[] restVerbs() default {};
}
