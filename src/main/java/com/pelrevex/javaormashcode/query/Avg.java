/*
 * Aggregate rendering AVG(column), with default alias column__avg.
 */
package com.pelrevex.javaormashcode.query;

public final class Avg extends Aggregate {
    public Avg(String column) {
        super("AVG", column);
    }
}
