package imx.bo;

import imx.util.jdbc;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Business object over the v_domaine lookup table. Rows are addressed by type plus abrev. findOne
 * expects that pair to be unique, while findFirst and findAll accept several rows for it.
 */
public class DV extends GeneralBusinessObject
{
    private static Logger logger = Logger.getLogger(DV.class);

    /**
     * Only type and abrev are required before createNew inserts. The valid set lists every
     * property name DV accepts, including the optional columns.
     */
    private static Set mands = new HashSet();
    private static Set valids = new HashSet();
    static
    {
        mands.add("type");
        mands.add("abrev");

        valids.add("type");
        valids.add("abrev");
        valids.add("valeur");
        valids.add("abrev_an");
        valids.add("valeur_an");
        valids.add("abrev1");
        valids.add("abrev2");
        valids.add("abrev3");
        valids.add("ecran");
        valids.add("champ");
        valids.add("nbjour");
        valids.add("autorise");
        valids.add("chemin");
        valids.add("montant");
        valids.add("jrlimite");
        valids.add("commentaire");
        valids.add("lienc");
        valids.add("no");
    }

    /**
     * These constants are values of the type column, passed as the domaine or type argument of the
     * lookups below. Domiciliation.parseIBAN passes PAYS to encodeAbrev3.
     */
    public static final String PAYS = "pays";
    public static final String PMTCOND = "PMTCOND";
    public static final String MOYENPAIMT = "MOYENPAIMT";
    public static final String RECIPIENT_CYCLE = "RECIPIENT_CYCLE";
    public static final String AGENDA_NONSE = "DV_AGENDA_NON_SE";
    public static final String IFG_COUNTRY = "IFG_COUNTRY";

    public static final String DV_CONTRTYP = "CONTRTYP";
    public static final String DV_FCI_CONTRACT = "FCI_CONTRACT_TYPE";
    public static final String DV_IFG_CONTRACT = "IFG_CONTRACT_TYPE";
    public static final String DV_REQREJREASON = "REQREJREASON";
    public static final String DV_COFACTOR_PAYS = "COFACTOR_PAYS";
    public static final String DV_IFG_IDQUAL = "IFG_IDQUAL";
    public static final String FCI_LIM_DECISION = "FCI_LIM_DECISION";
    public static final String FCI_LIM_REJREASON = "FCI_LIM_REJREASON";
    public static final String FCI_PMT_CONDITIONS = "FCI_PMT_CONDITIONS";
    public static final String FCI_DISP_CODE = "FCI_DISP_CODE";
    public static final String FCI_DISP_INSTRUCTION = "FCI_DISP_INSTRUCTION";
    public static final String IFG_LIM_DECISION = "IFG_LIM_DECISION";
    public static final String IFG_LIM_REJREASON = "IFG_LIM_REJREASON";
    public static final String IFG_DISP_CODE = "IFG_DISP_CODE";
    public static final String IFG_DISP_INSTRUCTION = "IFG_DISP_INSTRUCTION";
    public static final String IFG_TEXT_CODE = "IFG_TEXT_CODE";

    public DV()
    {
        // Starts from an empty property map, so every property is unset until a finder loads a row
        // into it.
        this(new HashMap());
    }

    /**
     * Creates a DV object populated with the given params
     */
    public DV(Map props)
    {
        super(mands, valids);
        setProperties(props);
    }

    /**
     * Creates a new DV object with the parameters passed in
     */
    public static DV createNew(Map props) throws SQLException
    {
        logger.info("Going to create new DV for " + props);
        DV result = new DV(props);

        // The mandatory check runs before any database work, so an IllegalArgumentException here
        // means nothing was inserted.
        if (!result.isAllMandatorySet())
            throw new IllegalArgumentException(
                    "Not all manditory fields are given values in FCIMessage.createNew");

        PreparedStatement pstmt = null;
        try
        {
            String sql = result.prepareInsertSQL("v_domaine");
            logger.debug("sql = " + sql);
            pstmt = result.prepareInsertStatement(sql);
            // Any update count other than exactly one is treated as a failure, including zero.
            if (pstmt.executeUpdate() != 1)
                throw new SQLException("More than 1 row inserted!!!");
        }
        catch (SQLException e)
        {
            // The failure is logged and the same SQLException is rethrown, so callers see the
            // original error.
            logger.error("--oo FAILED to create " + result);
            throw e;
        }
        finally
        {
            // The statement is closed on success and on failure alike.
            jdbc.close(pstmt);
        }

        logger.info("|BO Created|-> " + result);
        return result;
    }

    /**
     * Looks up a row in v_domaine given type and abrev. If no row found, an empty instance of the DV object is returned.
     * If more than 1 row found, a TooManyRowsException is thrown.
     */
    public static DV findOne(String type, String abrev) throws SQLException
    {
        return findOne(type, abrev, null);
    }

    /**
     * Finds the row for the given <CODE>type</CODE> and <CODE>abrev</CODE> and only fills in the given fields.
     */
    public static DV findOne(String type, String abrev, Set columns) throws SQLException
    {
        // When no row matches, this empty DV is returned rather than null.
        DV result = new DV();

        ResultSet rs = null;
        PreparedStatement pstmt = null;
        try
        {
            String selects;
            // A null column set selects every valid property. A given set limits both the query
            // and the properties that get filled.
            if (null != columns)
                selects = result.prepareSelects(columns);
            else
                selects = result.prepareSelects();

            pstmt = transaction().prepareStatement(
                    "SELECT " + selects + " FROM v_domaine WHERE type = ? AND abrev = ?");
            pstmt.setString(1, type);
            pstmt.setString(2, abrev);

            rs = pstmt.executeQuery();
            if (rs.next())
            {
                // The first row is loaded before the uniqueness check, but a second row still
                // makes the call throw instead of returning.
                result.loadByResultSet(rs);
                if (rs.next())
                    throw new TooManyRowsException("More than DV row returned");
            }
        }
        finally
        {
            jdbc.close(rs);
            jdbc.close(pstmt);
        }
        return result;
    }


    /**
     * Finds the first row matching the given <CODE>type</CODE> and <CODE>abrev</CODE> and only sets field from given
     * <CODE>columns</CODE>
     */
    public static DV findFirst(String type, String abrev) throws SQLException
    {
        return findFirst(type, abrev, null, null);
    }

    public static DV findFirst(String type, String abrev, String order) throws SQLException
    {
        return findFirst(type, abrev, order, null);
    }

    public static DV findFirst(String type, String abrev, String order, Set columns) throws SQLException
    {
        // As in findOne, no match yields an empty DV, never null.
        DV result = new DV();
        ResultSet rs = null;
        PreparedStatement pstmt = null;
        try
        {
            String selects;
            if (null != columns)
                selects = result.prepareSelects(columns);
            else
                selects = result.prepareSelects();

            StringBuilder sql =
                    new StringBuilder("SELECT ").
                    append(selects).
                    append(" FROM v_domaine WHERE type = ? AND abrev = ?");
            // An order text of length 0 or 1 adds no ORDER BY clause. Without one, which matching
            // row comes first is up to the database.
            if (null != order && order.length() > 1)
                sql.append(" ORDER BY ").append(order);
            
            pstmt = transaction().prepareStatement(sql.toString());
            pstmt.setString(1, type);
            pstmt.setString(2, abrev);

            rs = pstmt.executeQuery();
            // Only the first row is read. Any further matching rows are ignored without error.
            if (rs.next())
                result.loadByResultSet(rs);
        }
        finally
        {
            jdbc.close(rs);
            jdbc.close(pstmt);
        }
        return result;

    }

    /**
     * Finds all rows matching given <CODE>type</CODE>
     */
    public static List<DV> findAllForType(String type, Set columns) throws SQLException
    {
        List result = new ArrayList();
        ResultSet rs = null;
        PreparedStatement pstmt = null;
        // This instance only builds the select list. Each result row gets its own fresh DV.
        DV internal = new DV();
        try
        {
            String selects;
            if (null != columns)
                selects = internal.prepareSelects(columns);
            else
                selects = internal.prepareSelects();

            pstmt = transaction().prepareStatement(
                    "SELECT " + selects + " FROM v_domaine WHERE type = ?");
            pstmt.setString(1, type);

            rs = pstmt.executeQuery();
            // No matching rows gives an empty list, never null.
            while (rs.next())
            {
                DV elem = new DV();
                elem.loadByResultSet(rs);
                result.add(elem);
            }
        }
        finally
        {
            jdbc.close(rs);
            jdbc.close(pstmt);
        }
        return result;
    }

    /**
     * Finds all rows matching <CODE>type</CODE> and <CODE>abrev</CODE>.
     */
    public static List findAll(String type, String abrev) throws SQLException
    {
        return findAll(type, abrev, null);
    }

    /**
     * Finds all rows matching <CODE>type</CODE> and <CODE>abrev</CODE>.
     */
    public static List findAll(String type, String abrev, Set columns) throws SQLException
    {
        List result = new ArrayList();
        ResultSet rs = null;
        PreparedStatement pstmt = null;
        // As in findAllForType, this DV only supplies the column list for the query.
        DV internal = new DV();
        try
        {
            String selects;
            if (null != columns)
                selects = internal.prepareSelects(columns);
            else
                selects = internal.prepareSelects();

            pstmt = transaction().prepareStatement(
                    "SELECT " + selects + " FROM v_domaine WHERE type = ? AND abrev = ?");
            pstmt.setString(1, type);
            pstmt.setString(2, abrev);

            rs = pstmt.executeQuery();
            while (rs.next())
            {
                DV elem = new DV();
                elem.loadByResultSet(rs);
                result.add(elem);
            }
        }
        finally
        {
            jdbc.close(rs);
            jdbc.close(pstmt);
        }
        return result;
    }

    /**
     * Abbreviation for {@link #getField} with the <CODE>valeur</CODE> field.
     */
    public static String getValue(String domaine, String abrev) throws SQLException
    {
        return getField(domaine, abrev, "valeur");
    }

    /**
     * Resolves the value of the requested <CODE>field</CODE> for the given domain and abbreviation.
     */
    public static String getField(String domaine, String abrev, String field) throws SQLException
    {
        Set columns = new HashSet(1);
        columns.add(field);
        // findFirst always returns an object, so a missing row does not cause a
        // NullPointerException here. Only the one requested column is fetched.
        return findFirst(domaine, abrev, null, columns).getProperty(field);
    }

    /**
     * Finds the domain abbreviation for the given value. If more than one match is found, only the first is returned.
     * If no abbreviation is found for the given domain and value, SQLException is thrown.
     */
    public static String findAbrevForValue(String domaine, String valeur) throws SQLException
    {
        String result = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try
        {
            // Both sides are upper-cased, so the match on valeur ignores case. GROUP BY collapses
            // duplicate abrevs. With no ORDER BY, the group read first is not fixed when several
            // abrevs match.
            pstmt = transaction().prepareStatement(
                    "SELECT abrev FROM v_domaine WHERE type = ? AND UPPER(valeur) = UPPER(?)" +
                    " GROUP BY abrev");
            pstmt.setString(1, domaine);
            pstmt.setString(2, valeur);

            rs = pstmt.executeQuery();
            if (rs.next())
                result = rs.getString(1);
            else
                throw new SQLException("No abbreviation found for this value");
        }
        finally
        {
            jdbc.close(rs);
            jdbc.close(pstmt);
        }
        return result;
    }
    
    /**
     * Matches the given value as an <code>abrev</code> in the given domain.
     * 
     * If no match is found, then null is returned.
     */
     public static String matchAbrev(String domaine, String abrev)
     throws SQLException
     {
         String result = null;

         try
         {
             // Looks the value up in the abrev column itself, so a hit returns the same abrev that
             // was passed in.
             result = findAbrevForField(domaine, "abrev", abrev);
         }
         // Converts the no-match exception into null; database errors still reach the caller.
         catch (NoDataFoundException x)
         { }

         return result;
     }

    /**
     * Finds the domain abbreviation for the given field name and value. If more than one match is found, only the
     * first is returned. If no abbreviation is found for the given domain and field/value, NoDataFoundException is thrown.
     */
    public static String findAbrevForField(String domaine, String field, String valeur) throws SQLException
    {
        String result = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try
        {
            // The field name goes into the SQL text, so it has to be a column name of v_domaine.
            // Only the domain and the value are bound.
            pstmt = transaction().prepareStatement(
                    "SELECT abrev FROM v_domaine WHERE type = ? AND " + field + " = ?");
            pstmt.setString(1, domaine);
            pstmt.setString(2, valeur);

            rs = pstmt.executeQuery();
            if (rs.next())
                result = rs.getString(1);
            else
                throw new NoDataFoundException("No abbreviation found for this field/value");
        }
        finally
        {
            jdbc.close(rs);
            jdbc.close(pstmt);
        }
        return result;
    }


    /**
     * Finds the abrev whose abrev1 matches the given value. If no such value is found, NULL is returned.
     */
    public static String encodeAbrev1(String domaine, String abrev) throws SQLException
    {
        String result = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try
        {
            // The encodeAbrevN methods search by the abbreviation column N and return abrev. They
            // return null, not an exception, when nothing matches. With several matches, the first
            // row the database returns wins.
            pstmt = transaction().prepareStatement(
                    "SELECT abrev FROM v_domaine WHERE type = ? AND abrev1 = ?");
            pstmt.setString(1, domaine);
            pstmt.setString(2, abrev);

            rs = pstmt.executeQuery();
            if (rs.next())
                result = rs.getString(1);
        }
        finally
        {
            jdbc.close(rs);
            jdbc.close(pstmt);
        }
        return result;
    }

    /**
     * Finds the abrev whose abrev2 matches the given value. If no such value is found, NULL is returned.
     */
    public static String encodeAbrev2(String domaine, String abrev) throws SQLException
    {
        String result = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try
        {
            pstmt = transaction().prepareStatement(
                    "SELECT abrev FROM v_domaine WHERE type = ? AND abrev2 = ?");
            pstmt.setString(1, domaine);
            pstmt.setString(2, abrev);

            rs = pstmt.executeQuery();
            if (rs.next())
                result = rs.getString(1);
        }
        finally
        {
            jdbc.close(rs);
            jdbc.close(pstmt);
        }
        return result;
    }

    /**
     * Finds the abrev whose abrev3 matches the given value. If no such value is found, NULL is returned.
     */
    public static String encodeAbrev3(String domaine, String abrev) throws SQLException
    {
        String result = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try
        {
            pstmt = transaction().prepareStatement(
                    "SELECT abrev FROM v_domaine WHERE type = ? AND abrev3 = ?");
            pstmt.setString(1, domaine);
            pstmt.setString(2, abrev);

            rs = pstmt.executeQuery();
            if (rs.next())
                result = rs.getString(1);
        }
        finally
        {
            jdbc.close(rs);
            jdbc.close(pstmt);
        }
        return result;
    }

    /**
     * Finds the abrev whose abrev4 matches the given value. If no such value is found, NULL is returned.
     */
    public static String encodeAbrev4(String domaine, String abrev) throws SQLException
    {
        String result = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try
        {
            pstmt = transaction().prepareStatement(
                    "SELECT abrev FROM v_domaine WHERE type = ? AND abrev4 = ?");
            pstmt.setString(1, domaine);
            pstmt.setString(2, abrev);

            rs = pstmt.executeQuery();
            if (rs.next())
                result = rs.getString(1);
        }
        finally
        {
            jdbc.close(rs);
            jdbc.close(pstmt);
        }
        return result;
    }

    /**
     * Decodes the given abrev to abrev4. If no such value is found, NULL is returned.
     */
    public static String decodeToAbrev4(String domaine, String abrev) throws SQLException
    {
        String result = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try
        {
            // The decodeToAbrevN methods do the reverse of encodeAbrevN, from abrev to column N.
            // The result is null both when no row exists and when the row's column is NULL.
            pstmt = transaction().prepareStatement(
                    "SELECT abrev4 FROM v_domaine WHERE type = ? AND abrev = ?");
            pstmt.setString(1, domaine);
            pstmt.setString(2, abrev);

            rs = pstmt.executeQuery();
            if (rs.next())
                result = rs.getString(1);
        }
        finally
        {
            jdbc.close(rs);
            jdbc.close(pstmt);
        }
        return result;
    }

    /**
     * Decodes the given abrev to abrev3. If no such value is found, NULL is returned.
     */
    public static String decodeToAbrev3(String domaine, String abrev) throws SQLException
    {
        String result = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try
        {
            pstmt = transaction().prepareStatement(
                    "SELECT abrev3 FROM v_domaine WHERE type = ? AND abrev = ?");
            pstmt.setString(1, domaine);
            pstmt.setString(2, abrev);

            rs = pstmt.executeQuery();
            if (rs.next())
                result = rs.getString(1);
        }
        finally
        {
            jdbc.close(rs);
            jdbc.close(pstmt);
        }
        return result;
    }

    /**
     * Decodes the given abrev to abrev2. If no such value is found, NULL is returned.
     */
    public static String decodeToAbrev2(String domaine, String abrev) throws SQLException
    {
        String result = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try
        {
            pstmt = transaction().prepareStatement(
                    "SELECT abrev2 FROM v_domaine WHERE type = ? AND abrev = ?");
            pstmt.setString(1, domaine);
            pstmt.setString(2, abrev);

            rs = pstmt.executeQuery();
            if (rs.next())
                result = rs.getString(1);
        }
        finally
        {
            jdbc.close(rs);
            jdbc.close(pstmt);
        }
        return result;
    }

    /**
     * Decodes the given abrev to abrev1. If no such value is found, NULL is returned.
     */
    public static String decodeToAbrev1(String domaine, String abrev) throws SQLException
    {
        String result = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try
        {
            pstmt = transaction().prepareStatement(
                    "SELECT abrev1 FROM v_domaine WHERE type = ? AND abrev = ?");
            pstmt.setString(1, domaine);
            pstmt.setString(2, abrev);

            rs = pstmt.executeQuery();
            if (rs.next())
                result = rs.getString(1);
        }
        finally
        {
            jdbc.close(rs);
            jdbc.close(pstmt);
        }
        return result;
    }

    /**
     * Returns a string representation of this object.
     * <p/>
     * The format of the string is "DV" followed by properties().
     */
    @Override
    public String toString()
    {
        // For example, a DV holding type and abrev prints as "DV" directly followed by the
        // properties() text, with no separator.
        return new StringBuilder("DV").append(properties()).toString();
    }

}
