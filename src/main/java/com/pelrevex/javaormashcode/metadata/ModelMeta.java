/*
 * Holds the read-only description of one model produced by ModelIntrospector: its table, its
 * column fields indexed both by Java name and by column, its relations by field name, and its key
 * field. FieldMeta reads and writes one field reflectively. RelationMeta carries the two join
 * columns and the join keyword, and reaches the target model's metadata through the introspector's
 * cache only when asked.
 */
package com.pelrevex.javaormashcode.metadata;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ModelMeta {

    private final Class<?> modelClass;
    private final String tableName;
    private final Map<String, FieldMeta> fieldsByName;
    private final Map<String, FieldMeta> fieldsByColumn;
    private final Map<String, RelationMeta> relationsByName;
    private final FieldMeta primaryKey;

    ModelMeta(Class<?> modelClass,
              String tableName,
              Map<String, FieldMeta> fieldsByName,
              Map<String, FieldMeta> fieldsByColumn,
              Map<String, RelationMeta> relationsByName,
              FieldMeta primaryKey) {
        this.modelClass = modelClass;
        this.tableName = tableName;
        // The copies keep the builder's insertion order and detach from the caller's maps; the
        // unmodifiable wrappers make the value collections returned by the getters read-only.
        this.fieldsByName = Collections.unmodifiableMap(new LinkedHashMap<>(fieldsByName));
        this.fieldsByColumn = Collections.unmodifiableMap(new LinkedHashMap<>(fieldsByColumn));
        this.relationsByName = Collections.unmodifiableMap(new LinkedHashMap<>(relationsByName));
        this.primaryKey = primaryKey;
    }

    public Class<?> getModelClass() {
        return modelClass;
    }

    public String getTableName() {
        return tableName;
    }

    /**
     * Iterates fieldsByName, so two fields sharing one column both appear.
     */
    public Collection<FieldMeta> getFields() {
        return fieldsByName.values();
    }

    public Collection<RelationMeta> getRelations() {
        return relationsByName.values();
    }

    /**
     * Null when no field is marked as key and none is named id.
     */
    public FieldMeta getPrimaryKey() {
        return primaryKey;
    }

    /**
     * Java names win over column names: if field a has column b and a field named b exists, asking
     * for b returns field b. QuerySet catches the IllegalArgumentException to fall back to raw
     * identifiers.
     */
    public FieldMeta getField(String nameOrColumn) {
        FieldMeta meta = fieldsByName.get(nameOrColumn);
        if (meta != null) {
            return meta;
        }
        meta = fieldsByColumn.get(nameOrColumn);
        if (meta != null) {
            return meta;
        }
        throw new IllegalArgumentException(
                "Unknown field '" + nameOrColumn + "' on " + modelClass.getSimpleName());
    }

    public RelationMeta getRelation(String relationName) {
        RelationMeta relation = relationsByName.get(relationName);
        if (relation == null) {
            throw new IllegalArgumentException(
                    "Unknown relation '" + relationName + "' on " + modelClass.getSimpleName());
        }
        return relation;
    }

    public static final class FieldMeta {
        private final Field field;
        private final String columnName;
        private final boolean primaryKey;

        FieldMeta(Field field, String columnName, boolean primaryKey) {
            this.field = field;
            this.columnName = columnName;
            this.primaryKey = primaryKey;
            // Access is opened once here so getValue and setValue work on private fields; if the
            // module system refuses, construction fails at this point instead.
            this.field.setAccessible(true);
        }

        public Field getField() {
            return field;
        }

        public String getColumnName() {
            return columnName;
        }

        public boolean isPrimaryKey() {
            return primaryKey;
        }

        /**
         * IllegalAccessException is rethrown unchecked; a target that is not an instance of the
         * declaring class makes Field.get throw IllegalArgumentException.
         */
        public Object getValue(Object target) {
            try {
                return field.get(target);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException("Failed to read field " + field.getName(), e);
            }
        }

        public void setValue(Object target, Object value) {
            try {
                // Field.set rejects null for a primitive field, and any value that cannot be
                // converted to the field's type.
                field.set(target, value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException("Failed to write field " + field.getName(), e);
            }
        }
    }

    public static final class RelationMeta {
        private final String name;
        private final Field relationField;
        private final Class<?> targetClass;
        private final String localColumn;
        private final String foreignColumn;
        /**
         * SQL keyword taken from the annotation's join type; QuerySet treats exactly JOIN as an
         * inner join and anything else as a left join.
         */
        private final String joinType;

        RelationMeta(String name,
                     Field relationField,
                     Class<?> targetClass,
                     String localColumn,
                     String foreignColumn,
                     String joinType) {
            this.name = name;
            this.relationField = relationField;
            this.targetClass = targetClass;
            this.localColumn = localColumn;
            this.foreignColumn = foreignColumn;
            this.joinType = joinType;
            // Opened at construction, as in FieldMeta.
            this.relationField.setAccessible(true);
        }

        public String getName() {
            return name;
        }

        public Field getRelationField() {
            return relationField;
        }

        public Class<?> getTargetClass() {
            return targetClass;
        }

        /**
         * Looked up when first asked for, so models whose relations point at each other can be
         * introspected.
         */
        public ModelMeta getTargetMeta() {
            return ModelIntrospector.getMeta(targetClass);
        }

        public String getLocalColumn() {
            return localColumn;
        }

        public String getForeignColumn() {
            return foreignColumn;
        }

        public String getJoinType() {
            return joinType;
        }
    }
}
