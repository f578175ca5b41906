package cn.com.telsadex.jdbc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Read by reflection at runtime and allowed on fields only. Both flags default to true.
 */
@Target(value = ElementType.FIELD)
@Retention(value = RetentionPolicy.RUNTIME)
public @interface Column {

	/**
	 * Whether the column can be inserted.
	 * 
	 * @return
	 */
	boolean insertable() default true;
	
	/**
	 * Whether the column can be updated.
	 * 
	 * @return
	 */
	boolean updatable() default true;
	
}
