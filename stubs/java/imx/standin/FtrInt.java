package imx.standin;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * Stand-in for the PL/SQL package ftr_int: alerts, recipients, and lookups of dossiers and
 * financial elements, computed from the stand-in's tables.
 */
public class FtrInt {

    /** COMPTE dossiers of a DECOMPTE with a given devise and DB intervenant. */
    private static final String COMPTE_OF_DB = "SELECT c.refdoss FROM g_dossier c, t_intervenants i"
            + " WHERE c.categdoss LIKE 'COMPTE%' AND i.refdoss = c.refdoss AND i.reftype = 'DB'"
            + " AND i.refindividu = ?";

    private static final String DECOMPTES_OF = "SELECT refdoss FROM g_dossier"
            + " WHERE categdoss LIKE 'DECOMPTE%' AND reflot = ?";

    private FtrInt() {
    }

    public static String alert_nonse_create(Connection conn, String alert, String entityRef,
            String entityType, String amount, String refperso, String createur, String refdoss,
            String refext, String refcofactor) throws SQLException {
        Sql.update(conn, "INSERT INTO t_attente (typencour, refentite, typentite, catperso,"
                + " dtmisatt_dt, dtdeclench_dt, dtlimite_dt) VALUES (?, ?, ?, ?, SYSDATE, SYSDATE, SYSDATE)",
                alert, entityRef, entityType, refperso);
        return entityRef;
    }

    public static int alert_nose_is_active(Connection conn, String typentite, String refentite,
            String alert) throws SQLException {
        return Integer.parseInt(Sql.one(conn, "SELECT COUNT(*) FROM t_attente"
                + " WHERE typentite = ? AND refentite = ? AND typencour = ?", typentite, refentite, alert));
    }

    public static int alert_nonse_remove(Connection conn, String alert, String refentite,
            String typentite) throws SQLException {
        return Sql.update(conn, "DELETE FROM t_attente WHERE typencour = ? AND refentite = ? AND typentite = ?",
                alert, refentite, typentite);
    }

    /**
     * The recipients of the cycle, v_domaine rows of type cycle and abrev alert, in turn by no; the
     * last one handed out is kept in standin_cycle.
     */
    public static String getCyclicRecipient(Connection conn, String alert, String cycle)
            throws SQLException {
        String last = Sql.one(conn, "SELECT last_no FROM standin_cycle WHERE cycle = ? AND alert = ?",
                cycle, alert);
        String select = "SELECT no FROM v_domaine WHERE type = ? AND abrev = ?";
        String no = Sql.one(conn, select + " AND no > ? ORDER BY no", cycle, alert, last == null ? -1 : last);
        if (no == null) {
            no = Sql.one(conn, select + " ORDER BY no", cycle, alert);
        }
        if (no == null) {
            return null;
        }
        if (Sql.update(conn, "UPDATE standin_cycle SET last_no = ? WHERE cycle = ? AND alert = ?",
                no, cycle, alert) == 0) {
            Sql.update(conn, "INSERT INTO standin_cycle (cycle, alert, last_no) VALUES (?, ?, ?)",
                    cycle, alert, no);
        }
        return Sql.one(conn, "SELECT valeur FROM v_domaine WHERE type = ? AND abrev = ? AND no = ?",
                cycle, alert, no);
    }

    public static String getProperAlertRecipient(Connection conn, String refdoss, String alert,
            String cycle) throws SQLException {
        String rangmt = rangmt(conn, refdoss);
        return rangmt != null ? rangmt : getCyclicRecipient(conn, alert, cycle);
    }

    public static String alert_nonse_decide_recipient(Connection conn, String alert, String type,
            String refdoss, String domain) throws SQLException {
        String valeur = Sql.one(conn, "SELECT valeur FROM v_domaine WHERE type = ? AND abrev = ?",
                domain, alert);
        return valeur != null ? valeur : rangmt(conn, refdoss);
    }

    /** The manager of the dossier. */
    private static String rangmt(Connection conn, String refdoss) throws SQLException {
        return Sql.one(conn, "SELECT rangmt FROM g_dossier WHERE refdoss = ?", refdoss);
    }

    public static String elemfi_get_refext(Connection conn, String refelem, String type, String flag)
            throws SQLException {
        return Sql.one(conn, "SELECT refext FROM g_elemfi WHERE refelem = ? AND type = ?", refelem, type);
    }

    public static BigDecimal invoice_get_open_amount(Connection conn, String refelem)
            throws SQLException {
        return new BigDecimal(Sql.one(conn, "SELECT ABS(montant_dos) - ? FROM g_elemfi WHERE refelem = ?",
                FtrMatch.PartieLettreDette(conn, refelem, "fi", null), refelem));
    }

    public static int archive_decompt(Connection conn, String refdoss) throws SQLException {
        if (Sql.one(conn, "SELECT refdoss FROM g_dossier WHERE refdoss = ? AND categdoss LIKE 'DECOMPTE%'",
                refdoss) == null) {
            return 0;
        }
        Sql.record(conn, "archive_decompt", refdoss);
        return 1;
    }

    public static String get_default_decompte(Connection conn, String contract) throws SQLException {
        return Sql.one(conn, DECOMPTES_OF + " ORDER BY refdoss", contract);
    }

    public static String find_ancrefdoss(Connection conn, String refdoss) throws SQLException {
        return Sql.one(conn, "SELECT ancrefdoss FROM g_dossier WHERE refdoss = ?", refdoss);
    }

    public static String find_decompt_by_currency(Connection conn, String contract, String currency)
            throws SQLException {
        return Sql.single(conn, DECOMPTES_OF + " AND devise = ?", contract, currency);
    }

    public static String find_compte_in_decompte(Connection conn, String decompte, String refDB,
            String currency) throws SQLException {
        return Sql.one(conn, COMPTE_OF_DB + " AND c.reflot = ? AND c.devise = ? ORDER BY c.refdoss",
                refDB, decompte, currency);
    }

    /**
     * The COMPTE of the decompte and devise that has every given (refindividu, reftype) pair;
     * several are an error unless suppressExcepts is 'Y'. There is no active flag to filter on.
     */
    public static String find_compte_in_decompte(Connection conn, String decompte, String currency,
            String intv1, String role1, String intv2, String role2, String intv3, String role3,
            String activeOnly, String suppressExcepts) throws SQLException {
        StringBuilder sql = new StringBuilder("SELECT c.refdoss FROM g_dossier c"
                + " WHERE c.categdoss LIKE 'COMPTE%' AND c.reflot = ? AND c.devise = ?");
        String pair = " AND (? IS NULL OR EXISTS (SELECT 1 FROM t_intervenants i"
                + " WHERE i.refdoss = c.refdoss AND i.refindividu = ? AND i.reftype = ?))";
        sql.append(pair).append(pair).append(pair);
        List<String> found = Sql.list(conn, sql.toString(), decompte, currency,
                intv1, intv1, role1, intv2, intv2, role2, intv3, intv3, role3);
        return found.size() > 1 && "Y".equals(suppressExcepts) ? null : Sql.single(found);
    }

    public static String find_compte_in_contrat(Connection conn, String contract, String refDB,
            String currency) throws SQLException {
        return Sql.one(conn, COMPTE_OF_DB + " AND c.devise = ? AND c.reflot IN (" + DECOMPTES_OF
                + ") ORDER BY c.refdoss", refDB, currency, contract);
    }

    public static String find_first_compte_in_ctra(Connection conn, String contract, String refDB)
            throws SQLException {
        return Sql.one(conn, COMPTE_OF_DB + " AND c.reflot IN (" + DECOMPTES_OF + ") ORDER BY c.refdoss",
                refDB, contract);
    }
}
