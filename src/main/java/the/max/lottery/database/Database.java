/*
 * Opens one JDBC connection to an SQLite file and runs SQL on it in one of two ways: at once,
 * returning a Result, or on a new thread for each statement through QueryTask. QueryTask reads its
 * own fields through ReflectionBridge. It reaches the synchronous query through a method handle
 * linked on first use: bootstrapHandle finds bootstrapCallSite, and CallLinkage.site runs it to
 * build a ConstantCallSite. Both results sit in a two-cell array shared by every task, and a
 * failed link is stored too, so later calls rethrow the same error instead of retrying.
 */
package the.max.lottery.database;

import java.io.File;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicReferenceArray;

/** A connection to the plugin's SQLite database file. */
public class Database {
    private final Connection connection;

    public Database(File file) throws SQLException {
        // The absolute form is needed because a bare name such as lottery.db has a null parent.
        // The result of mkdirs is ignored, so a folder that already exists is fine.
        file.getAbsoluteFile().getParentFile().mkdirs();
        this.connection = DriverManager.getConnection("jdbc:sqlite:" + file.getPath());
    }

    /** Runs the query on its own thread, through {@link QueryTask}. */
    public void query(String query, boolean error) {
        // Returns at once with no result. Each call starts a fresh thread, so two calls in a row
        // may run their statements in either order.
        new Thread(new QueryTask(this, query, error)).start();
    }

    /**
     * Runs the query now: a select when {@code select} is true, else an update. Returns null when
     * it fails, after printing the stack trace if {@code error} is true.
     */
    public Result query(String query, boolean select, boolean error) {
        try {
            Statement statement = this.connection.createStatement();
            if (select) {
                // With closeOnCompletion, the statement closes when the caller closes the returned
                // ResultSet, so cleanup falls to the caller.
                statement.closeOnCompletion();
                return new Result(statement.executeQuery(query));
            }
            statement.executeUpdate(query);
            statement.close();
            // A successful update gives a Result whose ResultSet is null, while a failure gives
            // null itself, so callers tell the two apart by checking the Result.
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

    /** Runs one statement on its own thread, through {@link #query(String, boolean, boolean)}. */
    static class QueryTask implements Runnable {
        final Database database;

        /**
         * These fields are read only by name through ReflectionBridge.getField, so renaming any of
         * them breaks run at runtime, not at compile time.
         */
        private final String query;
        private final boolean error;

        QueryTask(Database database, String query, boolean error) {
            this.database = database;
            this.query = query;
            this.error = error;
        }

        /**
         * A failure to link or invoke is rethrown unchecked from invokeSite and ends only this
         * task's thread.
         */
        @Override
        public void run() {
            // The select flag is always false here; only the stored error flag varies per task.
            invokeSite(ReflectionBridge.getField(this, 991390202),
                       ReflectionBridge.getField(this, -1010275843),
                       false,
                       (Boolean) ReflectionBridge.getField(this, -772838916));
        }

        // Bootstrap: resolves the target method from its base-32 id and binds it to a constant call site.
        private static Object bootstrapCallSite(Object lookup, Object name, Object type) {
            // unreflect gives a handle of type (Database, String, boolean, boolean)Result. asType
            // widens the first two parameters to Object to fit siteType, casting them back on each
            // call. The site name is parsed in base 32 for ReflectionBridge.resolveMethod.
            try {
                return new ConstantCallSite(((MethodHandles.Lookup) lookup).unreflect(
                        ReflectionBridge.resolveMethod(Integer.valueOf((String) name, 32))).asType((MethodType) type));
            } catch (IllegalAccessException exception) {
                throw new BootstrapMethodError(exception);
            }
        }

        private static Database.Result invokeSite(Object database, Object query, boolean select, boolean error) {
            // Cell 0 holds the linked call site, or the LinkageError met while linking it.
            CallLinkage linked = CallLinkage.cells.get(0);
            if (linked == null) {
                try {
                    linked = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(),
                            MethodHandles.lookup(), "-1qr5fp", siteType()), null);
                } catch (LinkageError linkageError) {
                    linked = CallLinkage.keep(0, null, linkageError);
                }
            }

            try {
                // invokeExact needs the static argument and return types to equal siteType
                // exactly, hence the Object parameters and the cast to Database.Result. Any other
                // shape throws WrongMethodTypeException.
                return (Database.Result)((CallSite)linked.get()).getTarget().invokeExact(database, query, select, error);
            } catch (Throwable throwable) {
                // pass rethrows any Throwable unchanged and never returns; the throw keyword only
                // satisfies the compiler.
                throw CallLinkage.pass(throwable);
            }
        }

        private static MethodHandle bootstrapHandle() {
            CallLinkage linked = CallLinkage.cells.get(1);
            if (linked == null) {
                try {
                    linked = CallLinkage.keep(1, MethodHandles.lookup().findStatic(
                            QueryTask.class, "bootstrapCallSite", bootstrapType()), null);
                } catch (ReflectiveOperationException exception) {
                    // A reflective failure is turned into the matching LinkageError, so only
                    // errors are ever cached and rethrown.
                    linked = CallLinkage.keep(1, null, CallLinkage.failure(exception));
                } catch (LinkageError linkageError) {
                    linked = CallLinkage.keep(1, null, linkageError);
                }
            }

            return (MethodHandle)linked.get();
        }

        /**
         * The three Object parameters and Object result match bootstrapCallSite's declared
         * signature, so findStatic can locate it.
         */
        private static MethodType bootstrapType() {
            Class<?>[] parameters = {Object.class, Object.class, Object.class};
            return MethodType.methodType(Object.class, parameters);
        }

        private static MethodType siteType() {
            Class<?>[] parameters = {Object.class, Object.class, boolean.class, boolean.class};
            return MethodType.methodType(Database.Result.class, parameters);
        }

        private static final class CallLinkage {
            /**
             * Index 0 holds the call site and index 1 the bootstrap handle. Both are shared by
             * every QueryTask.
             */
            static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(2);
            final Object value;
            final LinkageError error;

            CallLinkage(Object value, LinkageError error) {
                this.value = value;
                this.error = error;
            }

            static CallLinkage keep(int cell, Object value, LinkageError error) {
                // If two threads link at once, compareAndSet keeps only the first stored result
                // and both threads return it. The other thread's work is dropped.
                cells.compareAndSet(cell, null, new CallLinkage(value, error));
                return cells.get(cell);
            }

            Object get() {
                if (this.error != null) {
                    throw this.error;
                } else {
                    return this.value;
                }
            }

            /**
             * The arguments are lookup, name and type. The result must be a CallSite whose target
             * type equals the requested type in arguments[2]. Errors pass through, and any other
             * throwable becomes a BootstrapMethodError.
             */
            static Object site(MethodHandle bootstrap, Object... arguments) {
                try {
                    Object made = bootstrap.invokeWithArguments(arguments);
                    if (!(made instanceof CallSite)) {
                        throw new ClassCastException();
                    } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                        throw new WrongMethodTypeException();
                    } else {
                        return made;
                    }
                } catch (Error error) {
                    throw error;
                } catch (Throwable thrown) {
                    throw new BootstrapMethodError(thrown);
                }
            }

            static LinkageError failure(ReflectiveOperationException thrown) {
                // A LinkageError cause is reused as is. Otherwise the exception type picks the
                // error: IllegalAccessException gives IllegalAccessError, NoSuchMethodException
                // gives NoSuchMethodError, NoSuchFieldException gives NoSuchFieldError, and
                // anything else gives IncompatibleClassChangeError. The new error's cause is the
                // original's cause, or the original itself.
                if (thrown.getCause() instanceof LinkageError) {
                    return (LinkageError)thrown.getCause();
                } else {
                    LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
                    if (thrown instanceof IllegalAccessException) {
                        error = new IllegalAccessError(thrown.getMessage());
                    }

                    if (thrown instanceof NoSuchMethodException) {
                        error = new NoSuchMethodError(thrown.getMessage());
                    }

                    if (thrown instanceof NoSuchFieldException) {
                        error = new NoSuchFieldError(thrown.getMessage());
                    }

                    error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                    return error;
                }
            }

            static Object constant(MethodHandle bootstrap, Object... arguments) {
                try {
                    if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                        return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                    } else {
                        throw new BootstrapMethodError();
                    }
                } catch (Error error) {
                    throw error;
                } catch (Throwable thrown) {
                    throw new BootstrapMethodError(thrown);
                }
            }

            /**
             * T is inferred as RuntimeException at the call, and erasure leaves the cast
             * unchecked, so a checked exception escapes with no throws clause and no wrapping.
             */
            static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
                throw (T)thrown;
            }
        }
    }
}
