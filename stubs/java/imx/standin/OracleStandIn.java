package imx.standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Stand-in for the back-office Oracle database: a fresh in-memory H2 database in Oracle mode, with
 * the library's schema and the stand-in's own script (its PL/SQL packages as Java functions). The
 * returned connection rewrites the SQL handed to prepareStatement and prepareCall for the four
 * Oracle forms that H2 lacks, and nothing else.
 */
public class OracleStandIn {

    private OracleStandIn() {
    }

    /**
     * Opens a new, empty stand-in database.
     *
     * @return the connection, in auto-commit mode.
     */
    public static Connection open() throws SQLException {
        final Connection target = DriverManager.getConnection("jdbc:h2:mem:;MODE=Oracle");
        Statement stmt = target.createStatement();
        try {
            stmt.execute("RUNSCRIPT FROM 'classpath:/imx/bo/schema.sql'");
            stmt.execute("RUNSCRIPT FROM 'classpath:/imx/standin/standin.sql'");
        } finally {
            stmt.close();
        }
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(),
                new Class[] {Connection.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        String name = method.getName();
                        if (("prepareStatement".equals(name) || "prepareCall".equals(name))
                                && args[0] instanceof String) {
                            args[0] = rewrite((String) args[0]);
                        }
                        try {
                            return method.invoke(target, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                    }
                });
    }

    /**
     * Rewrites the Oracle forms that H2 lacks: the rowid pseudo-column, the PL/SQL call form
     * <code>{ call ? := f(..) }</code>, named notation <code>p_name => ?</code> and
     * <code>sys.diutil.int_to_bool(?)</code>.
     */
    static String rewrite(String sql) {
        return sql.replaceAll("(?i)\\browid\\b", "_ROWID_")
                .replaceAll("\\{\\s*call\\s+\\?\\s*:=", "{ ? = call")
                .replaceAll("\\b\\w+\\s*=>\\s*\\?", "?")
                .replaceAll("(?i)sys\\.diutil\\.int_to_bool\\(\\s*\\?\\s*\\)", "?");
    }
}
