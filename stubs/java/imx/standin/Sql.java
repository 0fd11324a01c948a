package imx.standin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Part of the Oracle stand-in: the few statements its PL/SQL package stand-ins, and the tests, run
 * on the tables.
 */
public class Sql {

    private Sql() {
    }

    /** The first column of every row. */
    public static List<String> list(Connection conn, String sql, Object... values) throws SQLException {
        PreparedStatement pstmt = prepare(conn, sql, values);
        try {
            List<String> result = new ArrayList<String>();
            ResultSet rs = pstmt.executeQuery();
            while (rs.next()) {
                result.add(rs.getString(1));
            }
            return result;
        } finally {
            pstmt.close();
        }
    }

    /** The first column of the first row, null when there is none. */
    public static String one(Connection conn, String sql, Object... values) throws SQLException {
        List<String> rows = list(conn, sql, values);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The first column of the only row; null for none, an ORA-01422 error for several. */
    public static String single(Connection conn, String sql, Object... values) throws SQLException {
        return single(list(conn, sql, values));
    }

    /** The only row; null for none, an ORA-01422 error for several. */
    public static String single(List<String> rows) throws SQLException {
        if (rows.size() > 1) {
            throw new SQLException("ORA-01422: exact fetch returns more than requested number of rows",
                    "21000", 1422);
        }
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Runs an INSERT, UPDATE or DELETE; returns its count. */
    public static int update(Connection conn, String sql, Object... values) throws SQLException {
        PreparedStatement pstmt = prepare(conn, sql, values);
        try {
            return pstmt.executeUpdate();
        } finally {
            pstmt.close();
        }
    }

    /** Records a call of a procedure whose work lies outside the stand-in, in standin_calls. */
    public static void record(Connection conn, String name, String... args) throws SQLException {
        update(conn, "INSERT INTO standin_calls (name, args, dtcall_dt) VALUES (?, ?, SYSDATE)",
                name, String.join(",", args));
    }

    private static PreparedStatement prepare(Connection conn, String sql, Object... values)
            throws SQLException {
        PreparedStatement pstmt = conn.prepareStatement(sql);
        for (int i = 0; i < values.length; i++) {
            pstmt.setObject(i + 1, values[i]);
        }
        return pstmt;
    }
}
