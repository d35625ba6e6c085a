/*
 * Kept at runtime on list fields. In the uses shown, keyxpath starts at the child element just
 * below xpath, and keyName is the placeholder name used in the child's own XPath template.
 */
package com.lanteza.wms.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A list field of child resources kept under an XPath, each found by the key at keyxpath and known by keyName.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface WMSXMLList
{
	String xpath() default "";

	String keyxpath() default "";

	String keyName() default "";
}
