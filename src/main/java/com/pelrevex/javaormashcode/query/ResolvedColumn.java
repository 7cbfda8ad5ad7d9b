/*
 * An immutable pair of an SQL column expression and the alias it is exposed under, both fixed at
 * construction.
 */
package com.pelrevex.javaormashcode.query;

final class ResolvedColumn {

    private final String expression;
    private final String alias;

    ResolvedColumn(String expression, String alias) {
        this.expression = expression;
        this.alias = alias;
    }

    String getExpression() {
        return expression;
    }

    String getAlias() {
        return alias;
    }
}
