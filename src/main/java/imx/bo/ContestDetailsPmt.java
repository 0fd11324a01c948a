/*
 * Reads, inserts, updates and deletes rows of g_vencontest_pmt, keyed by refcontest and
 * refencaiss. Each instance holds a property map validated against two static sets. The two key
 * columns must be present, and four reason or instruction columns may be added. Single-row lookups
 * and writes rely on inherited helpers to turn the properties into SQL and bindings, while
 * deletions use fixed statements. Statements come from transaction() and are closed in finally
 * blocks, so failures still release them.
 */
package imx.bo;

import imx.util.jdbc;
import imx.util.str;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class ContestDetailsPmt
extends GeneralBusinessObject {
    /**
     * Shared by all instances; refcontest and refencaiss must both be set before create or update.
     */
    private static Set mands = new HashSet();
    /**
     * Optional columns an instance may carry beyond the key.
     */
    private static Set valids = new HashSet();
    private static Logger logger;
    
    static {
        mands.add("refcontest");
        mands.add("refencaiss");
        valids.add("raison_domestique");
        valids.add("raison_fci");
        valids.add("instruction_fci");
        valids.add("instruction_status_fci");
        logger = Logger.getLogger(ContestDetailsPmt.class);
    }

    /**
     * Gives findByPK an empty instance, used for the select list and then filled from the row.
     */
    private ContestDetailsPmt() {
        this(new HashMap());
    }

    public ContestDetailsPmt(Map props) {
        super(mands, valids);
        setProperties(props);
    }

    /**
     * Yields null when the pair is absent, and throws TooManyRowsException on a second row instead
     * of picking one.
     */
    public static ContestDetailsPmt findByPK(String refcontest, String refencaiss) throws SQLException {
        ContestDetailsPmt result = new ContestDetailsPmt();
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        String sql =
            new StringBuffer()
                .append("SELECT ").append(result.prepareSelects())
                .append("  FROM g_vencontest_pmt")
                .append(" WHERE 1 = 1")
                .append("   AND refcontest = ?")
                .append("   AND refencaiss = ?").toString();

        try {
            pstmt = transaction().prepareStatement(sql);
            pstmt.setString(1, refcontest);
            pstmt.setString(2, refencaiss);
            rs = pstmt.executeQuery();
            // Only the first row is loaded; the second next() call exists purely to detect
            // duplicates.
            if (rs.next()) {
                result.loadByResultSet(rs);
                if (rs.next()) {
                    throw new TooManyRowsException(new StringBuffer().append("for g_vencontest_pmt for ").append(refcontest).append("/").append(refencaiss).toString());
                }
            } else {
                result = null;
            }
        } finally {
            jdbc.close(rs);
            jdbc.close(pstmt);
        }

        return result;
    }
    
    public static ContestDetailsPmt create(Map props) throws SQLException {
        PreparedStatement pstmt = null;
        ContestDetailsPmt result = new ContestDetailsPmt(props);
        
        // Validation comes before the insert, so an incomplete map fails with
        // IllegalArgumentException without touching the table.
        if (!result.isAllMandatorySet()) {
            throw new IllegalArgumentException("Not all manditory fields are given values in ContestDetailsPmt.create");
        }
        
        try {
            pstmt = result.prepareInsertStatement(result.prepareInsertSQL("g_vencontest_pmt"));
            // Exactly one inserted row is required; any other count raises SQLException.
            if (pstmt.executeUpdate() != 1) {
                throw new SQLException("Failed to insert ContestDetailPmt!");
            }
        } finally {
            jdbc.close(pstmt);
        }
        logger.info(new StringBuffer().append("|BO Created|-> ").append(result).toString());
        
        return result;
    }

    /**
     * Unlike the ContestDetails version this returns nothing; a count other than one shows up only
     * as the exception below.
     */
    public static void update(Map props) throws SQLException {
        PreparedStatement pstmt = null;
        ContestDetailsPmt result = new ContestDetailsPmt(props);
        
        if (!result.isAllMandatorySet()) {
            throw new IllegalArgumentException("Not all manditory fields are given values in ContestDetailsPmt.update");
        }
        
        try {
            // Both the SQL and the bound statement are produced from this one instance with the
            // flag true, keeping placeholders and values aligned.
            String sql = result.prepareUpdateSQL("g_vencontest_pmt", true);
            pstmt = result.prepareUpdateStatement(sql, true);
            if (pstmt.executeUpdate() != 1) {
                throw new SQLException("Failed to update ContestDetailPmt!");
            }
        } finally {
            jdbc.close(pstmt);
        }
        logger.info(new StringBuffer().append("|BO Updated|-> ").append(result).toString());
    }

    public static void delete(String refcontest, String refencaiss) throws SQLException {
        PreparedStatement pstmt = null;
        String sql = "DELETE FROM g_vencontest_pmt WHERE refcontest = ? AND refencaiss = ?";
        logger.info(new StringBuffer().append("Gonna delete g_vencontest_pmt record for ").append(refcontest).append("/").append(refencaiss).toString());
        
        try {
            logger.debug(str.substituteSQLBindings(sql, new Object[] {refcontest, refencaiss}));
            pstmt = transaction().prepareStatement(sql);
            pstmt.setString(1, refcontest);
            pstmt.setString(2, refencaiss);
            int count = pstmt.executeUpdate();
            // An absent pair deletes zero rows and passes silently; more than one deleted row
            // raises SQLException after the delete has run.
            if (count > 1) {
                throw new SQLException(new StringBuffer().append(count).append(" records in g_vencontest_pmt deleted for ").append(refcontest).append("/").append(refencaiss).toString());
            }
        } finally {
            jdbc.close(pstmt);
        }
        logger.info("deleted g_vencontest_pmt record.");
    }

    public static void deleteAll(String refcontest) throws SQLException {
        PreparedStatement pstmt = null;
        
        int count = 0;
        try {
            pstmt = transaction().prepareStatement("DELETE FROM g_vencontest_pmt WHERE refcontest = ?");
            pstmt.setString(1, refcontest);
            // The count is kept only for the log line; zero is not an error.
            count = pstmt.executeUpdate();
        } finally {
            jdbc.close(pstmt);
        }
        
        logger.info(new StringBuffer().append("deleted contestation detail records: ").append(count).append(" , where refcontest = ").append(refcontest).toString());
    }
    
    /**
     * Class name followed by the property map, as seen in the create and update log entries.
     */
    @Override
    public String toString() {
        return new StringBuffer().append("ContestDetailsPmt ").append(properties()).toString();
    }
}
