package the.max.lottery.database;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/** A connection to the plugin's SQLite database file. */
public class Database {
    private final Connection connection;

    public Database(File file) throws SQLException {
        file.getAbsoluteFile().getParentFile().mkdirs();
        this.connection = DriverManager.getConnection("jdbc:sqlite:" + file.getPath());
    }

    /** Runs the query on its own thread, through {@link Database$1}. */
    public void query(String query, boolean error) {
        new Thread(new Database$1(this, query, error)).start();
    }

    /**
     * Runs the query now: a select when {@code select} is true, else an update. Returns null when
     * it fails, after printing the stack trace if {@code error} is true.
     */
    public Result query(String query, boolean select, boolean error) {
        try {
            Statement statement = this.connection.createStatement();
            if (select) {
                statement.closeOnCompletion();
                return new Result(statement.executeQuery(query));
            }
            statement.executeUpdate(query);
            statement.close();
            return new Result(null);
        } catch (SQLException e) {
            if (error) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /** The rows of a select, whose statement closes with them; null after an update. */
    public static class Result {
        private final ResultSet resultSet;

        Result(ResultSet resultSet) {
            this.resultSet = resultSet;
        }

        public ResultSet getResultSet() {
            return this.resultSet;
        }
    }
}
