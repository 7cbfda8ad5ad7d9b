/*
 * Demonstrates the library against an in-memory H2 database and provides the shared fixture the
 * tests use. database creates the two tables. seed fills them through the primary DataSource, so a
 * primary must be set first. names turns results into name lists for printing and assertions. main
 * runs filters, paging, a projection into EmployeeRow, an aggregate, and a commit followed by a
 * rollback.
 */
package com.pelrevex.javaormashcode.example;

import com.pelrevex.javaormashcode.api.ORM;
import com.pelrevex.javaormashcode.jdbc.OrmSession;
import com.pelrevex.javaormashcode.query.Count;
import com.pelrevex.javaormashcode.query.Sum;

import org.h2.jdbcx.JdbcDataSource;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

/**
 * Runs the library against an H2 database in memory and prints each result.
 * Run it with: mvn -q test-compile exec:java
 */
public final class Example {

    /**
     * A DTO that a projection is read into; the column labels name its fields.
     */
    public static class EmployeeRow {
        /**
         * Filled from column labels; departmentName receives the value selected through
         * department.name.
         */
        public String name;
        public String departmentName;
    }

    private Example() {
    }

    public static void main(String[] args) throws SQLException {
        ORM.setPrimaryDataSource(database("example"));
        // seed inserts three departments and four employees, so this prints 7.
        System.out.println("inserted rows: " + seed());

        // icontains is case-insensitive, so O matches Bob, whose 90 passes the salary filter.
        System.out.println("names with an 'o' earning 80 or more: " + names(ORM.of(Employee.class)
                .filter("name__icontains", "O").filter("salary__gte", 80).all()));
        System.out.println("departments 1 and 2 only: " + names(ORM.of(Employee.class)
                .filter("departmentId__in", List.of(1, 2)).order("name", true).all()));
        // The offset (2 - 1) * 2 = 2 skips Ann and Bob.
        System.out.println("page 2 of 2 by name: " + names(ORM.of(Employee.class)
                .order("name", true).page(2, 2).all()));

        for (EmployeeRow row : ORM.of(Employee.class).select("name", "department.name")
                .order("name", true).all(EmployeeRow.class)) {
            System.out.println("  " + row.name + " works in " + row.departmentName);
        }
        System.out.println("Engineering head count and payroll: " + ORM.of(Employee.class)
                .filter("department.name", "Engineering")
                .aggregate(new Count("employees.id").as("people"), new Sum("salary").as("payroll")));

        try (OrmSession session = ORM.openSession()) {
            session.beginTransaction();
            ORM.of(Employee.class).filter("name", "Bob").update(Map.of("salary", 95), session);
            session.commit();
            session.beginTransaction();
            ORM.of(Employee.class).delete(session);
            // The rollback undoes the delete, while the committed raise to 95 stays.
            session.rollback();
        }
        System.out.println("after commit Bob earns " + ORM.of(Employee.class).filter("name", "Bob").all().get(0).salary
                + "; after rollback employees left: " + ORM.of(Employee.class).all().size());
    }

    /**
     * Creates the two tables in a new H2 database in memory named name.
     */
    public static DataSource database(String name) throws SQLException {
        JdbcDataSource dataSource = new JdbcDataSource();
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes,
        // and each name gives a separate database.
        dataSource.setURL("jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1");
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
            // AUTO_INCREMENT numbers rows from 1 in insert order, and the department ids used in
            // seed depend on this.
            statement.execute("CREATE TABLE departments (id BIGINT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(50))");
            statement.execute("CREATE TABLE employees (id BIGINT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(50),"
                    + " salary INT, department_id BIGINT, hired DATE, updated_at TIMESTAMP)");
        }
        return dataSource;
    }

    /**
     * Inserts three departments and four employees through the primary DataSource. Dee has no
     * department and no salary.
     */
    public static int seed() {
        int rows = 0;
        for (String name : List.of("Engineering", "Sales", "Support")) {
            // Engineering, Sales and Support get ids 1, 2 and 3.
            rows += ORM.of(Department.class).insert(Map.of("name", name));
        }
        // Keys mix field names such as departmentId with column names such as department_id, and
        // both are accepted.
        rows += ORM.of(Employee.class).insert(Map.of("name", "Ann", "salary", 120, "departmentId", 1,
                "hired", LocalDate.of(2020, 1, 15), "updated_at", LocalDateTime.of(2024, 5, 6, 7, 8, 9)));
        rows += ORM.of(Employee.class).insert(Map.of("name", "Bob", "salary", 90, "departmentId", 1));
        rows += ORM.of(Employee.class).insert(Map.of("name", "Cid", "salary", 70, "department_id", 2));
        // Dee has neither a salary nor a department_id, so both stay NULL.
        return rows + ORM.of(Employee.class).insert(Map.of("name", "Dee"));
    }

    public static List<String> names(List<Employee> employees) {
        return employees.stream().map(employee -> employee.name).toList();
    }
}
