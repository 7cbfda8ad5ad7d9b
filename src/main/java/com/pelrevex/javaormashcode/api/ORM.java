/*
 * Static entry point that hands out query builders and field references, stores a primary
 * datasource in DataSourceRegistry, and opens sessions over a resolved datasource. Register a
 * primary datasource before calling the no-argument openSession; otherwise resolve throws
 * IllegalStateException.
 */
package com.pelrevex.javaormashcode.api;

import com.pelrevex.javaormashcode.jdbc.DataSourceRegistry;
import com.pelrevex.javaormashcode.jdbc.OrmSession;
import com.pelrevex.javaormashcode.query.FieldRef;
import com.pelrevex.javaormashcode.query.QuerySet;

import javax.sql.DataSource;

/**
 * ORM metadata helpers and session factory.
 *
 * <p>Typical usage:</p>
 * <pre>
 * DataSource dataSource = ...;
 * ORM.setPrimaryDataSource(dataSource);
 *
 * try (OrmSession session = ORM.openSession()) {
 *     List<Department> departments = ORM.of(Department.class)
 *             .filter(ORM.field("name__startswith"), "Eng")
 *             .limit(10)
 *             .all(session);
 * }
 * </pre>
 */
public final class ORM {
    private ORM() {
    }

    public static <T> QuerySet<T> of(Class<T> modelClass) {
        return new QuerySet<>(modelClass);
    }

    public static void setPrimaryDataSource(DataSource dataSource) {
        DataSourceRegistry.setPrimaryDataSource(dataSource);
    }

    /**
     * The datasource is resolved here, when the session opens, so registering a different primary
     * datasource later does not affect sessions that are already open.
     */
    public static OrmSession openSession() {
        return new OrmSession(DataSourceRegistry.resolve(null));
    }

    /**
     * A non-null datasource passed here takes precedence over the registered primary one; passing
     * null behaves like openSession().
     */
    public static OrmSession openSession(DataSource dataSource) {
        return new OrmSession(DataSourceRegistry.resolve(dataSource));
    }

    public static <T, V> FieldRef<T, V> field(String path) {
        return FieldRef.of(path);
    }
}
