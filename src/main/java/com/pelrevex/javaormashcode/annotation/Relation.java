package com.pelrevex.javaormashcode.annotation;

import com.pelrevex.javaormashcode.query.JoinType;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declare a relationship for eager loading and joins.
 *
 * <p>
 * Example:
 * <pre>
 * // One-to-one: Department has one Manager, Manager has one Department
 * class Department {
 *     private Long id;
 *     &#64;Relation(target = Manager.class, localField = "id", foreignField = "departmentId", joinType = JoinType.LEFT)
 *     private Manager manager;
 * }
 *
 * class Manager {
 *     private Long id;
 *     private Long departmentId;
 *     &#64;Relation(target = Department.class, localField = "departmentId", foreignField = "id")
 *     private Department department;
 * }
 *
 * // One-to-many: Department has many Employees, Employee belongs to one Department
 * class Department {
 *     private Long id;
 *     &#64;Relation(target = Employee.class, localField = "id", foreignField = "departmentId", joinType = JoinType.INNER)
 *     private List&lt;Employee&gt; employees;
 * }
 *
 * class Employee {
 *     private Long id;
 *     private Long departmentId;
 *     &#64;Relation(target = Department.class, localField = "departmentId", foreignField = "id")
 *     private Department department;
 * }
 * </pre>
 *
 * <p>
 * Field Reference Rules:
 * <ul>
 * <li>localField: Refers to a field name in the current entity (Java field
 * name, not column)</li>
 * <li>foreignField: Refers to a field name in the target entity (Java field
 * name, not column). Default is "id"</li>
 * </ul>
 *
 * <p>
 * JoinType Support:
 * <ul>
 * <li>INNER: Only return rows with matching records in both entities</li>
 * <li>LEFT (default): Return all rows from current entity, with nulls for
 * unmatched target entities</li>
 * <li>RIGHT: Return all rows from target entity, with nulls for unmatched
 * current entities</li>
 * </ul>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
@Documented
public @interface Relation {

    /**
     * The related entity class.
     */
    Class<?> target();

    /**
     * Local field (in current entity) for join condition.
     *
     * <p>
     * Refers to a field name in the current entity.
     * Uses Java field name (not database column name).
     */
    String localField();

    /**
     * Foreign field (in target entity) for join condition.
     *
     * <p>
     * Refers to a field name in the target entity.
     * Uses Java field name (not database column name).
     *
     * <p>
     * <b>Default:</b> "id" - assumes the target entity has a field named "id"
     */
    String foreignField() default "id";

    /**
     * Join type used for this relation. Default is LEFT.
     */
    JoinType joinType() default JoinType.LEFT;
}
