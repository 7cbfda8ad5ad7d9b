/*
 * Wraps one lazily opened JDBC connection, which queries borrow through getConnection, and a flag
 * recording whether beginTransaction turned auto-commit off. commit and rollback do nothing unless
 * that flag is set, and when it is they restore auto-commit afterwards. close rolls back an open
 * transaction, closes the connection and clears both fields.
 */
package com.pelrevex.javaormashcode.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * Caller-owned execution session with optional transaction span.
 *
 * <p>Usage:
 * <pre>
 * try (OrmSession session = ORM.openSession()) {
 *     session.beginTransaction();
 *     // ... queries using session.getConnection() ...
 *     session.commit();
 * }
 * </pre>
 */
public final class OrmSession implements AutoCloseable {
    private final DataSource dataSource;
    private Connection connection;
    /**
     * True only between a successful beginTransaction and the next successful commit or rollback,
     * or a close.
     */
    private boolean transactionActive;

    public OrmSession(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public Connection getConnection() {
        try {
            // A connection that was closed is replaced, so a session used again after close() gets
            // a fresh connection instead of failing.
            if (connection == null || connection.isClosed()) {
                connection = dataSource.getConnection();
            }
            return connection;
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to open JDBC connection", e);
        }
    }

    public OrmSession beginTransaction() {
        try {
            // Calling this twice does no harm, because auto-commit is already off and the flag
            // stays true.
            getConnection().setAutoCommit(false);
            transactionActive = true;
            return this;
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to begin transaction", e);
        }
    }

    public void commit() {
        if (!transactionActive) {
            return;
        }
        // The flag is cleared only after both calls succeed, so if commit throws, the session
        // still counts as being in a transaction and close() will roll it back.
        try {
            getConnection().commit();
            getConnection().setAutoCommit(true);
            transactionActive = false;
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to commit transaction", e);
        }
    }

    public void rollback() {
        if (!transactionActive) {
            return;
        }
        try {
            getConnection().rollback();
            getConnection().setAutoCommit(true);
            transactionActive = false;
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to rollback transaction", e);
        }
    }

    @Override
    public void close() {
        try {
            if (connection != null && !connection.isClosed()) {
                // A transaction that was begun but never committed is rolled back before closing,
                // so its work is discarded. The connection is closed even when the rollback fails.
                try {
                    if (transactionActive) {
                        connection.rollback();
                    }
                } finally {
                    connection.close();
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to close session", e);
        } finally {
            transactionActive = false;
            connection = null;
        }
    }
}
