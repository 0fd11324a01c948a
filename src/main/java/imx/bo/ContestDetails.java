/*
 * Reads, inserts, updates and deletes rows of g_vencontest, whose key is the pair refcontest and
 * refelem. Each instance carries a property map checked against two static sets: the two key
 * columns are mandatory, and the other listed columns are accepted extras. Lookups, inserts and
 * updates build their SQL through inherited helpers from an instance's properties, while the
 * delete methods use fixed SQL. Every method works on the statement source from transaction() and
 * closes its statements in finally blocks, so a failing query still releases them.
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

public class ContestDetails
extends GeneralBusinessObject {
    /**
     * Filled once in the static block and shared by every instance; refcontest and refelem are the
     * mandatory key columns.
     */
    private static Set mands = new HashSet();
    /**
     * Extra columns an instance may carry; the key columns are held in mands, not here.
     */
    private static Set valids = new HashSet();
    private static Logger logger;
    
    static {
        mands.add("refcontest");
        mands.add("refelem");
        valids.add("montant");
        valids.add("refext");
        valids.add("raison_domestique");
        valids.add("montant_raport");
        valids.add("raison_fci");
        valids.add("instruction_fci");
        valids.add("raison_ifg");
        valids.add("instruction_ifg");
        logger = Logger.getLogger(ContestDetails.class);
    }

    /**
     * Used by findByPK to get an empty instance; the inherited helpers supply its select list and
     * then load its values.
     */
    private ContestDetails() {
        this(new HashMap());
    }

    public ContestDetails(Map props) {
        super(mands, valids);
        setProperties(props);
    }

    /**
     * Returns null when no row matches and throws TooManyRowsException when the key pair matches a
     * second row, so callers see exactly one row or nothing.
     */
    public static ContestDetails findByPK(String refcontest, String refelem) throws SQLException {
        ContestDetails result = new ContestDetails();
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        // The "1 = 1" lets each key condition start with AND; placeholders bind refcontest, then
        // refelem.
        String sql =
            new StringBuffer()
                .append("SELECT ").append(result.prepareSelects())
                .append("  FROM g_vencontest")
                .append(" WHERE 1 = 1")
                .append("   AND refcontest = ?")
                .append("   AND refelem = ?").toString();

        try {
            pstmt = transaction().prepareStatement(sql);
            pstmt.setString(1, refcontest);
            pstmt.setString(2, refelem);
            rs = pstmt.executeQuery();
            
            if (rs.next()) {
                result.loadByResultSet(rs);
                if (rs.next()) {
                    throw new TooManyRowsException(new StringBuffer().append("for g_vencontest for ").append(refcontest).append("/").append(refelem).toString());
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
    
    public static ContestDetails create(Map props) throws SQLException {
        PreparedStatement pstmt = null;
        ContestDetails result = new ContestDetails(props);
        
        // Checked before any database work, so a map lacking refcontest or refelem fails with
        // IllegalArgumentException and nothing is inserted.
        if (!result.isAllMandatorySet()) {
            throw new IllegalArgumentException("Not all manditory fields are given values in ContestDetails.create");
        }
        
        try {
            pstmt = result.prepareInsertStatement(result.prepareInsertSQL("g_vencontest"));
            // Any count other than one is treated as a failed insert.
            if (pstmt.executeUpdate() != 1) {
                throw new SQLException("Failed to insert ContestationDetail!");
            }
        } finally {
            jdbc.close(pstmt);
        }
        logger.info(new StringBuffer().append("|BO Created|-> ").append(result).toString());
        
        return result;
    }

    public static int update(Map props) throws SQLException {
        PreparedStatement pstmt = null;
        ContestDetails result = new ContestDetails(props);
        
        if (!result.isAllMandatorySet()) {
            throw new IllegalArgumentException("Not all manditory fields are given values in ContestDetails.update");
        }
        
        int res = 0;
        
        try {
            // The same instance builds the SQL and binds its values, both with the flag true, so
            // placeholders and bindings come from one property map.
            String sql = result.prepareUpdateSQL("g_vencontest", true);
            pstmt = result.prepareUpdateStatement(sql, true);
            res = pstmt.executeUpdate();
            // A count of zero or of several rows raises SQLException; on a normal return the
            // result is always 1.
            if (res != 1) {
                throw new SQLException(new StringBuffer().append("Updated ").append(res).append(" ContestDetails records.").toString());
            }
        } finally {
            jdbc.close(pstmt);
        }
        logger.info(new StringBuffer().append("|BO Updated|-> ").append(result).toString());
        
        return res;
    }
    
    public static void delete(String refcontest, String refelem) throws SQLException {
        PreparedStatement pstmt = null;
        logger.info(new StringBuffer().append("Gonna delete g_vencontest record for ").append(refcontest).append("/").append(refelem).toString());
        String sql = "DELETE FROM g_vencontest WHERE refcontest = ? AND refelem = ?";
        
        try {
            logger.debug(str.substituteSQLBindings(sql, new Object[] {refcontest, refelem}));
            pstmt = transaction().prepareStatement(sql);
            pstmt.setString(1, refcontest);
            pstmt.setString(2, refelem);
            int count = pstmt.executeUpdate();
            // Zero rows deleted is accepted, so deleting an absent pair is silent; only more than
            // one row raises SQLException, after the delete has already run.
            if (count > 1) {
                throw new SQLException(new StringBuffer().append(count).append(" records in g_vencontest deleted for ").append(refcontest).append("/").append(refelem).toString());
            }
        } finally {
            jdbc.close(pstmt);
        }
        logger.info(new StringBuffer().append("deleted g_vencontest record ").append(refcontest).append("/").append(refelem).toString());
    }
    
    public static void deleteAll(String refcontest) throws SQLException {
        PreparedStatement pstmt = null;
        
        int count = 0;
        try {
            pstmt = transaction().prepareStatement("DELETE FROM g_vencontest WHERE refcontest = ?");
            pstmt.setString(1, refcontest);
            // Any count, including zero, is accepted and only logged.
            count = pstmt.executeUpdate();
        } finally {
            jdbc.close(pstmt);
        }

        logger.info(new StringBuffer().append("deleted contestation detail records: ").append(count).append(" , where refcontest = ").append(refcontest).toString());
    }

    /**
     * Prints the class name followed by the property map, which is what the create and update log
     * lines show.
     */
    @Override
    public String toString() {
        return new StringBuffer().append("ContestDetails ").append(properties()).toString();
    }
}
