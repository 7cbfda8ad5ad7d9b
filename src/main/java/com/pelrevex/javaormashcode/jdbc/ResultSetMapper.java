/*
 * Turns the current row of a JDBC result set into either a map keyed by column label or a new
 * instance of an entity class. For an entity, it reads the row, indexes the class's declared
 * non-static fields under several spellings, and matches each column label against that index,
 * falling back to ModelMeta. It then writes each value, converting SQL date types to java.time
 * types. JdbcExecutor advances the cursor and calls it once per row.
 */
package com.pelrevex.javaormashcode.jdbc;

import com.pelrevex.javaormashcode.annotation.FieldName;
import com.pelrevex.javaormashcode.metadata.ModelIntrospector;
import com.pelrevex.javaormashcode.metadata.ModelMeta;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

final class ResultSetMapper {
    private ResultSetMapper() {
    }

    static <T> T mapRow(ResultSet resultSet, Class<T> targetType) throws SQLException {
        try {
            // Requires a no-argument constructor of any visibility; if there is none, the
            // NoSuchMethodException is wrapped in IllegalStateException.
            Constructor<T> constructor = targetType.getDeclaredConstructor();
            constructor.setAccessible(true);
            T instance = constructor.newInstance();

            Map<String, Object> row = readRow(resultSet);
            // The field index is rebuilt on every call, and columns that match no field are
            // skipped.
            Map<String, Field> targetFields = buildFieldIndex(targetType);
            ModelMeta modelMeta = ModelIntrospector.getMeta(targetType);

            for (Map.Entry<String, Object> entry : row.entrySet()) {
                Field field = findField(entry.getKey(), targetFields, modelMeta);
                if (field == null) {
                    continue;
                }
                setFieldValue(instance, field, entry.getValue());
            }
            return instance;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to map result to " + targetType.getSimpleName(), e);
        }
    }

    static Map<String, Object> mapSingleRow(ResultSet resultSet) throws SQLException {
        return readRow(resultSet);
    }

    private static Map<String, Object> readRow(ResultSet resultSet) throws SQLException {
        ResultSetMetaData metaData = resultSet.getMetaData();
        Map<String, Object> row = new LinkedHashMap<>();
        // Keys are column labels, so SQL aliases are used instead of column names, and the linked
        // map keeps select order. A repeated label keeps its first position but holds the last
        // value.
        for (int index = 1; index <= metaData.getColumnCount(); index++) {
            row.put(metaData.getColumnLabel(index), resultSet.getObject(index));
        }
        return row;
    }

    // Indexes each instance field under its name, lowercase and snake_case variants, and any explicit column name.
    private static Map<String, Field> buildFieldIndex(Class<?> targetType) {
        Map<String, Field> fields = new HashMap<>();
        for (Field field : targetType.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            field.setAccessible(true);
            fields.put(field.getName(), field);
            fields.put(normalize(field.getName()), field);
            fields.put(toSnakeCase(field.getName()), field);
            // Example: field departmentId is stored under departmentId, departmentid and
            // department_id. The fourth key repeats the third because toSnakeCase already
            // lowercases, and a later field or an explicit column name can overwrite a key set
            // earlier.
            fields.put(normalize(toSnakeCase(field.getName())), field);

            FieldName annotation = field.getAnnotation(FieldName.class);
            if (annotation != null && !annotation.column().isBlank()) {
                fields.put(annotation.column(), field);
                fields.put(normalize(annotation.column()), field);
            }
        }
        return fields;
    }

    private static Field findField(
            String columnLabel,
            Map<String, Field> targetFields,
            ModelMeta modelMeta
    ) {
        // Lookup order is the exact label, then the lowercased label (so DEPARTMENT_ID matches
        // departmentId), then ModelMeta, whose IllegalArgumentException for an unknown name means
        // the column is skipped.
        Field field = targetFields.get(columnLabel);
        if (field != null) {
            return field;
        }

        field = targetFields.get(normalize(columnLabel));
        if (field != null) {
            return field;
        }

        try {
            return modelMeta.getField(columnLabel).getField();
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private static void setFieldValue(Object instance, Field field, Object value) throws IllegalAccessException {
        // SQL NULL cannot be stored in a primitive, so the field keeps its default value, such as
        // 0 or false.
        if (value == null && field.getType().isPrimitive()) {
            return;
        }
        field.set(instance, coerceValue(field.getType(), value));
    }

    private static Object coerceValue(Class<?> fieldType, Object value) {
        if (value == null || fieldType.isInstance(value)) {
            return value;
        }

        if (fieldType == LocalDate.class) {
            if (value instanceof Date date) {
                return date.toLocalDate();
            }
            if (value instanceof Timestamp timestamp) {
                return timestamp.toLocalDateTime().toLocalDate();
            }
        }

        if (fieldType == LocalDateTime.class) {
            if (value instanceof Timestamp timestamp) {
                return timestamp.toLocalDateTime();
            }
            if (value instanceof Date date) {
                // A DATE value becomes midnight at the start of that day.
                return date.toLocalDate().atStartOfDay();
            }
        }

        // Any other pairing is returned unchanged and left for Field.set to accept or reject.
        return value;
    }

    private static String normalize(String value) {
        return value.toLowerCase();
    }

    private static String toSnakeCase(String value) {
        // Inserts an underscore wherever a lowercase letter or digit is followed by an uppercase
        // letter, so hireDate2X becomes hire_date2_x, while URLValue becomes urlvalue.
        return value.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase();
    }
}
