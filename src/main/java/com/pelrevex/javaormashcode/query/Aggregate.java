/*
 * Renders one SQL aggregate call with a quoted alias; subclasses only choose the function name.
 */
package com.pelrevex.javaormashcode.query;

public abstract class Aggregate {

    private final String function;
    private final String column;
    private String alias;

    protected Aggregate(String function, String column) {
        this.function = function;
        this.column = column;
        // Default alias, e.g. AVG over price gives price__avg; as replaces it in place and returns
        // the same object.
        this.alias = column + "__" + function.toLowerCase();
    }

    public Aggregate as(String alias) {
        this.alias = alias;
        return this;
    }

    public String getAlias() {
        return alias;
    }

    public String toSql() {
        return function + "(" + column + ") AS \"" + alias + "\"";
    }
}
