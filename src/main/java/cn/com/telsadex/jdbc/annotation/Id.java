/*
 * Runtime-readable field annotation carrying how a key value is produced (a Type, AUTO by default)
 * and a sequence name that the sequence choice uses.
 */
package cn.com.telsadex.jdbc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value = ElementType.FIELD)
@Retention(value = RetentionPolicy.RUNTIME)
public @interface Id {

	Type type() default Type.AUTO;
	
	String sequence() default ""; 
	
	/**
	 * 主键的生成方式。
	 * AUTO：程序根据数据库类型自动选择合适的生成方式。
	 * IDENTITY：用户自主设定主键id。
	 * SEQUENCE：使用序列为主键赋值。序列名称由sequence属性值指定。如果数据库不支持序列（MySql、SQLServer），则转为使用IDENTITY方式。
	 * UUID：在程序中产生UUID值为主键赋值。
	 */
	public static enum Type {AUTO, IDENTITY, SEQUENCE, UUID, ASSIGNED};
}
