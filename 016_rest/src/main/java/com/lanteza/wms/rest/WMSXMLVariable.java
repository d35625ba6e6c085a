/*
 * Kept at runtime on fields for reflection; xpath may hold placeholders such as
 * ServerListenerConfig's {baseclass}, which that class ties to a field with addFieldForKeyMap.
 */
package com.lanteza.wms.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A field kept at an XPath of the resource's XML file.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface WMSXMLVariable
{
	String xpath() default "";

	boolean canRemove() default true;
}
