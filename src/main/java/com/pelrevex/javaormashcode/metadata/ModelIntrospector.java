/*
 * Turns a model class into table metadata and caches it by class. getMeta builds each class once.
 * The build walks the fields the class declares itself and skips static and transient ones. Fields
 * marked with Relation become relation entries, with join columns resolved on both classes. Every
 * other field not marked ignore becomes a column entry. Table and column names come from the
 * annotations when set and not blank, otherwise from snake-casing the Java name.
 */
package com.pelrevex.javaormashcode.metadata;

import com.pelrevex.javaormashcode.annotation.FieldName;
import com.pelrevex.javaormashcode.annotation.Relation;
import com.pelrevex.javaormashcode.annotation.TableName;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ModelIntrospector {

    /**
     * One entry per model class, filled on first request; computeIfAbsent on the concurrent map
     * builds each class at most once, even when threads ask at the same time.
     */
    private static final Map<Class<?>, ModelMeta> CACHE = new ConcurrentHashMap<>();

    private ModelIntrospector() {
    }

    public static ModelMeta getMeta(Class<?> modelClass) {
        return CACHE.computeIfAbsent(modelClass, ModelIntrospector::buildMeta);
    }

    private static ModelMeta buildMeta(Class<?> modelClass) {
        TableName tableName = modelClass.getAnnotation(TableName.class);
        // A blank table value counts as unset, e.g. class OrderItem with no table value gives
        // order_item.
        String table = tableName != null && !tableName.table().isBlank()
                ? tableName.table()
                : toSnakeCase(modelClass.getSimpleName());

        Map<String, ModelMeta.FieldMeta> fieldsByName = new LinkedHashMap<>();
        Map<String, ModelMeta.FieldMeta> fieldsByColumn = new LinkedHashMap<>();
        Map<String, ModelMeta.RelationMeta> relationsByName = new LinkedHashMap<>();
        ModelMeta.FieldMeta primaryKey = null;

        for (Field field : modelClass.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers)) {
                continue;
            }

            Relation relation = field.getAnnotation(Relation.class);
            if (relation != null) {
                String localColumn = resolveDeclaredColumn(modelClass, relation.localField());
                String foreignColumn = resolveDeclaredColumn(relation.target(), relation.foreignField());
                relationsByName.put(field.getName(), new ModelMeta.RelationMeta(
                        field.getName(),
                        field,
                        relation.target(),
                        localColumn,
                        foreignColumn,
                        relation.joinType().getSql()));
                // The relation field is never also stored as a column, so field lookups and
                // projections on it fail.
                continue;
            }

            FieldName fieldName = field.getAnnotation(FieldName.class);
            if (fieldName != null && fieldName.ignore()) {
                continue;
            }

            String column = fieldName != null && !fieldName.column().isBlank()
                    ? fieldName.column()
                    : toSnakeCase(field.getName());
            boolean isPrimaryKey = fieldName != null && fieldName.primaryKey();
            // A field named exactly id becomes a key even without the annotation. If several
            // fields are keys, only the first one met is kept, and getDeclaredFields promises no
            // order.
            if (!isPrimaryKey && "id".equals(field.getName())) {
                isPrimaryKey = true;
            }

            ModelMeta.FieldMeta meta = new ModelMeta.FieldMeta(field, column, isPrimaryKey);
            fieldsByName.put(field.getName(), meta);
            // Two fields mapped to the same column both stay in fieldsByName, while the later one
            // replaces the earlier in fieldsByColumn.
            fieldsByColumn.put(column, meta);
            if (isPrimaryKey && primaryKey == null) {
                primaryKey = meta;
            }
        }

        return new ModelMeta(modelClass, table, fieldsByName, fieldsByColumn, relationsByName, primaryKey);
    }

    /**
     * Matches a Java field name on type and returns its column. A string naming no declared field
     * is taken as a column and only snake-cased, e.g. customerId gives customer_id, and
     * customer_id stays as is.
     */
    private static String resolveDeclaredColumn(Class<?> type, String fieldOrColumn) {
        for (Field field : type.getDeclaredFields()) {
            if (field.getName().equals(fieldOrColumn)) {
                FieldName fieldName = field.getAnnotation(FieldName.class);
                if (fieldName != null && fieldName.ignore()) {
                    throw new IllegalArgumentException("Relation field reference '" + fieldOrColumn
                            + "' on " + type.getSimpleName() + " is marked ignore=true");
                }
                return fieldName != null && !fieldName.column().isBlank()
                        ? fieldName.column()
                        : toSnakeCase(field.getName());
            }
        }

        return toSnakeCase(fieldOrColumn);
    }

    private static String toSnakeCase(String value) {
        // Adds an underscore only where a lowercase letter or digit meets an uppercase one, then
        // lowercases: createdAt gives created_at, item2Price gives item2_price, HTTPCode gives
        // httpcode.
        return value.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase();
    }
}
