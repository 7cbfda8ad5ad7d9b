/*
 * Holds the mutable parts of one query that SqlRenderer reads to build SQL: filters, ordering,
 * aggregates, joins, projections, values to write, paging and the statement kind. The getters
 * return the live collections, so callers add filters, joins or orders by mutating them in place.
 * The LinkedHashMap fields keep insertion order, and that order becomes the order of columns,
 * joins, sort keys and bound parameters in the output. Only values is replaced as a whole, and
 * setValues copies it in. The defaults are SELECT, limit 100 and offset 0.
 */
package com.pelrevex.javaormashcode.query;

import com.pelrevex.javaormashcode.metadata.ModelMeta;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class QueryState {

    private final ModelMeta modelMeta;
    /**
     * Set to the table name, so a rendered SELECT reads "FROM users users" and every qualified
     * column uses the table name as its prefix.
     */
    private final String baseAlias;
    private final List<FilterCriterion> filters = new ArrayList<>();
    /**
     * Keys are rendered verbatim into ORDER BY; a true value means ASC and false means DESC.
     */
    private final Map<String, Boolean> orders = new LinkedHashMap<>();
    private final List<Aggregate> aggregates = new ArrayList<>();
    /**
     * Only the values are rendered, in insertion order, and each one becomes one JOIN clause.
     */
    private final Map<String, JoinClause> joins = new LinkedHashMap<>();
    private final List<Projection> projections = new ArrayList<>();
    /**
     * Column name to value; key order sets both the column list and the value or placeholder order
     * of INSERT and UPDATE.
     */
    private Map<String, Object> values = new LinkedHashMap<>();
    /**
     * Both SELECT renderers always append LIMIT, so a state whose limit is never set returns at
     * most 100 rows.
     */
    private int limit = 100;
    private int offset = 0;
    private QueryType queryType = QueryType.SELECT;

    QueryState(ModelMeta modelMeta) {
        this.modelMeta = modelMeta;
        this.baseAlias = modelMeta.getTableName();
    }

    public ModelMeta getModelMeta() {
        return modelMeta;
    }

    public String getBaseAlias() {
        return baseAlias;
    }

    public List<FilterCriterion> getFilters() {
        return filters;
    }

    public Map<String, Boolean> getOrders() {
        return orders;
    }

    public List<Aggregate> getAggregates() {
        return aggregates;
    }

    public Map<String, JoinClause> getJoins() {
        return joins;
    }

    public List<Projection> getProjections() {
        return projections;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public void setValues(Map<String, Object> values) {
        // The copy means later changes to the caller's map do not reach this state. A null map
        // makes the LinkedHashMap constructor throw NullPointerException.
        this.values = new LinkedHashMap<>(values);
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    QueryType getQueryType() {
        return queryType;
    }

    void setQueryType(QueryType queryType) {
        this.queryType = queryType;
    }
}
