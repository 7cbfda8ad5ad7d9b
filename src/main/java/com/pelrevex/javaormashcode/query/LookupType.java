/*
 * Maps the suffix tokens of filter expressions to lookup kinds, and splits an expression into
 * field path and kind.
 */
package com.pelrevex.javaormashcode.query;

public enum LookupType {
    EXACT("exact"),
    IEXACT("iexact"),
    GT("gt"),
    GTE("gte"),
    LT("lt"),
    LTE("lte"),
    ISNULL("isnull"),
    ISNOTNULL("isnotnull"),
    CONTAINS("contains"),
    ICONTAINS("icontains"),
    STARTSWITH("startswith"),
    ISTARTSWITH("istartswith"),
    ENDSWITH("endswith"),
    IENDSWITH("iendswith"),
    IN("in"),
    NOTIN("notin"),
    RANGE("range");

    private final String token;

    LookupType(String token) {
        this.token = token;
    }

    /**
     * Splits at the last double underscore and matches the suffix case-insensitively.
     * author.name__IContains gives author.name and ICONTAINS, and price gives EXACT. An unknown
     * suffix throws, so first__name fails while first__name__exact yields field first__name.
     */
    public static ParsedLookup parse(String lookupExpression) {
        int separator = lookupExpression.lastIndexOf("__");
        if (separator < 0) {
            return new ParsedLookup(lookupExpression, EXACT);
        }

        String fieldName = lookupExpression.substring(0, separator);
        String lookupToken = lookupExpression.substring(separator + 2).toLowerCase();
        for (LookupType type : values()) {
            if (type.token.equals(lookupToken)) {
                return new ParsedLookup(fieldName, type);
            }
        }
        throw new IllegalArgumentException("Unknown lookup type: " + lookupToken);
    }

    public record ParsedLookup(String fieldName, LookupType type) {
    }
}
