/*
 * Wraps a QuerySet so it can be used as a value inside another query's conditions. It renders the
 * inner query in parentheses, either as literal SQL or as prepared SQL that carries the inner
 * query's parameters. The alias is mutable and is set fluently through as.
 */
package com.pelrevex.javaormashcode.query;

import com.pelrevex.javaormashcode.sql.PreparedSql;

public final class Subquery {

    private final QuerySet<?> querySet;
    private String alias;

    public Subquery(QuerySet<?> querySet) {
        this.querySet = querySet;
    }

    public Subquery as(String alias) {
        this.alias = alias;
        return this;
    }

    public String getAlias() {
        return alias;
    }

    public String toSql() {
        return "(" + querySet.asSql() + ")";
    }

    public PreparedSql toPreparedSql() {
        PreparedSql preparedSql = querySet.toPreparedSql();
        return new PreparedSql("(" + preparedSql.sql() + ")", preparedSql.parameters());
    }
}
