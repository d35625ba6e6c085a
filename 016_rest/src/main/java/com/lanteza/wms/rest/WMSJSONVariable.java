/*
 * Kept at runtime and allowed only on fields, so reflection reads it; hasDefault tells a real
 * default apart from the unset values 0 and false.
 */
package com.lanteza.wms.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A field exchanged in JSON under the given name, with its default value.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface WMSJSONVariable
{
	String name() default "";

	boolean hasDefault() default false;

	int defaultInt() default 0;

	boolean defaultBoolean() default false;
}
