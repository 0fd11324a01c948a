package imx.bo;

import imx.ctx.RuntimeContext;
import imx.standin.OracleStandIn;
import imx.standin.Sql;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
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
}
