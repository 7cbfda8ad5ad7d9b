/*
 * Checks the SQL that SqlRenderer builds from a QueryState, without a database. Each statement is
 * rendered twice: once with values written as literals, and once as a PreparedSql whose
 * placeholders line up, in order, with its parameter list.
 */
package com.pelrevex.javaormashcode;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelrevex.javaormashcode.api.ORM;
import com.pelrevex.javaormashcode.example.Employee;
import com.pelrevex.javaormashcode.query.Count;
import com.pelrevex.javaormashcode.query.QuerySet;
import com.pelrevex.javaormashcode.query.QueryState;
import com.pelrevex.javaormashcode.sql.PreparedSql;
import com.pelrevex.javaormashcode.sql.SqlRenderer;

import org.junit.jupiter.api.Test;

import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

class SqlRendererTest {

    @Test
    void everyStatementRendersWithValuesOrPlaceholders() {
        // The same state is reused for every statement below; only its values and aggregates
        // change.
        QueryState state = ORM.of(Employee.class).filter("name", "O'Hara").filter("salary__gt", 5).getState();
        // The quote in O'Hara is doubled in the literal form.
        String where = " WHERE employees.name = 'O''Hara' AND employees.salary > 5";
        String preparedWhere = " WHERE employees.name = ? AND employees.salary > ?";
        // The default select names the columns bare and adds the default page of 100 rows at
        // offset 0.
        assertEquals("SELECT id, name, salary, department_id, hired, updated_at FROM employees employees" + where
                + " LIMIT 100 OFFSET 0", SqlRenderer.renderSelect(state));
        // LIMIT and OFFSET become placeholders too, bound after the where values: O'Hara, 5, 100,
        // 0.
        assertPrepared("SELECT id, name, salary, department_id, hired, updated_at FROM employees employees"
                + preparedWhere + " LIMIT ? OFFSET ?", List.of("O'Hara", 5, 100, 0), SqlRenderer.prepareSelect(state));

        // A LinkedHashMap keeps name before hired, which is the order the columns appear in.
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("name", "Bo");
        values.put("hired", LocalDate.of(2021, 2, 3));
        state.setValues(values);
        // A LocalDate is written as a quoted ISO date in the literal form, and bound as the object
        // itself in the prepared form.
        assertEquals("INSERT INTO employees (name, hired) VALUES ('Bo', '2021-02-03')", SqlRenderer.renderInsert(state));
        assertPrepared("INSERT INTO employees (name, hired) VALUES (?, ?)", List.of("Bo", LocalDate.of(2021, 2, 3)),
                SqlRenderer.prepareInsert(state));
        assertEquals("UPDATE employees SET name = 'Bo', hired = '2021-02-03'" + where, SqlRenderer.renderUpdate(state));
        // SET values are bound before the where values.
        assertPrepared("UPDATE employees SET name = ?, hired = ?" + preparedWhere,
                List.of("Bo", LocalDate.of(2021, 2, 3), "O'Hara", 5), SqlRenderer.prepareUpdate(state));
        assertEquals("DELETE FROM employees" + where, SqlRenderer.renderDelete(state));
        assertPrepared("DELETE FROM employees" + preparedWhere, List.of("O'Hara", 5), SqlRenderer.prepareDelete(state));

        // Aggregates are added straight to the state's list, and the aggregate statement carries
        // no LIMIT.
        state.getAggregates().add(new Count("id"));
        assertEquals("SELECT COUNT(id) AS \"id__count\" FROM employees employees" + where,
                SqlRenderer.renderAggregate(state));
        assertPrepared("SELECT COUNT(id) AS \"id__count\" FROM employees employees" + preparedWhere,
                List.of("O'Hara", 5), SqlRenderer.prepareAggregate(state));
    }

    @Test
    void everyLookupRendersItsConditionAndBindsItsValues() {
        // Each lookup appears once, in the same order as the conditions below. The suffix is
        // matched without regard to case (LTE), and exact with null becomes IS NULL. isnull and
        // isnotnull ignore their value, and notin accepts a single value as a one-item list.
        QuerySet<Employee> query = ORM.of(Employee.class).select("id")
                .filter("name__exact", "a").filter("departmentId", null).filter("name__iexact", "b")
                .filter("salary__gt", 1).filter("salary__gte", 2).filter("salary__lt", 3).filter("salary__LTE", 4)
                .filter("hired__isnull", true).filter("hired__isnotnull", false)
                .filter("name__contains", "c").filter("name__icontains", "d")
                .filter("name__startswith", "e").filter("name__istartswith", "f")
                .filter("name__endswith", "g").filter("name__iendswith", "h")
                .filter("id__in", List.of(5, 6)).filter("id__notin", 7).filter("salary__range", new Object[] {8, 9});
        String[] conditions = {
            "employees.name = %s", "employees.department_id IS NULL", "LOWER(employees.name) = LOWER(%s)",
            "employees.salary > %s", "employees.salary >= %s", "employees.salary < %s", "employees.salary <= %s",
            "employees.hired IS NULL", "employees.hired IS NOT NULL",
            "employees.name LIKE %s", "LOWER(employees.name) LIKE LOWER(%s)",
            "employees.name LIKE %s", "LOWER(employees.name) LIKE LOWER(%s)",
            "employees.name LIKE %s", "LOWER(employees.name) LIKE LOWER(%s)",
            "employees.id IN (%s, %s)", "employees.id NOT IN (%s)", "employees.salary BETWEEN %s AND %s"};
        // Only lookups that take a value add parameters. The pattern lookups put % on the open
        // side, so contains c binds %c% and endswith g binds %g.
        List<Object> parameters = List.of("a", "b", 1, 2, 3, 4, "%c%", "%d%", "e%", "f%", "%g", "%h", 5, 6, 7, 8, 9);
        String where = String.join(" AND ", conditions);
        String head = "SELECT employees.id AS \"id\" FROM employees employees WHERE ";

        assertPrepared(head + where.replace("%s", "?") + " LIMIT ? OFFSET ?",
                Stream.concat(parameters.stream(), Stream.of(100, 0)).toList(),
                SqlRenderer.prepareSelect(query.getState()));
        // For the literal form, strings are quoted and numbers are written as they are.
        Object[] literals = parameters.stream()
                .map(value -> value instanceof String ? "'" + value + "'" : value).toArray();
        // The literal SQL must equal the prepared SQL with each placeholder replaced by its
        // literal value.
        assertEquals(head + String.format(where, literals) + " LIMIT 100 OFFSET 0", query.asSql());
    }

    private static void assertPrepared(String sql, List<?> parameters, PreparedSql prepared) {
        assertEquals(sql, prepared.sql());
        assertEquals(parameters, prepared.parameters());
    }
}
