/*
 * Runtime-retained class annotation. Its one element gives a table name and has no default, so
 * every use must supply it.
 */
package cn.com.telsadex.jdbc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value = ElementType.TYPE)
@Retention(value = RetentionPolicy.RUNTIME)
public @interface Table {

	/**
	 * Return the table name.
	 */
	String name();
}
