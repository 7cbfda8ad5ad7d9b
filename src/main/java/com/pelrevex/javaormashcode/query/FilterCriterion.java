/*
 * One filter condition kept in the query state: the column expression QuerySet already resolved,
 * the lookup kind, and the value exactly as passed, which may be null.
 */
package com.pelrevex.javaormashcode.query;

public final class FilterCriterion {

    private final String column;
    private final LookupType lookupType;
    private final Object value;

    FilterCriterion(String column, LookupType lookupType, Object value) {
        this.column = column;
        this.lookupType = lookupType;
        this.value = value;
    }

    public String getColumn() {
        return column;
    }

    public LookupType getLookupType() {
        return lookupType;
    }

    public Object getValue() {
        return value;
    }
}
