package imx.standin;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Stand-in for the PL/SQL package ftr_ctx (litigation, CTX).
 */
public class FtrCtx {

    private FtrCtx() {
    }

    /** 1 when an element of the compte has flag_ctx 'O', else 0. */
    public static int isCompteInCTX(Connection conn, String refdoss) throws SQLException {
        return Sql.one(conn, "SELECT 1 FROM g_elemfi WHERE refdoss = ? AND flag_ctx = 'O'", refdoss) == null ? 0 : 1;
    }
}
