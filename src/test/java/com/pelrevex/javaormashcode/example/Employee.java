package com.pelrevex.javaormashcode.example;

import com.pelrevex.javaormashcode.annotation.Relation;
import com.pelrevex.javaormashcode.annotation.TableName;

import java.time.LocalDate;
import java.time.LocalDateTime;

/**
 * Example model. The library reads and writes the fields directly, so no getters are needed.
 */
@TableName(table = "employees")
public class Employee {
    public Long id;
    public String name;
    public int salary;
    public Long departmentId;
    public LocalDate hired;
    public LocalDateTime updatedAt;
    @Relation(target = Department.class, localField = "departmentId", foreignField = "id")
    public Department department;
}
