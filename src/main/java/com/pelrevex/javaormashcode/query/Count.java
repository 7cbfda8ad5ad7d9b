/*
 * Aggregate rendering COUNT(column), with default alias column__count.
 */
package com.pelrevex.javaormashcode.query;

public final class Count extends Aggregate {
    public Count(String column) {
        super("COUNT", column);
    }
}
