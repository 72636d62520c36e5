package web;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

// marks a module method that an admin may run with ?task=<method name>; the values name the request
// parameters that fill the method's String arguments, in order

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AdminTask {
	/**
	 * For example {"list"} fills the method's first String argument from the list parameter.
	 */
	String[] value() default {};
}
