/*
 * Checks how sessions choose their DataSource and how transactions on a session behave. The
 * primary DataSource set by DatabaseTest serves every call that names no DataSource. A session's
 * uncommitted changes are visible only through that session.
 */
package com.pelrevex.javaormashcode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.pelrevex.javaormashcode.api.ORM;
import com.pelrevex.javaormashcode.example.Employee;
import com.pelrevex.javaormashcode.jdbc.DataSourceRegistry;
import com.pelrevex.javaormashcode.jdbc.OrmSession;

import org.junit.jupiter.api.Test;

import java.sql.SQLException;
import java.util.Map;

import javax.sql.DataSource;

class SessionTest extends DatabaseTest {

    @Test
    void sessionsUseTheExplicitOrThePrimaryDataSource() throws SQLException {
        // A second database with tables but no rows, so the two sources can be told apart by row
        // count.
        DataSource empty = newDatabase();
        assertSame(dataSource, DataSourceRegistry.getPrimaryDataSource());
        assertSame(empty, DataSourceRegistry.resolve(empty));
        try (OrmSession primary = ORM.openSession(); OrmSession explicit = ORM.openSession(empty)) {
            assertEquals(4, ORM.of(Employee.class).all(primary).size());
            assertEquals(0, ORM.of(Employee.class).all(explicit).size());
        }

        // With no primary set, opening a session or querying without a source throws
        // IllegalStateException, while an explicit DataSource still works.
        ORM.setPrimaryDataSource(null);
        assertThrows(IllegalStateException.class, ORM::openSession);
        assertThrows(IllegalStateException.class, () -> ORM.of(Employee.class).all());
        assertEquals(0, ORM.of(Employee.class).all(empty).size());
    }

    @Test
    void transactionsCommitRollBackAndCloseRollsBack() {
        try (OrmSession session = ORM.openSession()) {
            session.beginTransaction();
            ORM.of(Employee.class).filter("name", "Bob").update(Map.of("salary", 95), session);
            // The session's own statements see the change before it is committed; others do not.
            assertEquals(95, ORM.of(Employee.class).filter("name", "Bob").all(session).get(0).salary);
            // Without the session, the query runs on another connection and still sees the
            // committed 90.
            assertEquals(90, ORM.of(Employee.class).filter("name", "Bob").all().get(0).salary);
            session.commit();

            session.beginTransaction();
            assertEquals(4, ORM.of(Employee.class).delete(session));
            // Rolling back restores all four deleted rows.
            session.rollback();
        }
        assertEquals(95, ORM.of(Employee.class).filter("name", "Bob").all().get(0).salary);
        assertEquals(4, ORM.of(Employee.class).all().size());

        try (OrmSession session = ORM.openSession()) {
            session.beginTransaction();
            // Closing the session while this transaction is open rolls the delete back, so four
            // rows remain.
            ORM.of(Employee.class).delete(session);
        }
        assertEquals(4, ORM.of(Employee.class).all().size());
    }
}
