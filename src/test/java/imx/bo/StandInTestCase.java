package imx.bo;

import imx.ctx.RuntimeContext;
import imx.standin.OracleStandIn;
import imx.standin.Sql;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;

/**
 * Opens a fresh stand-in database for each test and installs it, with the runner TESTER, as the
 * library's RuntimeContext.
 */
public abstract class StandInTestCase {

    protected static final String RUNNER = "TESTER";

    protected Connection conn;

    @Before
    public void openStandIn() throws SQLException {
        conn = OracleStandIn.open();
        RuntimeContext.setContext(new RuntimeContext(conn, RUNNER));
    }

    @After
    public void closeStandIn() throws SQLException {
        RuntimeContext.setContext(null);
        conn.close();
    }

    /** A map of the given keys and values, in turn. */
    protected static Map map(String... keysAndValues) {
        Map map = new HashMap();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** Runs an INSERT, UPDATE or DELETE with the given values; returns its count. */
    protected int exec(String sql, Object... values) throws SQLException {
        return Sql.update(conn, sql, values);
    }

    /** The first column of the first row as a String, null when there is no row. */
    protected String one(String sql, Object... values) throws SQLException {
        return Sql.one(conn, sql, values);
    }

    /** The value of SELECT COUNT(*) FROM what. */
    protected int count(String what, Object... values) throws SQLException {
        return Integer.parseInt(one("SELECT COUNT(*) FROM " + what, values));
    }

    /** Gives the library a connection that keeps each statement it prepares, for assertClosed. */
    protected List<Statement> keepStatements() {
        final List<Statement> made = new ArrayList<Statement>();
        RuntimeContext.setContext(new RuntimeContext((Connection) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {Connection.class}, (proxy, method, args) -> {
                    try {
                        Object result = method.invoke(conn, args);
                        if (result instanceof Statement) made.add((Statement) result);
                        return result;
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                }), RUNNER));
        return made;
    }

    /** Fails unless the library prepared statements and closed each of them. */
    protected static void assertClosed(List<Statement> made) throws SQLException {
        assertFalse(made.isEmpty());
        for (Statement statement : made) {
            assertTrue(statement.isClosed());
        }
    }
}
