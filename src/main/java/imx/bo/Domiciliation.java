package imx.bo;

import imx.util.jdbc;
import imx.util.prm;
import imx.util.str;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * This class represents individu banks accounts.
 */
public class Domiciliation extends GeneralBusinessObject
{
    /** Sets containing the properties that are mandatory and valid. */
    private static Set mands = new HashSet();
    /**
     * refindividu is the only property createNew requires. The valid set bounds which names the
     * object accepts.
     */
    private static Set valids = new HashSet();

    /**
     * Both queries select the same six columns, so loaded objects carry only those properties and
     * none of the other valid fields.
     */
    private static final String listByRefindivSQL =
        "SELECT refindividu, refindivbq, numiban, etat, createur, dtcreat_dt " +
          " FROM g_domiciliation WHERE refindividu = ?";

    /**
     * Parameter order is numiban first, then refindividu. findByIBAN binds them in that order.
     */
    private static final String findByIbanSql =
        "SELECT refindividu, refindivbq, numiban, etat, createur, dtcreat_dt " +
          " FROM g_domiciliation WHERE numiban = ? " +
          "  AND refindividu = ?";

    static
    {
        mands.add("refindividu");

        valids.add("refindivbq");
        valids.add("nocompte");
        valids.add("numiban");
        valids.add("codguichet");
        valids.add("devise");
        valids.add("pays");
        valids.add("etat");
        valids.add("compte");
        valids.add("type");
        valids.add("createur");
        valids.add("dtcreat_dt");
        valids.add("dtemis_dt");
        valids.add("dtfinvalid_dt");
        valids.add("dtmaj_dt");
        valids.add("emetteur");
        valids.add("nomtitulaire");
        valids.add("num_rib");
        valids.add("prelevement");
        valids.add("refdoss");
        valids.add("refext");
        valids.add("societe");
    }

    /** The logger for this business object. */
    private static Logger logger = Logger.getLogger(Domiciliation.class);

    /**
     * Create a new instance of the business object.
     */
    public Domiciliation()
    {
        this(new HashMap());
    }

    /**
     * Constructs a new Domiciliation instance and populates the data struct with the passed in Map.
     * @param props the key-value pairs for the data struct.
     */
    public Domiciliation(Map props)
    {
        super(mands, valids);

        setProperties(props);
    }

    /**
     * Static factory method for creating and persisting new instances of the business object
     * in the DB.
     *
     * @param props holding the data to be persisted
     * @return an instance of Domiciliation whose properties have been persisted to the DB
     * @throws java.sql.SQLException in the event of error.
     */
    public static Domiciliation createNew(Map props) throws SQLException
    {
        Domiciliation result = new Domiciliation(props);

        // Each default is chosen by looking at the caller's map, not the built object, and is
        // applied only when that entry is empty.
        if (prm.isEmpty(props.get("createur")))
            result.setProperty("createur", runner());

        if (prm.isEmpty(props.get("dtcreat_dt")))
            // set the default creation date to SYSDATE
            result.setProperty("dtcreat_dt", "%I%SYSDATE");

        if (prm.isEmpty(props.get("dtmaj_dt")))
            // set the default modification date to SYSDATE
            result.setProperty("dtmaj_dt", "%I%SYSDATE");

        if (prm.isEmpty(props.get("etat")))
            // default account domiciliation status is A (active)
            result.setProperty("etat", "A");

        // This check comes after the defaults. refindividu is never defaulted, so it must come
        // from the caller.
        if (!result.isAllMandatorySet())
            throw new IllegalArgumentException(
                "Not all manditory fields are given values in Domiciliation.createNew");

        // check to see if a num_compte has been set, if not, do it!
        if (prm.isEmpty(props.get("num_compte")))
            result.setProperty("num_compte",
                    getNextNumCompte((String)props.get("refindividu")));

        logger.info("Going to insert new Domiciliation = " + result.toString());
        String sql = result.prepareInsertSQL("g_domiciliation");
        PreparedStatement pstmt = null;
        try
        {
            pstmt = result.prepareInsertStatement(sql);
            // Exactly one inserted row is expected, otherwise an SQLException is thrown. There is
            // no catch here, so it reaches the caller after the statement is closed.
            if (pstmt.executeUpdate() != 1)
                throw new SQLException("More than 1 row inserted !");
        }
        finally
        {
            jdbc.close(pstmt);
        }

        logger.info("|BO Created|-> " + result);

        return result;
    }

    /**
     * Returns the next free num_compte (max + 1) for the given individu.
     */
    private static String getNextNumCompte(String refindividu)
        throws SQLException
    {
        String numCompte = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try
        {
            // NVL turns "no accounts yet" into 0, so an individu's first account gets 1. With
            // existing numbers 1, 2 and 5, the next is 6.
            String sql = new StringBuffer().
                    append("SELECT NVL(MAX(num_compte), 0) + 1").
                    append("  FROM g_domiciliation").
                    append(" WHERE refindividu = ?").toString();

            logger.info("Searching for max+1 nom_compte for individu -> "
                            + refindividu);

            pstmt = transaction().prepareStatement(sql);
            pstmt.setString(1, refindividu);

            rs = pstmt.executeQuery();
            // The number is read as text. It stays null only if the query returns no row.
            if (rs.next())
                numCompte = rs.getString(1);
        }
        finally
        {
            jdbc.close(rs);
            jdbc.close(pstmt);
        }
        logger.info("the next nom_compte for individu -> " + refindividu
                        + " is -> " + numCompte);

        return numCompte;
    }

    /**
     * Finds an instance of the Domiciliation using the passed in <code>iban</code> and
     * <code>refindividu</code>.
     *
     * @param iban the IBAN key for the domiciliation
     * @param refindividu the individu owning the domiciliation
     * @return an instance of Domiciliation representing the DB row keyed on the IBAN,
     *         <code>iban</code>, passed in, or <code>null</code> if none was found.
     * @throws IllegalArgumentException if there is no IBAN passed in.
     * @throws java.sql.SQLException in the event of error.
     */
    public static Domiciliation findByIBAN(String iban, String refindividu)
        throws SQLException
    {
        Domiciliation result = null;

        // A null or empty IBAN is rejected before any query runs. refindividu is not checked.
        if (prm.isEmpty(iban))
            throw new IllegalArgumentException(
                "The passed IBAN is null or empty");

        logger.info("Searching for Domiciliation with IBAN = " + iban);

        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try
        {
            pstmt = transaction().prepareStatement(findByIbanSql);
            pstmt.setString(1, iban);
            pstmt.setString(2, refindividu);

            rs = pstmt.executeQuery();

            // No match returns null. This differs from DV.findOne, which returns an empty object.
            if (rs.next())
            {
                result = new Domiciliation();
                result.loadByResultSet(rs);

                // A second row for the same IBAN and individu is an error, even though the first
                // row was already loaded.
                if (rs.next())
                    throw new TooManyRowsException(
                        "for IBAN: " + iban);
            }
        }
        finally
        {
            jdbc.close(rs);
            jdbc.close(pstmt);
        }

        logger.info("domiciliation resolved to = " + result);

        return result;
    }

    /**
     * Lists all the domiciliations for a given individu, <code>refindividu</code>
     *
     * @param refindividu
     * @return a <code>List</code> of Domiciliations which resolved for the passed in individu,
     *         <code>refindividu</code>
     * @throws java.sql.SQLException in the event of error
     */
    public static List listByIndividu(String refindividu) throws SQLException
    {
        List res = new ArrayList();

        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try
        {
            pstmt = transaction().prepareStatement(listByRefindivSQL);
            pstmt.setString(1, refindividu);

            rs = pstmt.executeQuery();
            while (rs.next())
            {
                Domiciliation dom = new Domiciliation();
                dom.loadByResultSet(rs);
                res.add(dom);
            }
        }
        finally
        {
            jdbc.close(rs);
            jdbc.close(pstmt);
        }

        logger.info("For " + refindividu + " found -> " + res);

        return res;
    }
    

    /**
     * Checks to determine if <code>inStr</code> represents a valid IBAN
     *
     * @throws java.sql.SQLException
     */
    public static boolean isIBAN(String inStr) throws SQLException
    {
        CallableStatement stmt = null;
        String sql = "{ call ? := iban.isIBAN(?) }";
        boolean result;

        try
        {
            stmt = transaction().prepareCall(sql);
            stmt.registerOutParameter(1, Types.VARCHAR);
            stmt.setString(2, inStr);

            stmt.execute();

            // Only the exact string "TRUE" counts as valid. A null or any other text gives false.
            result = "TRUE".equals(stmt.getString(1));
        }
        finally
        {
            jdbc.close(stmt);
        }

        // This line is reached only when the call succeeded, because a failure propagates out of
        // the try and skips it.
        if (result)
            logger.info(inStr + " is a valid IBAN.");
        else
            logger.info(inStr + " is not a valid IBAN.");

        return result;
    }


    /**
     * Converts the given inputs into an IBAN and returns the results as a <CODE>String</CODE>.
     * By default the IBAN returned will not contain any SWIFT punctuation.
     */
    public static String toIBAN(String account, String country)
        throws SQLException
    {
        // The two-argument form always strips punctuation.
        return toIBAN(account, country, true);
    }

    /**
     * Converts the given inputs into an IBAN and returns the results as a <CODE>String</CODE>.
     */
    public static String toIBAN(String BBAN, String country,
                                boolean stripPunctuation)
        throws SQLException
{
        CallableStatement stmt = null;
        String sql = "{ ? = call iban.toIBAN(?, ?, ? ) }";
        String result;

        try
        {
            // The bindings are substituted only into the logged text. The statement actually run
            // still uses placeholders.
            logger.debug("sql = " + str.substituteSQLBindings(
                    sql, new Object[]{
                        "res := ",
                        BBAN, country,
                        (stripPunctuation ? "TRUE" : "FALSE")}));

            stmt = transaction().prepareCall(sql);
            stmt.registerOutParameter(1, Types.VARCHAR);
            stmt.setString(2, BBAN);
            stmt.setString(3, country);
            // The flag is sent as the text "TRUE" or "FALSE", not as a SQL boolean.
            stmt.setString(4, (stripPunctuation ? "TRUE" : "FALSE"));

            stmt.execute();

            result = stmt.getString(1);
        }
        finally
        {
            jdbc.close(stmt);
        }

        logger.info(BBAN + "/" + country + " -> IBAN: " + result);

        return result;
    }

    /**
     * Parses <code>inStr</code> to determine if it represents a valid IBAN.
     * If an invalid IBAN is entered, an empty Map will be returned.
     * If a valid IBAN is entered, then a Map will be returned containing key-value pairs
     * of the bank account's:
     * <ul>
     *   <li>country, in abrev3 form</li>
     *   <li>bank code</li>
     *   <li>branch code</li>
     *   <li>account number</li>
     *   <li>IBAN (without punctuation)</li>
     * </ul>
     *
     * @throws java.sql.SQLException in the event of error
     */
    public static Map parseIBAN(String inStr) throws SQLException
    {
        CallableStatement stmt = null;
        Map result = new HashMap();
        boolean funcResult = false;
        String sql = "{ call ? := iban.parseIBAN(?, ?, ?, ?, ?) }";
        try
        {
            stmt = transaction().prepareCall(sql);
            // Parameter 1 is the validity flag and 2 is the input IBAN. Parameters 3 to 6 come
            // back as country, bank code, branch code and account number.
            stmt.registerOutParameter(1, Types.VARCHAR);
            stmt.registerOutParameter(3, Types.VARCHAR);
            stmt.registerOutParameter(4, Types.VARCHAR);
            stmt.registerOutParameter(5, Types.VARCHAR);
            stmt.registerOutParameter(6, Types.VARCHAR);
            stmt.setString(2, inStr);

            stmt.execute();

            funcResult = "TRUE".equals(stmt.getString(1));

            // An invalid IBAN leaves the map empty, with no keys at all.
            if (funcResult)
            {
                // <!q: should this be an abrev3 or abrev2 ???>
                result.put("pays", DV.encodeAbrev3(DV.PAYS, stmt.getString(3)));
                result.put("codbanque", stmt.getString(4));
                result.put("codguichet", stmt.getString(5));
                result.put("nocompte", stmt.getString(6));
                // numiban is derived from the input string here, not returned by the database
                // call.
                result.put("numiban", stripPunctuation(inStr));
            }
        }
        finally
        {
            jdbc.close(stmt);
        }

        // Logging happens after the statement is closed and uses only values already copied into
        // the map.
        if (funcResult)
        {
            logger.info(inStr + " is a valid IBAN.");
            logger.info("\tcountry = " + result.get("pays"));
            logger.info("\tbank = " + result.get("codbanque"));
            logger.info("\tbranch = " + result.get("codguichet"));
            logger.info("\taccount = " + result.get("nocompte"));
        }
        else
        {
            logger.info(inStr + " is not a valid IBAN.");
        }

        return result;
    }

    /**
     * Strips whitespace, dots and hyphens from the String <code>inStr</code>.
     *
     * @param inStr the String to strip punctuation from.
     * @return the String passed in, with punctuation removed
     */
    public static String stripPunctuation(String inStr)
    {
        // For example, "FR76 3000-6000.01" becomes "FR763000600001". Other characters, such as
        // slashes, are kept. A null input throws NullPointerException.
        return inStr.replaceAll("[\\s\\.\\-]", "");
    }

    /**
     * Returns a formated String representation of this BO object.
     * The format of the String will be:
     * <pre>
     * Domiciliation properties()
     * </pre>
     */
    @Override
    public String toString()
    {
        return "Domiciliation " + properties();
    }
}
