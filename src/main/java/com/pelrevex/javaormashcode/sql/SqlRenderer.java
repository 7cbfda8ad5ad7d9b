/*
 * Turns a QueryState into SQL in two forms. The render methods inline every value as an SQL
 * literal through formatValue. The prepare methods emit ? placeholders and collect the values, in
 * text order, into a PreparedSql. Both forms share the column list, JOIN and ORDER BY builders and
 * differ only in how values enter the WHERE, SET and paging parts. Each condition helper adds its
 * parameters at the moment its text is produced, so the list order matches the placeholder order
 * as long as callers build the SQL left to right.
 */
package com.pelrevex.javaormashcode.sql;

import com.pelrevex.javaormashcode.metadata.ModelMeta;
import com.pelrevex.javaormashcode.query.Aggregate;
import com.pelrevex.javaormashcode.query.FilterCriterion;
import com.pelrevex.javaormashcode.query.JoinClause;
import com.pelrevex.javaormashcode.query.Projection;
import com.pelrevex.javaormashcode.query.QueryState;
import com.pelrevex.javaormashcode.query.Subquery;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public final class SqlRenderer {

    /**
     * Private so the class cannot be instantiated; it is used only through its static methods.
     */
    private SqlRenderer() {
    }

    /**
     * Clauses come in the order columns, FROM, joins, WHERE, ORDER BY, LIMIT, OFFSET. For a users
     * table with fields id and name and nothing else set, this gives "SELECT id, name FROM users
     * users LIMIT 100 OFFSET 0".
     */
    public static String renderSelect(QueryState state) {
        StringBuilder sql = new StringBuilder("SELECT ");
        sql.append(buildLiteralSelectColumns(state));
        sql.append(" FROM ").append(state.getModelMeta().getTableName()).append(" ").append(state.getBaseAlias());
        appendJoins(sql, state);
        appendWhereLiteral(sql, state);
        appendOrder(sql, state);
        sql.append(" LIMIT ").append(state.getLimit());
        sql.append(" OFFSET ").append(state.getOffset());
        return sql.toString();
    }

    /**
     * The aggregates are comma-joined as the select list, and no ORDER BY, LIMIT or OFFSET is
     * added.
     */
    public static String renderAggregate(QueryState state) {
        String select = state.getAggregates().stream()
                .map(Aggregate::toSql)
                .collect(Collectors.joining(", "));
        StringBuilder sql = new StringBuilder("SELECT ").append(select)
                .append(" FROM ")
                .append(state.getModelMeta().getTableName())
                .append(" ")
                .append(state.getBaseAlias());
        appendJoins(sql, state);
        appendWhereLiteral(sql, state);
        return sql.toString();
    }

    /**
     * Columns and values are read from the same map, so the nth column pairs with the nth
     * formatted value. For example, {name: "a", age: 3} gives "INSERT INTO t (name, age) VALUES
     * ('a', 3)".
     */
    public static String renderInsert(QueryState state) {
        String columns = String.join(", ", state.getValues().keySet());
        String values = state.getValues().values().stream()
                .map(SqlRenderer::formatValue)
                .collect(Collectors.joining(", "));
        return "INSERT INTO " + state.getModelMeta().getTableName() + " (" + columns + ") VALUES (" + values + ")";
    }

    /**
     * Joins and the base alias are not used here. With no filters, no WHERE is appended and the
     * statement covers every row of the table.
     */
    public static String renderUpdate(QueryState state) {
        String assignments = state.getValues().entrySet().stream()
                .map(entry -> entry.getKey() + " = " + formatValue(entry.getValue()))
                .collect(Collectors.joining(", "));
        StringBuilder sql = new StringBuilder("UPDATE ").append(state.getModelMeta().getTableName())
                .append(" SET ")
                .append(assignments);
        appendWhereLiteral(sql, state);
        return sql.toString();
    }

    public static String renderDelete(QueryState state) {
        StringBuilder sql = new StringBuilder("DELETE FROM ").append(state.getModelMeta().getTableName());
        appendWhereLiteral(sql, state);
        return sql.toString();
    }

    /**
     * Produces the same text as renderSelect, but with WHERE values, limit and offset bound as
     * parameters. One filter age GT 30 gives "... WHERE age > ? LIMIT ? OFFSET ?" with parameters
     * [30, 100, 0].
     */
    public static PreparedSql prepareSelect(QueryState state) {
        StringBuilder sql = new StringBuilder("SELECT ");
        sql.append(buildLiteralSelectColumns(state));
        sql.append(" FROM ").append(state.getModelMeta().getTableName()).append(" ").append(state.getBaseAlias());
        appendJoins(sql, state);
        // Created only after the joins are appended, because joins bind nothing; WHERE values must
        // be added before limit and offset to match their placeholders.
        List<Object> parameters = new ArrayList<>();
        appendWherePrepared(sql, parameters, state);
        appendOrder(sql, state);
        sql.append(" LIMIT ?");
        parameters.add(state.getLimit());
        sql.append(" OFFSET ?");
        parameters.add(state.getOffset());
        return new PreparedSql(sql.toString(), parameters);
    }

    /**
     * Like renderAggregate, there is no paging, so the only parameters come from the filters.
     */
    public static PreparedSql prepareAggregate(QueryState state) {
        String select = state.getAggregates().stream()
                .map(Aggregate::toSql)
                .collect(Collectors.joining(", "));
        StringBuilder sql = new StringBuilder("SELECT ").append(select)
                .append(" FROM ")
                .append(state.getModelMeta().getTableName())
                .append(" ")
                .append(state.getBaseAlias());
        appendJoins(sql, state);
        List<Object> parameters = new ArrayList<>();
        appendWherePrepared(sql, parameters, state);
        return new PreparedSql(sql.toString(), parameters);
    }

    public static PreparedSql prepareInsert(QueryState state) {
        String columns = String.join(", ", state.getValues().keySet());
        // Emits one placeholder per key, so the count always equals the size of the value list
        // passed below.
        String placeholders = state.getValues().keySet().stream().map(ignored -> "?").collect(Collectors.joining(", "));
        return new PreparedSql(
                "INSERT INTO " + state.getModelMeta().getTableName() + " (" + columns + ") VALUES (" + placeholders + ")",
                new ArrayList<>(state.getValues().values()));
    }

    public static PreparedSql prepareUpdate(QueryState state) {
        String assignments = state.getValues().entrySet().stream()
                .map(entry -> entry.getKey() + " = ?")
                .collect(Collectors.joining(", "));
        StringBuilder sql = new StringBuilder("UPDATE ").append(state.getModelMeta().getTableName())
                .append(" SET ")
                .append(assignments);
        // SET values seed the list because their placeholders come before the WHERE ones. {name:
        // "a", age: 3} with filter id EXACT 7 gives "UPDATE t SET name = ?, age = ? WHERE id = ?"
        // and [a, 3, 7].
        List<Object> parameters = new ArrayList<>(state.getValues().values());
        appendWherePrepared(sql, parameters, state);
        return new PreparedSql(sql.toString(), parameters);
    }

    public static PreparedSql prepareDelete(QueryState state) {
        StringBuilder sql = new StringBuilder("DELETE FROM ").append(state.getModelMeta().getTableName());
        List<Object> parameters = new ArrayList<>();
        appendWherePrepared(sql, parameters, state);
        return new PreparedSql(sql.toString(), parameters);
    }

    /**
     * Chooses the select list. Projections win and render as "expr AS \"alias\"". With joins but
     * no projections, each base column is prefixed with the base alias so that a name shared with
     * a joined table is not ambiguous, and it is aliased to the Java field name. Otherwise the
     * bare column names are used. Columns of joined tables appear only through projections.
     */
    private static String buildLiteralSelectColumns(QueryState state) {
        if (!state.getProjections().isEmpty()) {
            return state.getProjections().stream()
                    .map(projection -> projection.getExpression() + " AS \"" + projection.getAlias() + "\"")
                    .collect(Collectors.joining(", "));
        }
        if (!state.getJoins().isEmpty()) {
            return state.getModelMeta().getFields().stream()
                    .map(field -> state.getBaseAlias() + "." + field.getColumnName() + " AS \"" + field.getField().getName() + "\"")
                    .collect(Collectors.joining(", "));
        }
        return state.getModelMeta().getFields().stream()
                .map(ModelMeta.FieldMeta::getColumnName)
                .collect(Collectors.joining(", "));
    }

    /**
     * Each join renders as "<join type> <target table> <join alias> ON <base alias>.<local column>
     * = <join alias>.<foreign column>". The left side is always the base alias, so every join
     * hangs off the base table.
     */
    private static void appendJoins(StringBuilder sql, QueryState state) {
        for (JoinClause join : state.getJoins().values()) {
            sql.append(" ")
                    .append(join.getJoinType().getSql())
                    .append(" ")
                    .append(join.getRelationMeta().getTargetMeta().getTableName())
                    .append(" ")
                    .append(join.getAlias())
                    .append(" ON ")
                    .append(state.getBaseAlias())
                    .append(".")
                    .append(join.getRelationMeta().getLocalColumn())
                    .append(" = ")
                    .append(join.getAlias())
                    .append(".")
                    .append(join.getRelationMeta().getForeignColumn());
        }
    }

    /**
     * Map order is sort priority; {age: false, name: true} gives " ORDER BY age DESC, name ASC".
     */
    private static void appendOrder(StringBuilder sql, QueryState state) {
        if (state.getOrders().isEmpty()) {
            return;
        }
        String order = state.getOrders().entrySet().stream()
                .map(entry -> entry.getKey() + (entry.getValue() ? " ASC" : " DESC"))
                .collect(Collectors.joining(", "));
        sql.append(" ORDER BY ").append(order);
    }

    /**
     * All filters are combined with AND; there is no way to express OR here.
     */
    private static void appendWhereLiteral(StringBuilder sql, QueryState state) {
        if (state.getFilters().isEmpty()) {
            return;
        }
        String where = state.getFilters().stream()
                .map(SqlRenderer::buildLiteralCondition)
                .collect(Collectors.joining(" AND "));
        sql.append(" WHERE ").append(where);
    }

    /**
     * The sequential stream calls the mapper in list order, so each condition's parameters are
     * appended in the same order as its placeholders in the joined text.
     */
    private static void appendWherePrepared(StringBuilder sql, List<Object> parameters, QueryState state) {
        if (state.getFilters().isEmpty()) {
            return;
        }
        String where = state.getFilters().stream()
                .map(criterion -> buildPreparedCondition(criterion, parameters))
                .collect(Collectors.joining(" AND "));
        sql.append(" WHERE ").append(where);
    }

    /**
     * Builds one condition with its values written inline. For example, CONTAINS "ab" on name
     * gives "name LIKE '%ab%'", and ISNULL and ISNOTNULL ignore the value entirely.
     */
    private static String buildLiteralCondition(FilterCriterion criterion) {
        String column = criterion.getColumn();
        Object value = criterion.getValue();
        return switch (criterion.getLookupType()) {
            // A null EXACT value becomes IS NULL because "= NULL" never matches in SQL.
            case EXACT -> value == null ? column + " IS NULL" : column + " = " + formatValue(value);
            // Both sides are wrapped in LOWER so the comparison ignores case.
            case IEXACT -> "LOWER(" + column + ") = LOWER(" + formatValue(value) + ")";
            case GT -> column + " > " + formatValue(value);
            case GTE -> column + " >= " + formatValue(value);
            case LT -> column + " < " + formatValue(value);
            case LTE -> column + " <= " + formatValue(value);
            case ISNULL -> column + " IS NULL";
            case ISNOTNULL -> column + " IS NOT NULL";
            case CONTAINS -> column + " LIKE " + formatValue("%" + value + "%");
            case ICONTAINS -> "LOWER(" + column + ") LIKE LOWER(" + formatValue("%" + value + "%") + ")";
            case STARTSWITH -> column + " LIKE " + formatValue(value + "%");
            case ISTARTSWITH -> "LOWER(" + column + ") LIKE LOWER(" + formatValue(value + "%") + ")";
            case ENDSWITH -> column + " LIKE " + formatValue("%" + value);
            case IENDSWITH -> "LOWER(" + column + ") LIKE LOWER(" + formatValue("%" + value) + ")";
            // IN and NOT IN delegate to joinCollection, which accepts a Subquery, a collection, an
            // array or a single value.
            case IN -> column + " IN " + joinCollection(value);
            case NOTIN -> column + " NOT IN " + joinCollection(value);
            case RANGE -> renderRangeLiteral(column, value);
        };
    }

    /**
     * The prepared counterpart of buildLiteralCondition. Each case adds exactly as many parameters
     * as the placeholders it emits, except when a Subquery is bound, which adds the nested query's
     * parameters instead.
     */
    private static String buildPreparedCondition(FilterCriterion criterion, List<Object> parameters) {
        String column = criterion.getColumn();
        Object value = criterion.getValue();
        return switch (criterion.getLookupType()) {
            case EXACT -> {
                if (value == null) {
                    yield column + " IS NULL";
                }
                yield column + " = " + bind(value, parameters);
            }
            case IEXACT -> "LOWER(" + column + ") = LOWER(" + bind(value, parameters) + ")";
            case GT -> appendOperator(column, ">", value, parameters);
            case GTE -> appendOperator(column, ">=", value, parameters);
            case LT -> appendOperator(column, "<", value, parameters);
            case LTE -> appendOperator(column, "<=", value, parameters);
            case ISNULL -> column + " IS NULL";
            case ISNOTNULL -> column + " IS NOT NULL";
            case CONTAINS -> appendLike(column, value, "%", "%", parameters, false);
            case ICONTAINS -> appendLike(column, value, "%", "%", parameters, true);
            case STARTSWITH -> appendLike(column, value, "", "%", parameters, false);
            case ISTARTSWITH -> appendLike(column, value, "", "%", parameters, true);
            case ENDSWITH -> appendLike(column, value, "%", "", parameters, false);
            case IENDSWITH -> appendLike(column, value, "%", "", parameters, true);
            case IN -> appendMembership(column, "IN", value, parameters);
            case NOTIN -> appendMembership(column, "NOT IN", value, parameters);
            case RANGE -> appendRangePrepared(column, value, parameters);
        };
    }

    /**
     * Goes through bind, so the right-hand side of a comparison can also be a Subquery.
     */
    private static String appendOperator(String column, String operator, Object value, List<Object> parameters) {
        return column + " " + operator + " " + bind(value, parameters);
    }

    /**
     * Binds value and returns its placeholder. A subquery is placed inline instead, with its own
     * parameters appended here so they stay in placeholder order.
     */
    private static String bind(Object value, List<Object> parameters) {
        if (value instanceof Subquery subquery) {
            PreparedSql nested = subquery.toPreparedSql();
            parameters.addAll(nested.parameters());
            return nested.sql();
        }
        parameters.add(value);
        return "?";
    }

    /**
     * The wildcards are concatenated into the bound value, not the SQL. ISTARTSWITH "Ab" on name
     * gives "LOWER(name) LIKE LOWER(?)" with parameter "Ab%".
     */
    private static String appendLike(
            String column,
            Object value,
            String prefix,
            String suffix,
            List<Object> parameters,
            boolean insensitive) {
        // This adds exactly one parameter for the single ? returned.
        parameters.add(prefix + value + suffix);
        return insensitive
                ? "LOWER(" + column + ") LIKE LOWER(?)"
                : column + " LIKE ?";
    }

    /**
     * Scalars and arrays are turned into lists and expanded to one placeholder each, so IN [1, 2,
     * 3] gives "id IN (?, ?, ?)" with [1, 2, 3].
     */
    private static String appendMembership(String column, String operator, Object value, List<Object> parameters) {
        if (value instanceof Subquery) {
            // No extra parentheses are added, because Subquery.toPreparedSql already wraps the
            // nested query in them.
            return column + " " + operator + " " + bind(value, parameters);
        }
        List<?> values = toList(value);
        // An empty list is rejected because "IN ()" is not valid SQL.
        if (values.isEmpty()) {
            throw new IllegalArgumentException(operator + " lookup requires at least one value");
        }
        parameters.addAll(values);
        String placeholders = values.stream().map(ignored -> "?").collect(Collectors.joining(", "));
        return column + " " + operator + " (" + placeholders + ")";
    }

    /**
     * The value must be an Object array of exactly two bounds, so a List is rejected. BETWEEN is
     * inclusive: [1, 5] gives "col BETWEEN 1 AND 5".
     */
    private static String renderRangeLiteral(String column, Object value) {
        if (!(value instanceof Object[] range) || range.length != 2) {
            throw new IllegalArgumentException("RANGE lookup expects an Object[2] value");
        }
        return column + " BETWEEN " + formatValue(range[0]) + " AND " + formatValue(range[1]);
    }

    /**
     * Applies the same shape check as the literal form. The lower bound is added before the upper
     * one to match the two placeholders.
     */
    private static String appendRangePrepared(String column, Object value, List<Object> parameters) {
        if (!(value instanceof Object[] range) || range.length != 2) {
            throw new IllegalArgumentException("RANGE lookup expects an Object[2] value");
        }
        parameters.add(range[0]);
        parameters.add(range[1]);
        return column + " BETWEEN ? AND ?";
    }

    /**
     * Renders the literal list for IN and NOT IN. A Subquery already carries its own parentheses,
     * collections and arrays have each element formatted, and any other value becomes a
     * one-element list, so 4 gives "(4)".
     */
    private static String joinCollection(Object value) {
        if (value instanceof Subquery subquery) {
            return subquery.toSql();
        }
        if (value instanceof Collection<?> collection) {
            return "(" + collection.stream()
                    .map(SqlRenderer::formatValue)
                    .collect(Collectors.joining(", ")) + ")";
        }
        if (value instanceof Object[] array) {
            return "(" + Arrays.stream(array)
                    .map(SqlRenderer::formatValue)
                    .collect(Collectors.joining(", ")) + ")";
        }
        return "(" + formatValue(value) + ")";
    }

    /**
     * Collections are copied and arrays are wrapped as a fixed-size list. A null scalar makes
     * List.of throw NullPointerException.
     */
    private static List<?> toList(Object value) {
        if (value instanceof Collection<?> collection) {
            return new ArrayList<>(collection);
        }
        if (value instanceof Object[] array) {
            return Arrays.asList(array);
        }
        return List.of(value);
    }

    /**
     * The order of checks matters: Subquery comes first, then null becomes NULL, numbers use
     * toString, and booleans become TRUE or FALSE. Anything else is quoted with each single quote
     * doubled, so the text it's becomes 'it''s'.
     */
    private static String formatValue(Object value) {
        if (value instanceof Subquery subquery) {
            return subquery.toSql();
        }
        if (value == null) {
            return "NULL";
        }
        if (value instanceof Number) {
            return value.toString();
        }
        if (value instanceof Boolean bool) {
            return bool ? "TRUE" : "FALSE";
        }
        // These date and time types are quoted using their own toString text, without the quote
        // doubling applied to strings.
        if (value instanceof LocalDate || value instanceof LocalDateTime || value instanceof Timestamp) {
            return "'" + value + "'";
        }
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }
}
