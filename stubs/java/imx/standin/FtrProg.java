package imx.standin;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Stand-in for the PL/SQL packages ftr_prog and service_bus, which behave alike: CreateCOMPTE
 * creates the COMPTE dossier; the large processing routines are only recorded in standin_calls.
 */
public class FtrProg {

    private FtrProg() {
    }

    /** A new COMPTE dossier under the decompte, with its DB and CL intervenants. */
    public static String CreateCOMPTE(Connection conn, String decompte, String refDB, String refCL,
            String currency, String runner) throws SQLException {
        String refdoss = Newref.f_get_new_reference(conn, "dossier");
        Sql.update(conn, "INSERT INTO g_dossier (refdoss, categdoss, reflot, devise, createur, dt_dt_dt)"
                + " VALUES (?, 'COMPTE', ?, ?, ?, SYSDATE)", refdoss, decompte, currency, runner);
        String intervenant = "INSERT INTO t_intervenants (refdoss, reftype, refindividu, createur,"
                + " dtcreation_dt) VALUES (?, ?, ?, ?, SYSDATE)";
        Sql.update(conn, intervenant, refdoss, "DB", refDB, runner);
        Sql.update(conn, intervenant, refdoss, "CL", refCL, runner);
        return refdoss;
    }

    public static void dispute(Connection conn, String refdoss) throws SQLException {
        Sql.record(conn, "dispute", refdoss);
    }

    public static void fullDisputeProcessing(Connection conn, String refdoss, String refcontest,
            String actionMode) throws SQLException {
        Sql.record(conn, "fullDisputeProcessing", refdoss, refcontest, actionMode);
    }

    public static void retrocederFI(Connection conn, String refelem, String refdossCompte)
            throws SQLException {
        Sql.record(conn, "retrocederFI", refelem, refdossCompte);
    }
}
