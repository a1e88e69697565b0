/*
 * Checks, against a temporary SQLite file, that an asynchronous insert becomes visible to a later
 * select whose statement closes with its rows. It also checks that a failing statement returns
 * null and prints its stack trace only when the error flag is set.
 */
package the.max.lottery.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DatabaseTest {
    @Test
    void asyncStatementLandsAndIsSeenBySelect(@TempDir Path folder) throws Exception {
        // The data folder does not exist yet, so the constructor has to create it.
        Database database = new Database(folder.resolve("data/lottery.db").toFile());
        database.query("CREATE TABLE tickets (player TEXT)", false, true);

        database.query("INSERT INTO tickets VALUES ('max')", true);

        // The insert runs on its own thread at an unknown time, so the select is retried every 20
        // ms for up to ten seconds.
        long deadline = System.currentTimeMillis() + 10_000;
        ResultSet rows;
        do {
            Thread.sleep(20);
            rows = database.query("SELECT player FROM tickets", true, true).getResultSet();
        } while (!rows.next() && System.currentTimeMillis() < deadline);
        assertEquals("max", rows.getString(1));
        rows.close();
        // closeOnCompletion closed the statement when its rows were closed.
        assertTrue(rows.getStatement().isClosed());
    }

    @Test
    void failingStatementReturnsNullAndPrintsOnlyWithErrorFlag(@TempDir Path folder) throws Exception {
        Database database = new Database(folder.resolve("lottery.db").toFile());
        PrintStream standardError = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.err is captured to see whether printStackTrace ran, and it is restored in the
        // finally block.
        System.setErr(new PrintStream(printed, true));
        try {
            assertNull(database.query("SELECT * FROM missing", true, false));
            assertEquals(0, printed.size());
            assertNull(database.query("INSERT INTO missing VALUES (1)", false, true));
            assertTrue(printed.toString().contains("SQLException"));
        } finally {
            System.setErr(standardError);
        }
    }
}
