package com.pelrevex.javaormashcode;

import com.pelrevex.javaormashcode.api.ORM;
import com.pelrevex.javaormashcode.example.Example;

import org.junit.jupiter.api.BeforeEach;

import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sql.DataSource;

/**
 * Gives each test a new H2 database in memory with the example's rows, registered as primary.
 */
abstract class DatabaseTest {
    private static final AtomicInteger DATABASES = new AtomicInteger();

    protected DataSource dataSource;

    @BeforeEach
    void createDatabase() throws SQLException {
        dataSource = newDatabase();
        ORM.setPrimaryDataSource(dataSource);
        Example.seed();
    }

    protected static DataSource newDatabase() throws SQLException {
        return Example.database("test" + DATABASES.incrementAndGet());
    }
}
