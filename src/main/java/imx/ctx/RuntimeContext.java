package imx.ctx;

import java.sql.Connection;

/**
 * The context the business objects run in: the database connection and the runner name. The library's
 * caller installs one for its thread with <code> setContext </code>.
 */
public class RuntimeContext {

    /**
     * The context installed for each thread.
     */
    private static final ThreadLocal<RuntimeContext> context = new ThreadLocal<RuntimeContext>();
    /**
     * Database connection the business objects work on.
     */
    private final Connection databaseConnection;
    /**
     * Name of the runner, written as creator of the rows.
     */
    private final String runnerName;

    /**
     * Constructs a context for given connection and runner.
     *
     * @param databaseConnection database connection to work on.
     * @param runnerName name of the runner.
     */
    public RuntimeContext(Connection databaseConnection, String runnerName) {
        this.databaseConnection = databaseConnection;
        this.runnerName = runnerName;
    }

    /**
     * Installs the context for the current thread.
     *
     * @param ctx the context to install.
     */
    public static void setContext(RuntimeContext ctx) {
        context.set(ctx);
    }

    /**
     * Returns the context of the current thread.
     *
     * @return the context installed for the current thread, <code> null </code> if none.
     */
    public static RuntimeContext getContext() {
        return context.get();
    }

    /**
     * Returns the database connection.
     *
     * @return the database connection.
     */
    public Connection getDatabaseConnection() {
        return databaseConnection;
    }

    /**
     * Returns the runner name.
     *
     * @return the runner name.
     */
    public String getRunnerName() {
        return runnerName;
    }
}
