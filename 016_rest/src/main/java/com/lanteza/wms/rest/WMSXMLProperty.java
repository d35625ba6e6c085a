/*
 * Kept at runtime on fields so it can be read by reflection; root locates the Properties element,
 * and name is matched against each Property's Name.
 */
package com.lanteza.wms.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A field kept as a Property (Name/Value) in the Properties under the root path of the resource's XML file.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface WMSXMLProperty
{
	String root() default "";

	String name() default "";

	String defaultValue() default "";
}
