/*
 * SQL text paired with its positional parameters, which are exposed through a read-only list view.
 */
package com.pelrevex.javaormashcode.sql;

import java.util.Collections;
import java.util.List;

public record PreparedSql(String sql, List<Object> parameters) {

    public PreparedSql {
        parameters = Collections.unmodifiableList(parameters);
    }
}
