package imx.standin;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * Stand-in for the PL/SQL package ftr_util.
 */
public class FtrUtil {

    private FtrUtil() {
    }

    /**
     * The individu with that siret or tva who is DB of a COMPTE dossier where refindividuCL is CL;
     * TOOMANYR when several, null when none.
     */
    public static String refindivDBbyCL(Connection conn, String legalId, String refindividuCL)
            throws SQLException {
        List<String> found = Sql.list(conn, "SELECT DISTINCT g.refindividu"
                + " FROM g_individu g, t_intervenants db, t_intervenants cl, g_dossier c"
                + " WHERE (g.siret = ? OR g.tva = ?) AND db.refindividu = g.refindividu AND db.reftype = 'DB'"
                + " AND c.refdoss = db.refdoss AND c.categdoss LIKE 'COMPTE%'"
                + " AND cl.refdoss = c.refdoss AND cl.reftype = 'CL' AND cl.refindividu = ?",
                legalId, legalId, refindividuCL);
        return found.size() > 1 ? "TOOMANYR" : found.isEmpty() ? null : found.get(0);
    }
}
