/*
 * Exercises QuerySet end to end against the four employees and three departments seeded before
 * each test. Most reads and writes run in three forms: through the primary DataSource, through an
 * explicit DataSource and through an open OrmSession, and each form must give the same counts.
 * Assertions on asSql pin down the generated SQL where the rows alone would not show it.
 */
package com.pelrevex.javaormashcode;

import static com.pelrevex.javaormashcode.example.Example.names;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelrevex.javaormashcode.api.ORM;
import com.pelrevex.javaormashcode.example.Department;
import com.pelrevex.javaormashcode.example.Employee;
import com.pelrevex.javaormashcode.example.Example.EmployeeRow;
import com.pelrevex.javaormashcode.jdbc.OrmSession;
import com.pelrevex.javaormashcode.query.Avg;
import com.pelrevex.javaormashcode.query.Count;
import com.pelrevex.javaormashcode.query.Max;
import com.pelrevex.javaormashcode.query.Min;
import com.pelrevex.javaormashcode.query.PageRequest;
import com.pelrevex.javaormashcode.query.QuerySet;
import com.pelrevex.javaormashcode.query.Subquery;
import com.pelrevex.javaormashcode.query.Sum;

import org.junit.jupiter.api.Test;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

class QuerySetTest extends DatabaseTest {

    @Test
    void allReadsModelsInItsThreeForms() {
        // With no page given, the query still renders LIMIT 100 OFFSET 0, and the table is aliased
        // by its own name.
        assertTrue(ORM.of(Employee.class).asSql().endsWith(" FROM employees employees LIMIT 100 OFFSET 0"));
        Employee ann = ORM.of(Employee.class).all().get(0);
        assertEquals("Ann", ann.name);
        assertEquals(1L, ann.departmentId);
        assertEquals(LocalDate.of(2020, 1, 15), ann.hired);
        assertEquals(4, ORM.of(Employee.class).all(dataSource).size());
        try (OrmSession session = ORM.openSession()) {
            assertEquals(4, ORM.of(Employee.class).all(session).size());
        }
    }

    @Test
    void filtersNarrowTheRows() {
        // icontains is case-insensitive, so N matches Ann; the second filter is ANDed on, and
        // Ann's 120 passes it.
        assertEquals(List.of("Ann"), names(ORM.of(Employee.class)
                .filter("name__icontains", "N").filter("salary__gt", 100).all()));
        // A null value turns the exact match into IS NULL; Dee is the only employee without a
        // department.
        assertEquals(List.of("Dee"), names(ORM.of(Employee.class).filter(ORM.field("departmentId"), null).all()));
        // range is inclusive at both ends: 70 takes Cid and 90 takes Bob.
        assertEquals(List.of("Bob", "Cid"), names(ORM.of(Employee.class)
                .filter("salary__range", new Object[] {70, 90}).order("name", true).all()));
        // Ids follow insertion order in seed, so excluding 1 and 3 drops Ann and Cid.
        assertEquals(List.of("Bob", "Dee"), names(ORM.of(Employee.class)
                .filter("id__notin", new Object[] {1, 3}).order("name", true).all()));
    }

    @Test
    void orderUsesEveryKeyInTheOrderGiven() {
        // Keys apply in call order. Ascending departmentId puts Dee's NULL first in H2. Department
        // 1 sorted by name descending then gives Bob before Ann, and Cid in department 2 comes
        // last.
        assertEquals(List.of("Dee", "Bob", "Ann", "Cid"), names(ORM.of(Employee.class)
                .order(ORM.field("departmentId"), true).order("name", false).all()));
    }

    @Test
    void pagesStepThroughOrderedRows() {
        // Page 2 of size 2 starts at offset (2 - 1) * 2 = 2, which gives the third and fourth
        // names.
        QuerySet<Employee> query = ORM.of(Employee.class).order("name", true).page(2, 2);
        assertEquals(List.of("Cid", "Dee"), names(query.all()));
        assertEquals(List.of("Ann", "Bob"), names(query.previousPage().all()));
        // Repeating previousPage gives page 1 again, so it returns a new query and leaves query on
        // page 2.
        assertEquals(List.of("Ann", "Bob"), names(query.previousPage().all()));
        // Page 1 of size 3, moved on to page 2, starts at offset 3, which leaves only Dee.
        assertEquals(List.of("Dee"), names(query.paginate(new PageRequest(1, 3)).nextPage().all()));
        assertEquals(List.of("Bob"), names(ORM.of(Employee.class).order("name", true).limit(1).offset(1).all()));
    }

    @Test
    void selectReadsColumnsIntoADtoInItsThreeForms() {
        // The dotted path reaches through the department relation, and its value is expected in
        // the DTO's departmentName field.
        EmployeeRow byName = ORM.of(Employee.class).filter("name", "Cid")
                .select("name", "department.name").all(EmployeeRow.class).get(0);
        assertEquals("Cid", byName.name);
        assertEquals("Sales", byName.departmentName);
        EmployeeRow byRef = ORM.of(Employee.class).filter("name", "Ann")
                .values(ORM.field("name"), ORM.field("department.name").as("departmentName"))
                .all(EmployeeRow.class, dataSource).get(0);
        assertEquals("Engineering", byRef.departmentName);
        try (OrmSession session = ORM.openSession()) {
            // values may come before filter; the call order does not change the result.
            assertEquals("Bob", ORM.of(Employee.class).values("name").filter("salary", 90)
                    .all(EmployeeRow.class, session).get(0).name);
        }
    }

    @Test
    void joinAndLeftJoinFollowTheRelation() {
        QuerySet<Employee> inner = ORM.of(Employee.class).join("department").order("name", true);
        // The ON clause pairs the relation's localField column with its foreignField, on an alias
        // named after the relation.
        assertTrue(inner.asSql().contains(
                " FROM employees employees JOIN departments department ON employees.department_id = department.id"));
        // The inner join drops Dee, whose department_id is NULL; the left join below keeps her.
        assertEquals(List.of("Ann", "Bob", "Cid"), names(inner.all()));
        QuerySet<Employee> left = ORM.of(Employee.class).leftJoin("department").order("name", true);
        assertTrue(left.asSql().contains(" LEFT JOIN departments department ON "));
        assertEquals(List.of("Ann", "Bob", "Cid", "Dee"), names(left.all()));
    }

    @Test
    void relationsThatPointAtEachOtherWorkBothWays() {
        // Filtering and ordering on department.name work without calling join. Sorted descending,
        // Sales (Cid) comes before Engineering (Ann, Bob); isnotnull ignores its null value and
        // removes Dee.
        assertEquals(List.of("Cid", "Ann", "Bob"), names(ORM.of(Employee.class)
                .filter("department.name__isnotnull", null).order("department.name", false).order("name", true).all()));
        // The reverse relation, from Department to its employees list, joins the same tables the
        // other way round.
        List<Department> departments = ORM.of(Department.class).join("employees").filter("employees.name", "Bob").all();
        assertEquals(List.of("Engineering"), departments.stream().map(department -> department.name).toList());
    }

    @Test
    void aggregatesSummariseFilteredJoinedRowsInTheirThreeForms() {
        Map<String, Object> engineering = ORM.of(Employee.class).join("department")
                .filter("department.name", "Engineering")
                .aggregate(new Count("employees.id").as("people"), new Sum("salary").as("payroll"),
                        new Avg("salary").as("mean"), new Min("salary").as("low"), new Max("salary").as("high"));
        // The two Engineering salaries, 120 and 90, give a sum of 210, a mean of 105.0, a minimum
        // of 90 and a maximum of 120. The count and sum are expected as Long, the average as
        // Double, and the minimum and maximum as Integer.
        assertEquals(Map.of("people", 2L, "payroll", 210L, "mean", 105.0, "low", 90, "high", 120), engineering);
        // Without as, the result key is the field name followed by __ and the function name.
        assertEquals(Map.of("id__count", 4L), ORM.of(Employee.class).aggregate(dataSource, new Count("id")));
        try (OrmSession session = ORM.openSession()) {
            assertEquals(70, ORM.of(Employee.class).aggregate(session, new Min("salary")).get("salary__min"));
        }
    }

    @Test
    void subqueriesFilterAndAnnotate() {
        // Only Engineering's id, 1, comes out of this subquery.
        Subquery engineering = new Subquery(ORM.of(Department.class).filter("name__startswith", "Eng").select("id"));
        assertEquals(List.of("Ann", "Bob"), names(ORM.of(Employee.class)
                .filter("departmentId__in", engineering).order("name", true).all()));
        // Dee is missing from the notin result as well: her department_id is NULL, and NULL NOT IN
        // (...) is never true in SQL.
        assertEquals(List.of("Cid"), names(ORM.of(Employee.class).filter("departmentId__notin", engineering).all()));
        Subquery bobsPay = new Subquery(ORM.of(Employee.class).filter("name", "Bob").select("salary"));
        // A subquery given as a plain value is compared as a scalar, here Bob's salary of 90.
        assertEquals(List.of("Bob"), names(ORM.of(Employee.class).filter("salary", bobsPay).all()));
        assertEquals(List.of("Ann"), names(ORM.of(Employee.class).filter("salary__gt", bobsPay).all()));

        Subquery topEarner = new Subquery(ORM.of(Employee.class).select("name").order("salary", false).limit(1));
        QuerySet<Department> sales = ORM.of(Department.class).filter("name", "Sales").annotate(topEarner.as("name"));
        // The subquery is inlined in parentheses with its own LIMIT, and in this form the outer
        // query has no default LIMIT.
        assertEquals("SELECT (SELECT employees.name AS \"name\" FROM employees employees ORDER BY employees.salary DESC"
                + " LIMIT 1 OFFSET 0) AS \"name\" FROM departments departments WHERE departments.name = 'Sales'", sales.asSql());
        // The highest earner overall is Ann at 120, and her name is read back under the alias
        // name.
        assertEquals("Ann", sales.all(EmployeeRow.class).get(0).name);
    }

    @Test
    void writesReturnRowCountsInTheirThreeForms() {
        // Legal becomes department 4, which the inserts that follow point at.
        assertEquals(1, ORM.of(Department.class).insert(Map.of("name", "Legal")));
        // Value keys may be column names, as here, or field names, as in the next insert.
        assertEquals(1, ORM.of(Employee.class).insert(Map.of("name", "Eve", "department_id", 4), dataSource));
        try (OrmSession session = ORM.openSession()) {
            assertEquals(1, ORM.of(Employee.class).insert(Map.of("name", "Fay", "departmentId", 4), session));
            // Department 1 holds Ann and Bob, so two rows change.
            assertEquals(2, ORM.of(Employee.class).filter("departmentId", 1).update(Map.of("salary", 100), session));
            assertEquals(1, ORM.of(Employee.class).filter("name", "Fay").delete(session));
        }
        assertEquals(1, ORM.of(Employee.class).filter("name", "Eve").update(Map.of("department_id", 3)));
        // Only Cid's 70 is under 100 now: Ann and Bob were set to 100, and Eve and Dee have NULL
        // salaries.
        assertEquals(1, ORM.of(Employee.class).filter("salary__lt", 100).update(Map.of("salary", 1), dataSource));
        // Ann and Bob, both at 100, are deleted; Eve, just moved to department 3, goes next.
        assertEquals(2, ORM.of(Employee.class).filter("salary", 100).delete(dataSource));
        assertEquals(1, ORM.of(Employee.class).filter("departmentId", 3).delete());
        assertEquals(List.of("Cid", "Dee"), names(ORM.of(Employee.class).order("name", true).all()));
        assertEquals(1, ORM.of(Employee.class).filter("name", "Cid").all().get(0).salary);
    }

    @Test
    void badNamesAndLookupsThrow() {
        // An unknown lookup suffix, and names that are not plain identifiers, are rejected as soon
        // as filter, order or insert is called.
        assertThrows(IllegalArgumentException.class, () -> ORM.of(Employee.class).filter("name__like", "A"));
        assertThrows(IllegalArgumentException.class, () -> ORM.of(Employee.class).filter("count(*)", 1));
        assertThrows(IllegalArgumentException.class, () -> ORM.of(Employee.class).order("2name", true));
        assertThrows(IllegalArgumentException.class, () -> ORM.of(Employee.class).insert(Map.of("bad name", 1)));
        // An empty in list and a range without two bounds pass filter and fail only when all or
        // asSql builds the SQL.
        assertThrows(IllegalArgumentException.class, () -> ORM.of(Employee.class).filter("id__in", List.of()).all());
        assertThrows(IllegalArgumentException.class, () -> ORM.of(Employee.class).filter("id__range", 1).all());
        assertThrows(IllegalArgumentException.class,
                () -> ORM.of(Employee.class).filter("id__range", new Object[] {1}).asSql());
    }
}
