/*
 * Checks how classes map to tables and columns, and how result rows are read back into objects.
 * The first test inspects what ModelIntrospector builds for a nested class and for Employee. The
 * second queries the rows seeded by DatabaseTest and reads them into Stamp by column label.
 */
package com.pelrevex.javaormashcode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelrevex.javaormashcode.annotation.FieldName;
import com.pelrevex.javaormashcode.api.ORM;
import com.pelrevex.javaormashcode.example.Employee;
import com.pelrevex.javaormashcode.metadata.ModelIntrospector;
import com.pelrevex.javaormashcode.metadata.ModelMeta;

import org.junit.jupiter.api.Test;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

class MappingTest extends DatabaseTest {

    /**
     * Only code, id and unitPrice are expected as columns; the static, transient and ignore-marked
     * fields are skipped.
     */
    static class OrderItem {
        static int created;
        transient String cache;
        @FieldName(column = "item_code", primaryKey = true)
        String code;
        @FieldName(ignore = true)
        String note;
        Long id;
        double unitPrice;
    }

    /**
     * Each field takes its label by a different route: who through its annotated column, hiredAt
     * from the label HIRED_AT, and updatedOn from a TIMESTAMP value.
     */
    static class Stamp {
        @FieldName(column = "emp_id")
        String who;
        int salary;
        LocalDate hired;
        LocalDateTime hiredAt;
        LocalDateTime updatedAt;
        LocalDate updatedOn;
    }

    @Test
    void introspectorMapsAnnotationsAndInfersNames() {
        ModelMeta meta = ModelIntrospector.getMeta(OrderItem.class);
        // The class name OrderItem gives order_item, in the same way that unitPrice gives
        // unit_price.
        assertEquals("order_item", meta.getTableName());
        assertEquals(List.of("item_code", "id", "unit_price"),
                meta.getFields().stream().map(ModelMeta.FieldMeta::getColumnName).toList());
        // A field is found by its Java name or by its column name alike.
        assertSame(meta.getField("code"), meta.getField("item_code"));
        assertSame(meta.getField("code"), meta.getPrimaryKey());
        // id is still reported as a primary key, though getPrimaryKey returns the annotated field.
        assertTrue(meta.getField("id").isPrimaryKey());
        assertEquals("id", ModelIntrospector.getMeta(Employee.class).getPrimaryKey().getColumnName());
        assertEquals("employees", ModelIntrospector.getMeta(Employee.class).getTableName());
    }

    @Test
    void rowsMapLabelsDatesAndNullPrimitives() {
        List<Stamp> stamps = ORM.of(Employee.class)
                .select(ORM.field("name").as("emp_id"), ORM.field("salary"), ORM.field("hired"),
                        ORM.field("hired").as("HIRED_AT"), ORM.field("updated_at"), ORM.field("updatedAt").as("updatedOn"))
                .filter("name__in", List.of("Ann", "Dee"))
                .order("name", true)
                .all(Stamp.class);
        Stamp ann = stamps.get(0);
        assertEquals("Ann", ann.who);
        assertEquals(120, ann.salary);
        assertEquals(LocalDate.of(2020, 1, 15), ann.hired);
        // The DATE value read into a LocalDateTime comes back at midnight.
        assertEquals(LocalDateTime.of(2020, 1, 15, 0, 0), ann.hiredAt);
        assertEquals(LocalDateTime.of(2024, 5, 6, 7, 8, 9), ann.updatedAt);
        assertEquals(LocalDate.of(2024, 5, 6), ann.updatedOn);
        Stamp dee = stamps.get(1);
        assertEquals("Dee", dee.who);
        // Dee's salary is NULL, so the int keeps its default 0, while hired stays null.
        assertEquals(0, dee.salary);
        assertNull(dee.hired);
    }
}
