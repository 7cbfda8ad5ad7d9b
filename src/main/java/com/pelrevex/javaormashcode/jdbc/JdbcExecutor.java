package com.pelrevex.javaormashcode.jdbc;

import com.pelrevex.javaormashcode.sql.PreparedSql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

/**
 * Executes SQL built by the ORM query/mutation layers and maps results back onto Java objects.
 *
 * <p>It accepts SQL that has already been rendered into {@link PreparedSql}, binds the
 * supplied parameters in order, runs the JDBC statement, and either:</p>
 *
 * <ul>
 *   <li>maps rows into entity instances for {@code SELECT} queries</li>
 *   <li>returns the first row as a raw column map</li>
 *   <li>returns affected row counts for {@code INSERT}, {@code UPDATE}, and
 *       {@code DELETE}</li>
 * </ul>
 */
public final class JdbcExecutor {
    private JdbcExecutor() {
    }

    /**
     * Executes a standalone {@link PreparedSql} using the supplied datasource
     * and maps each row to {@code targetType}.
     *
     * <p>A connection is obtained from the datasource for this call only and closed
     * afterwards.</p>
     *
     * @param dataSource datasource resolved by the caller
     * @param preparedSql rendered SQL plus ordered parameter values
     * @param targetType entity type used to materialize each row
     * @param <T> entity type
     * @return mapped result rows
     * @throws IllegalStateException when a JDBC error occurs
     */
    public static <T> List<T> query(DataSource dataSource, PreparedSql preparedSql, Class<T> targetType) {
        // Try-with-resources closes the connection only after every row has been mapped, so the
        // returned list is fully built and holds nothing tied to the connection.
        try (Connection connection = dataSource.getConnection()) {
            return query(connection, preparedSql, targetType);
        } catch (SQLException e) {
            // Only failures to obtain or close the connection reach here. Failures inside the
            // private overload are already wrapped as IllegalStateException.
            throw new IllegalStateException("Failed to execute query: " + preparedSql.sql(), e);
        }
    }

    /**
     * Executes a query using the JDBC connection owned by the supplied {@link OrmSession}.
     *
     * <p>Using the session-scoped connection is what lets multiple execution calls share
     * one transaction when {@link OrmSession#beginTransaction()} has been called.</p>
     *
     * @param session session whose JDBC connection should be used
     * @param preparedSql rendered SQL plus ordered parameter values
     * @param targetType entity type used to materialize each row
     * @param <T> entity type
     * @return mapped result rows
     * @throws IllegalStateException when a JDBC error occurs
     */
    public static <T> List<T> query(OrmSession session, PreparedSql preparedSql, Class<T> targetType) {
        // The connection is not closed here because the session owns it. It stays open for later
        // calls and for any active transaction.
        return query(session.getConnection(), preparedSql, targetType);
    }

    /**
     * Executes a {@code SELECT} statement and returns the first row as a raw column map.
     *
     * <p>The map keys are JDBC column labels and the values are the objects returned by
     * the JDBC driver.</p>
     *
     * @param dataSource datasource resolved by the caller
     * @param preparedSql rendered SQL plus ordered parameter values
     * @return first row as a column-label to value map, or an empty map when no rows match
     * @throws IllegalStateException when a JDBC error occurs
     */
    public static Map<String, Object> querySingleRow(DataSource dataSource, PreparedSql preparedSql) {
        try (Connection connection = dataSource.getConnection()) {
            return querySingleRow(connection, preparedSql);
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to execute query: " + preparedSql.sql(), e);
        }
    }

    /**
     * Executes a single-row query using the connection attached to an {@link OrmSession}.
     *
     * @param session session whose JDBC connection should be used
     * @param preparedSql rendered SQL plus ordered parameter values
     * @return first row as a column-label to value map, or an empty map when no rows match
     * @throws IllegalStateException when a JDBC error occurs
     */
    public static Map<String, Object> querySingleRow(OrmSession session, PreparedSql preparedSql) {
        return querySingleRow(session.getConnection(), preparedSql);
    }

    /**
     * Executes a mutation statement against the supplied datasource.
     *
     * <p>This is used for {@code INSERT}, {@code UPDATE}, and {@code DELETE} SQL that does
     * not need to return mapped entities.</p>
     *
     * @param dataSource datasource resolved by the caller
     * @param preparedSql rendered SQL plus ordered parameter values
     * @return affected row count reported by JDBC
     * @throws IllegalStateException when a JDBC error occurs
     */
    public static int update(DataSource dataSource, PreparedSql preparedSql) {
        try (Connection connection = dataSource.getConnection()) {
            return update(connection, preparedSql);
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to execute update: " + preparedSql.sql(), e);
        }
    }

    /**
     * Executes a mutation statement using the connection attached to an {@link OrmSession}.
     *
     * @param session session whose JDBC connection should be used
     * @param preparedSql rendered SQL plus ordered parameter values
     * @return affected row count reported by JDBC
     * @throws IllegalStateException when a JDBC error occurs
     */
    public static int update(OrmSession session, PreparedSql preparedSql) {
        return update(session.getConnection(), preparedSql);
    }

    /**
     * Shared by both public query paths. It closes the statement and result set but never the
     * connection, which belongs to the caller.
     */
    private static <T> List<T> query(Connection connection, PreparedSql preparedSql, Class<T> targetType) {
        try (PreparedStatement statement = connection.prepareStatement(preparedSql.sql())) {
            bindParameters(statement, preparedSql.parameters());
            try (ResultSet resultSet = statement.executeQuery()) {
                List<T> results = new ArrayList<>();
                while (resultSet.next()) {
                    // Each row becomes a new instance built through the no-arg constructor.
                    results.add(ResultSetMapper.mapRow(resultSet, targetType));
                }
                return results;
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to execute query: " + preparedSql.sql(), e);
        }
    }

    private static Map<String, Object> querySingleRow(Connection connection, PreparedSql preparedSql) {
        try (PreparedStatement statement = connection.prepareStatement(preparedSql.sql())) {
            bindParameters(statement, preparedSql.parameters());
            try (ResultSet resultSet = statement.executeQuery()) {
                // Only the first row is read; any further rows are ignored without error.
                if (resultSet.next()) {
                    return ResultSetMapper.mapSingleRow(resultSet);
                }
                // No match yields an empty mutable map, never null.
                return new LinkedHashMap<>();
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to execute query: " + preparedSql.sql(), e);
        }
    }

    private static int update(Connection connection, PreparedSql preparedSql) {
        try (PreparedStatement statement = connection.prepareStatement(preparedSql.sql())) {
            bindParameters(statement, preparedSql.parameters());
            // Returns the driver's affected-row count. Whether the change persists depends on the
            // connection's auto-commit state, so inside a session transaction it still needs
            // commit().
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to execute update: " + preparedSql.sql(), e);
        }
    }

    /**
     * JDBC parameter indexes start at 1, so list element 0 binds to the first placeholder. The
     * list must follow the order of the ? markers in sql(). An empty list binds nothing.
     */
    private static void bindParameters(PreparedStatement statement, List<Object> parameters) throws SQLException {
        for (int index = 0; index < parameters.size(); index++) {
            statement.setObject(index + 1, parameters.get(index));
        }
    }
}
