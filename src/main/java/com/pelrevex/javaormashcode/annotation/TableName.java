package com.pelrevex.javaormashcode.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Attach to plain Java models to override the table name inferred from the class name.
 * <p>
 * Example:
 * <pre>
 * &#64;TableName(table = "departments")
 * class Department { ... }
 * </pre>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
public @interface TableName {
    /**
     * Database table name.
     * <p>
     * When empty, the table name is inferred from the class name.
     */
    String table() default "";
}
