package com.pelrevex.javaormashcode.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Customize source field metadata.
 *
 * <p>
 * Examples:
 * 
 * <pre>
 * // Regular field with custom column name
 * &#64;FieldName(column = "emp_id", primaryKey = true)
 * private Long id;
 *
 * // Skip this field in mapping
 * &#64;FieldName(ignore = true)
 * private String temporaryData;
 * </pre>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
@Documented
public @interface FieldName {

    /**
     * Defines the database column name.
     * <p>
     * Default: derived automatically from field name (camelCase → snake_case)
     */
    String column() default "";

    /**
     * Marks this field as the primary key.
     */
    boolean primaryKey() default false;

    /**
     * If true, this field will be ignored during mapping.
     * <p>
     * Useful for computed or temporary fields.
     */
    boolean ignore() default false;
}
