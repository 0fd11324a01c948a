/*
 * Records and updates rows of t_attente keyed by a dossier reference, always with typentite 'd'.
 * The create overloads fill in defaults and pass through to the four-argument create. That method
 * inserts one row stamped with SYSDATE in all three date columns. setMode later rewrites the
 * refresultat of that dossier's row. Both methods run on the statement source returned by the
 * inherited transaction() and close their statement in a finally block.
 */
package imx.bo;

import imx.util.jdbc;
import imx.util.str;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashSet;

import org.apache.log4j.Logger;

public class Attente extends GeneralBusinessObject {
    /**
     * Placeholders bind in the order catperso, refentite, typencour, refresultat, so the person is
     * bound before the dossier even though create takes the dossier first.
     */
    private static final String insertAttanteSQL =
        new StringBuffer().append("INSERT               ")
            .append("  INTO t_attente (   ")
            .append("        catperso     ")
            .append("      , dtmisatt_dt  ")
            .append("      , dtdeclench_dt")
            .append("      , dtlimite_dt  ")
            .append("      , refentite    ")
            .append("      , typentite    ")
            .append("      , typencour    ")
            .append("      , refresultat  ")
            .append(") VALUES (           ")
            .append("       ?             ")
            .append("      , SYSDATE      ")
            .append("      , SYSDATE      ")
            .append("      , SYSDATE      ")
            .append("      , ?            ")
            .append("      , 'd'          ")
            .append("      , ?            ")
            .append("      , ? )          ")
        .toString();
    /**
     * Matches on the dossier and the fixed type 'd', so it reaches every such row of the dossier;
     * setMode then insists the count is exactly one.
     */
    private static final String updateModeSQL =
        new StringBuffer().append("UPDATE t_attente      ")
            .append("   SET refresultat = ?")
            .append(" WHERE refentite = ?  ")
            .append("   AND typentite = 'd'")
        .toString();
    private static Logger logger = Logger.getLogger(Attente.class);

    /**
     * Only static methods are offered, so no instance is needed outside the class; empty mandatory
     * and valid sets go to the parent.
     */
    private Attente() {
        super(new HashSet(), new HashSet());
    }

    /**
     * Both the mode and the attente code default to "SE".
     */
    public static int create(String refdoss, String refperso) throws SQLException {
        return create(refdoss, refperso, "SE", "SE");
    }

    public static int create(String refdoss, String refperso, String mode) throws SQLException {
        return create(refdoss, refperso, mode, "SE");
    }

    public static int create(String refdoss, String refperso, String mode, String attente) throws SQLException {
        PreparedStatement pstmt = null;
        int result = 0;

        // A null attente falls back to "SE" through str.nvl; a null mode is bound as given.
        String theAttente = str.nvl(attente, "SE");

        try {
            logger.debug(str.substituteSQLBindings(insertAttanteSQL, new Object[] {refperso, refdoss, theAttente, mode}));
            pstmt = transaction().prepareStatement(insertAttanteSQL);
            pstmt.setString(1, refperso);
            pstmt.setString(2, refdoss);
            pstmt.setString(3, theAttente);
            pstmt.setString(4, mode);
            // Any row count other than one raises SQLException, so a normal return always yields
            // 1.
            if ((result = pstmt.executeUpdate()) != 1) {
                throw new SQLException("Failed to create the attente.");
            }
        } finally {
            jdbc.close(pstmt);
        }

        logger.info(new StringBuffer("Attente '").append(theAttente).append("' created for dossier -> ").append(refdoss).toString());
        return result;
    }

    public static int setMode(String refdoss, String mode) throws SQLException {
        PreparedStatement pstmt = null;

        int result = 0;

        try {
            logger.debug(str.substituteSQLBindings(updateModeSQL, new Object[] {mode, refdoss}));
            pstmt = transaction().prepareStatement(updateModeSQL);
            pstmt.setString(1, mode);
            pstmt.setString(2, refdoss);
            // Zero matching rows or more than one raise SQLException after the statement has run;
            // on a normal return the count is therefore 1.
            if ((result = pstmt.executeUpdate()) != 1) {
                throw new SQLException("failed to update the attente mode.");
            }
        } finally {
            jdbc.close(pstmt);
        }

        logger.info(new StringBuffer("Attente mode updated for dossier ").append(refdoss).toString());
        return result;
    }
}
