package com.pelrevex.javaormashcode.example;

import com.pelrevex.javaormashcode.annotation.Relation;
import com.pelrevex.javaormashcode.annotation.TableName;
import com.pelrevex.javaormashcode.query.JoinType;

import java.util.List;

/**
 * Example model. Its relation to Employee and Employee's relation back point at each other.
 */
@TableName(table = "departments")
public class Department {
    public Long id;
    public String name;
    @Relation(target = Employee.class, localField = "id", foreignField = "departmentId", joinType = JoinType.INNER)
    public List<Employee> employees;
}
