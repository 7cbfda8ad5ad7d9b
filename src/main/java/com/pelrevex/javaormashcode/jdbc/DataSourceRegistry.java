package com.pelrevex.javaormashcode.jdbc;

import javax.sql.DataSource;

/**
 * Stores the primary datasource used by the ORM and resolves sessions/executors to it.
 *
 * <p>The registry is static so normal application code can configure the ORM once and
 * then use {@code ORM.openSession()} and similar static APIs without passing a
 * {@link javax.sql.DataSource} around manually.</p>
 */
public final class DataSourceRegistry {
    /**
     * Volatile, so a datasource set on one thread is seen by threads that open sessions later,
     * without locking.
     */
    private static volatile DataSource primaryDataSource;

    private DataSourceRegistry() {
    }

    /**
     * Registers the application-wide primary datasource.
     *
     * <p>Call this once during application startup or test setup before using entity
     * support, query execution, session access, or mutation APIs.</p>
     *
     * @param dataSource datasource to use as the primary connection source
     */
    public static void setPrimaryDataSource(DataSource dataSource) {
        // Replaces any earlier datasource. Passing null clears it, after which resolve(null)
        // throws. Sessions already open keep the datasource they were constructed with.
        primaryDataSource = dataSource;
    }

    /**
     * Returns the currently registered primary datasource.
     *
     * <p>This may be {@code null} until {@link #setPrimaryDataSource(DataSource)} is
     * called.</p>
     *
     * @return registered datasource or {@code null}
     */
    public static DataSource getPrimaryDataSource() {
        return primaryDataSource;
    }

    /**
     * Resolves a datasource for a session or executor call.
     *
     * <p>An explicitly supplied datasource wins. When {@code explicitDataSource} is
     * {@code null}, the registered primary datasource is returned. If neither exists,
     * an {@link IllegalStateException} is thrown.</p>
     *
     * @param explicitDataSource datasource passed by the caller, or {@code null}
     * @return datasource to use for the operation
     * @throws IllegalStateException when no datasource is available
     */
    public static DataSource resolve(DataSource explicitDataSource) {
        // The field is read once, so the null check and the return see the same value even if
        // another thread changes it in between.
        DataSource resolved = explicitDataSource != null ? explicitDataSource : primaryDataSource;
        if (resolved == null) {
            throw new IllegalStateException(
                    "No DataSource available. Pass a DataSource explicitly or configure a primary one via DataSourceRegistry.setPrimaryDataSource(...)."
            );
        }
        return resolved;
    }
}
