/*
 * Bean Validation class constraint whose nested Validator hands the check to ConfigBase.isValid;
 * groups and payload are the members the constraint API requires.
 */
package com.lanteza.wms.rest;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.Payload;

/**
 * Class constraint of the configuration resources: valid when ConfigBase.isValid finds every field valid;
 * the violations it adds name the fields.
 */
@Documented
@Constraint(validatedBy = ConfigBaseValid.Validator.class)
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ConfigBaseValid
{
	String message() default "";

	Class<?>[] groups() default {};

	Class<? extends Payload>[] payload() default {};

	public class Validator implements ConstraintValidator<ConfigBaseValid, ConfigBase>
	{
		public void initialize(ConfigBaseValid constraint)
		{
		}

		public boolean isValid(ConfigBase value, ConstraintValidatorContext context)
		{
			// A null object counts as valid, as Bean Validation expects, leaving null checks to
			// other constraints.
			if (value == null)
				return true;
			boolean valid = value.isValid(context);
			// Turning off the default violation leaves only the ones isValid added, instead of
			// also adding one with the empty default message.
			if (!valid)
				context.disableDefaultConstraintViolation();
			return valid;
		}
	}
}
