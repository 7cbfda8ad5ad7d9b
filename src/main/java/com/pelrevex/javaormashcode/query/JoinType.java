package com.pelrevex.javaormashcode.query;

/**
 * Join used for a relation. getSql gives the keyword written before the joined table.
 */
public enum JoinType {
    INNER("JOIN"),
    LEFT("LEFT JOIN"),
    RIGHT("RIGHT JOIN");

    private final String sql;

    JoinType(String sql) {
        this.sql = sql;
    }

    public String getSql() {
        return sql;
    }
}
