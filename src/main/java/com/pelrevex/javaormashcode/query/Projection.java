package com.pelrevex.javaormashcode.query;

/**
 * One selected SQL expression and the alias it is read back under.
 */
public final class Projection {

    private final String expression;
    private final String alias;

    Projection(String expression, String alias) {
        this.expression = expression;
        this.alias = alias;
    }

    public String getExpression() {
        return expression;
    }

    public String getAlias() {
        return alias;
    }
}
