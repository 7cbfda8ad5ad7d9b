/*
 * Immutable field path with an optional alias for QuerySet's select, filter and order overloads.
 * as returns a new reference, so the original stays usable; the type parameters only type the
 * callers' code.
 */
package com.pelrevex.javaormashcode.query;

public final class FieldRef<T, V> {

    private final String path;
    private final String alias;

    private FieldRef(String path, String alias) {
        this.path = path;
        this.alias = alias;
    }

    public static <T, V> FieldRef<T, V> of(String path) {
        return new FieldRef<>(path, null);
    }

    public FieldRef<T, V> as(String alias) {
        return new FieldRef<>(path, alias);
    }

    public String path() {
        return path;
    }

    public String alias() {
        return alias;
    }
}
