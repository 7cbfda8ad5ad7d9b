/*
 * The statement kind stored on a QueryState, which defaults to SELECT.
 */
package com.pelrevex.javaormashcode.query;

enum QueryType {
    SELECT,
    INSERT,
    UPDATE,
    DELETE
}
