/*
 * Manages g_contestation rows and triggers the database procedures that process a contestation.
 * Instances wrap a property map checked against a mandatory set (refcontest, refdoss, type) and a
 * wider valid set. createNew and update fill audit columns before handing the map to the inherited
 * SQL builders. The lookup, settle and procedure methods use fixed SQL with explicit bindings, and
 * the lookups return a refcontest or null and refuse ambiguous matches. Every database call goes
 * through transaction(), and statements are closed in finally blocks.
 */
package imx.bo;

import imx.util.jdbc;
import imx.util.prm;
import imx.util.str;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class Contestation
extends GeneralBusinessObject {
    /**
     * Refcontest, refdoss and type; createNew can supply refcontest itself, so callers must give
     * at least refdoss and type.
     */
    private static Set mands = new HashSet();
    /**
     * Holds the mandatory columns as well as the audit and resolution columns.
     */
    private static Set valids = new HashSet();
    /**
     * Used only by createNew and update; the other queries name the table inline.
     */
    private static final String TABLE_NAME = "g_contestation";
    private static Logger logger;

    static {
        mands.add("refcontest");
        mands.add("refdoss");
        mands.add("type");
        valids.add("refcontest");
        valids.add("refdoss");
        valids.add("type");
        valids.add("dtreception_dt");
        valids.add("createur");
        valids.add("srcdermaj");
        valids.add("dt_maj_dt");
        valids.add("raison_resol");
        valids.add("raison_resol2");
        valids.add("instruction_texte");
        valids.add("raison_texte");
        logger = Logger.getLogger(Contestation.class);
    }

    /**
     * Public, unlike the detail classes, so callers can build an empty instance directly.
     */
    public Contestation() {
        this(new HashMap());
    }

    public Contestation(Map props) {
        super(mands, valids);
        setProperties(props);
    }

    /**
     * Fills each empty property with a default before validating: refcontest from
     * getSequeceNextval("refcontest"), createur and srcdermaj from runner(), and both date columns
     * with the marker "%I%SYSDATE". For example, a map holding only refdoss and type passes
     * validation because refcontest is generated. A map without type throws
     * IllegalArgumentException before any insert.
     */
    public static Contestation createNew(Map props) throws SQLException {
        Contestation result = new Contestation(props);

        if (prm.isEmpty(result.getProperty("refcontest"))) {
            result.setProperty("refcontest", getSequeceNextval("refcontest"));
        }
        if (prm.isEmpty(result.getProperty("createur"))) {
            result.setProperty("createur", runner());
        }
        if (prm.isEmpty(result.getProperty("dtreception_dt"))) {
            result.setProperty("dtreception_dt", "%I%SYSDATE");
        }
        if (prm.isEmpty(result.getProperty("srcdermaj"))) {
            result.setProperty("srcdermaj", runner());
        }
        if (prm.isEmpty(result.getProperty("dt_maj_dt"))) {
            result.setProperty("dt_maj_dt", "%I%SYSDATE");
        }

        // Checked after the defaults are filled, so only refdoss and type can still be missing
        // here.
        if (!result.isAllMandatorySet()) {
            throw new IllegalArgumentException("Not all manditory fields are given values in Contestation.createNew");
        }

        PreparedStatement pstmt = null;

        try {
            String sql = result.prepareInsertSQL(TABLE_NAME);
            logger.debug(new StringBuffer().append("sql = ").append(sql).toString());
            pstmt = result.prepareInsertStatement(sql);
            // Anything but exactly one inserted row raises SQLException.
            if (pstmt.executeUpdate() != 1) {
                throw new SQLException("More than 1 row inserted!!!");
            }
        } finally {
            jdbc.close(pstmt);
        }

        logger.info(new StringBuffer().append("|BO Created|-> ").append(result).toString());
        return result;
    }

    /**
     * Stamps srcdermaj and dt_maj_dt when they are absent, so every update records who changed the
     * row and when, unless the caller supplies them.
     */
    public static void update(Map props) throws SQLException {
        Contestation contestation = new Contestation(props);

        if (prm.isEmpty(contestation.getProperty("srcdermaj"))) {
            contestation.setProperty("srcdermaj", runner());
        }
        if (prm.isEmpty(contestation.getProperty("dt_maj_dt"))) {
            contestation.setProperty("dt_maj_dt", "%I%SYSDATE");
        }

        // Missing mandatory values raise SQLException here, not the IllegalArgumentException used
        // by createNew.
        if (!contestation.isAllMandatorySet()) {
            throw new SQLException(new StringBuffer().append("Missing at least one of the mandatory properties -> ").append(mands).toString());
        }

        String sql = contestation.prepareUpdateSQL(TABLE_NAME, true);
        PreparedStatement pstmt = null;

        try {
            pstmt = contestation.prepareUpdateStatement(sql, true);
            // The row count is not checked, so an update that matches no row returns normally.
            pstmt.executeUpdate();
        } finally {
            jdbc.close(pstmt);
        }
    }

    /**
     * Returns the refcontest of the single contestation matching dossier, refext and type. It
     * returns null when none matches and throws TooManyRowsException when two rows match.
     */
    public static String findInCompteByRefextAndType(String refdossCompte, String refext, String type) throws SQLException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        String result = null;
        String sql =
            new StringBuffer()
                .append("SELECT refcontest")
                .append("  FROM g_contestation")
                .append(" WHERE 1 = 1")
                .append("   AND refdoss = ?")
                .append("   AND refext = ?")
                .append("   AND type = ?").toString();

        try {
            pstmt = transaction().prepareStatement(sql);
            pstmt.setString(1, refdossCompte);
            pstmt.setString(2, refext);
            pstmt.setString(3, type);
            rs = pstmt.executeQuery();
            if (rs.next()) {
                result = rs.getString(1);
                if (rs.next()) {
                    throw new TooManyRowsException(
                        new StringBuffer("More than one contestation found in ")
                        .append("refdoss=").append(refdossCompte)
                        .append(" refext=").append(refext)
                        .append(" type=").append(type).toString());
                }
            }
        } finally {
            jdbc.close(rs);
            jdbc.close(pstmt);
        }

        logger.info(new StringBuffer().append("for refext=").append(refext).append(" and type=").append(type).append(" in ").append(refdossCompte).append(" found -> ").append(result).toString());
        return result;
    }

    /**
     * Same contract as findInCompteByRefextAndType but keyed by src_info instead of the dossier:
     * one match gives its refcontest, none gives null, and two throw.
     */
    public static String resolveByRefextAndTypeAndSrcinfo(String refext, String type, String srcInfo) throws SQLException {
        String result = null;
        String sql =
            new StringBuffer()
                .append("SELECT refcontest")
                .append("  FROM g_contestation")
                .append(" WHERE refext = ?")
                .append(" AND type = ?")
                .append(" AND src_info = ?").toString();
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            pstmt = transaction().prepareStatement(sql);
            pstmt.setString(1, refext);
            pstmt.setString(2, type);
            pstmt.setString(3, srcInfo);
            rs = pstmt.executeQuery();
            if (rs.next()) {
                result = rs.getString(1);
                if (rs.next()) {
                    throw new TooManyRowsException(new StringBuffer("More than one contestation returned for ").append("refext=").append(refext).append(" type=").append(type).append(" src_info=").append(srcInfo).toString());
                }
            }
        } finally {
            jdbc.close(rs);
            jdbc.close(pstmt);
        }

        logger.info(new StringBuffer().append("for refext=").append(refext).append(" and type=").append(type).append(" and src_info=").append(srcInfo).append(" found -> ").append(result).toString());
        return result;
    }

    /**
     * True only when exactly one row has this refcontest. A duplicate is logged as an error and
     * reported as false, and no row also gives false.
     */
    public static boolean exists(String refcontest) throws SQLException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        boolean result = false;
        String sql = "SELECT 1 FROM g_contestation WHERE refcontest = ?";

        try {
            pstmt = transaction().prepareStatement(sql);
            pstmt.setString(1, refcontest);
            rs = pstmt.executeQuery();
            if (rs.next()) {
                result = true;
                if (rs.next()) {
                    logger.error(new StringBuffer().append("More than one contestation found for ").append(refcontest).toString());
                    result = false;
                }
            }
        } finally {
            jdbc.close(rs);
            jdbc.close(pstmt);
        }

        if (result) {
            logger.info(new StringBuffer().append("Contestation with refcontest ").append(refcontest).append(" was found.").toString());
        } else {
            logger.info(new StringBuffer().append("Contestation with refcontest ").append(refcontest).append(" was NOT found.").toString());
        }

        return result;
    }

    /**
     * Writes the resolution date and texts; the date must be a year-month-day string, because
     * TO_DATE parses it with 'yyyy-mm-dd'.
     */
    public static void markSettled(String refContest, String date, String reason, String actionTxt, String reasonTxt) throws SQLException {
        PreparedStatement pstmt = null;
        int updatedRecords = 0;
        String sql =
            new StringBuffer()
                .append("UPDATE g_contestation ")
                .append("   SET dtresolution_dt = TO_DATE(?, 'yyyy-mm-dd')")
                .append("     , raison_resol2 = ?")
                .append("     , instruction_texte = ?")
                .append("     , raison_texte = ?")
                .append(" WHERE refcontest = ?").toString();

        try {
            logger.info(new StringBuffer().append("Going to mark as settled contestation -> ").append(refContest).toString());
            logger.debug(str.substituteSQLBindings(sql, new Object[] {date, reason, actionTxt, reasonTxt, refContest}));
            pstmt = transaction().prepareStatement(sql);
            // Binding order follows the SET clause: date, raison_resol2, instruction_texte,
            // raison_texte, then the key.
            pstmt.setString(1, date);
            pstmt.setString(2, reason);
            pstmt.setString(3, actionTxt);
            pstmt.setString(4, reasonTxt);
            pstmt.setString(5, refContest);
            // The count is only logged; zero rows updated is not treated as an error.
            updatedRecords = pstmt.executeUpdate();
        } finally {
            jdbc.close(pstmt);
        }

        logger.info(new StringBuffer().append("Updated contestation records -> ").append(updatedRecords).append(" where refcontest = ").append(refContest).toString());
    }

    /**
     * Only the non-distributed path is supported: with useDistTransaction true it throws
     * UnsupportedOperationException before any database work.
     */
    public static void recalculateFinancing(String refdossCompte, boolean useDistTransaction) throws SQLException {
        CallableStatement cstmt = null;

        if (!useDistTransaction) {
            String sql = "{ call ftr_prog.dispute(?) }";
            try {
                logger.info(new StringBuffer().append("Going to call financing recalculation on dossier -> ").append(refdossCompte).toString());
                logger.debug(str.substituteSQLBindings(sql, new Object[] {refdossCompte}));
                cstmt = transaction().prepareCall(sql);
                cstmt.setString(1, refdossCompte);
                cstmt.execute();
            } finally {
                jdbc.close(cstmt);
            }
            logger.info(new StringBuffer().append("Completed financing recalculation on dossier -> ").append(refdossCompte).toString());
        } else {
            throw new UnsupportedOperationException("This method invocation is not supported by the service_bus");
        }
    }

    /**
     * The flag picks the procedure package, ftr_prog when false and service_bus when true; both
     * receive dossier, dispute and action mode in that order.
     */
    public static void processContestation(String dossierReference, String disputeReference, String actionMode, boolean useDistTransaction) throws SQLException {
        CallableStatement cstmt = null;
        String sql;

        if (!useDistTransaction) {
            sql = "{ call ftr_prog.fullDisputeProcessing(?, ?, ?) }";
        } else {
            sql = "{ call service_bus.fullDisputeProcessing(?, ?, ?) }";
        }

        try {
            logger.info(new StringBuffer().append("Going to call core contestation processing routines for -> ").append(disputeReference).toString());
            logger.debug(str.substituteSQLBindings(sql, new Object[] {dossierReference, disputeReference, actionMode}));
            cstmt = transaction().prepareCall(sql);
            cstmt.setString(1, dossierReference);
            cstmt.setString(2, disputeReference);
            cstmt.setString(3, actionMode);
            // Errors raised by the procedure propagate as SQLException once the finally block has
            // closed the statement.
            cstmt.execute();
        } finally {
            jdbc.close(cstmt);
        }

        logger.info(new StringBuffer().append("Completed core contestation processing routines for -> ").append(dossierReference).toString());
    }

    /**
     * Class name directly followed by the property map, with no separating space.
     */
    @Override
    public String toString() {
        return new StringBuffer().append("Contestation").append(properties()).toString();
    }
}
