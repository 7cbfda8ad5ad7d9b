/*
 * An Aggregate that renders the SQL SUM function over the given column.
 */
package com.pelrevex.javaormashcode.query;

public final class Sum extends Aggregate {

    public Sum(String column) {
        super("SUM", column);
    }
}
