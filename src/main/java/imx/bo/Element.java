/*
 * Builds and inserts rows of the t_elements table, each tagged with a two-letter type code ("in",
 * "pr", "se", "ms") that maps to the int TYPE_ constants. Every insert allocates a refelem from
 * IdFactory, except newMessage, where the caller passes it in, and createNew, when props already
 * hold one. Inserts go through the transaction() connection or through prepareInsertStatement,
 * which is fed SQL from the prepareInsertSQL override. Two inserts read libelle and the due date
 * from a matching v_domaine row. anullate retypes an existing row to "an". Each statement must
 * touch exactly one row, or a SQLException is thrown.
 */
package imx.bo;

import imx.bo.stat.IdFactory;
import imx.util.jdbc;
import imx.util.prm;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Business object for rows of the t_elements table.
 */
public class Element extends GeneralBusinessObject {
    /**
     * Names required on every element; createNew's isAllMandatorySet check runs against the
     * element built with these, so libelle and refdoss must come from the caller's map there.
     */
    private static Set mands = new HashSet();
    /**
     * Property names handed to the superclass together with mands, as the allowed columns of
     * t_elements.
     */
    private static Set valids = new HashSet();
    static {
        mands.add("refelem");
        mands.add("typeelem");
        mands.add("libelle");
        mands.add("refdoss");
        valids.add("refdoss");
        valids.add("typeelem");
        valids.add("libelle");
        valids.add("refelem");
        valids.add("createur");
        valids.add("refperso");
        valids.add("dtsaisie_dt");
        valids.add("dtassoc_dt");
        valids.add("dtlimite_dt");
        valids.add("actif");
        valids.add("nom");
    }

    /**
     * Private, so instances come only from the static factories; a null or empty map is replaced
     * by a fresh HashMap before setProperties.
     */
    private Element(Map props) {
        super(mands, valids);
        if (prm.isEmpty(props))
            props = new HashMap();
        setProperties(props);
    }

    /**
     * Only IN, PR, SE and MS have string codes in decodeTypeElem and encodeTypeElem; PE, FI and EN
     * make both methods throw IllegalArgumentException.
     */
    public static final int TYPE_IN = 1;
    public static final int TYPE_PR = 2;
    public static final int TYPE_PE = 3;
    public static final int TYPE_SE = 4;
    public static final int TYPE_FI = 5;
    public static final int TYPE_EN = 6;
    public static final int TYPE_MS = 7;

    /**
     * INSERT ... SELECT from v_domaine: one row is inserted for each domain row of type
     * 'typencour' whose valeur equals the last parameter, with dtlimite_dt set to SYSDATE plus
     * that row's jrlimite.
     */
    private static final String notificationCreateSQL = new StringBuffer()
            .append("INSERT                   ")
            .append("  INTO t_elements (      ")
            .append("       refelem           ")
            .append("\t    , refdoss           ")
            .append("\t    , libelle           ")
            .append("\t    , createur          ")
            .append("\t    , refperso          ")
            .append("\t    , typeelem          ")
            .append("\t    , dtsaisie_dt       ")
            .append("\t    , dtassoc_dt        ")
            .append("\t    , dtlimite_dt       ")
            .append("\t    , actif )           ")
            .append("     SELECT              ")
            .append("\t      ?                 ")
            .append("\t    , ?                 ")
            .append("\t    , ?                 ")
            .append("\t    , ?                 ")
            .append("\t    , ?                 ")
            .append("\t    , 'se'              ")
            .append("       , SYSDATE         ")
            .append("\t    , SYSDATE           ")
            .append("\t    , SYSDATE + jrlimite")
            .append("\t    , 'o'               ")
            .append("  FROM v_domaine         ")
            .append(" WHERE type ='typencour' ")
            .append("   AND valeur = ?        ").toString();

    /**
     * Returns the executeUpdate count, which can only be 1, because any other count throws.
     */
    public static int newNotification(String theAlert, String refperson,
            String refdoss) throws SQLException {
        String refelem;
        try {
            // Any allocation failure, checked or not, surfaces to the caller as a SQLException
            // carrying only the message.
            refelem = IdFactory.getResultatId();
        } catch (Exception e) {
            throw new SQLException("Failed to allocate new ID: "
                    + e.getMessage());
        }
        int result = 0;
        PreparedStatement pstmt = null;
        try {
            pstmt = transaction().prepareStatement(notificationCreateSQL);
            pstmt.setString(1, refelem);
            pstmt.setString(2, refdoss);
            pstmt.setString(3, theAlert);
            // createur is whatever runner() returns at call time.
            pstmt.setString(4, runner());
            pstmt.setString(5, refperson);
            // theAlert is bound twice: once as libelle and once as the v_domaine valeur filter.
            pstmt.setString(6, theAlert);
            // Zero rows means no 'typencour' domain entry matched theAlert; more than one means
            // several matched. Both throw, but rows already inserted are left to the surrounding
            // transaction.
            if ((result = pstmt.executeUpdate()) != 1)
                throw new SQLException(new StringBuffer(
                        "failed to insert the T_Element {").append(
                        "refelem='").append(refelem).append("'").append(
                        ", libelle='").append(theAlert).append("'").append(
                        ", refdoss='").append(refdoss).append("'").append(
                        ", refperson='").append(refperson).append("'").append(
                        "}").toString());
        } finally {
            // Runs on success and on failure, so the statement is closed before any exception
            // leaves the method.
            jdbc.close(pstmt);
        }
        // Reached only after a one-row insert, so the log never reports a failed notification.
        logger.info(new StringBuffer("T_Element {").append("refelem='").append(
                refelem).append("'").append(", libelle='").append(theAlert)
                .append("'").append(", refdoss='").append(refdoss).append("'")
                .append(", refperson='").append(refperson).append("'").append(
                        "} created.").toString());
        return result;
    }

    /**
     * The caller supplies refelem; no id is allocated here. Parameters bind in the order refelem,
     * refdoss, libelle, nom, createur.
     */
    public static int newMessage(String refelem, String msgSubject,
            String to, String refdoss) throws SQLException {
        int result = 0;
        PreparedStatement pstmt = null;
        try {
            // messageCreateSQL is declared lower in the class, but as a static final it is set
            // during class initialisation, before any call can run.
            pstmt = transaction().prepareStatement(messageCreateSQL);
            pstmt.setString(1, refelem);
            pstmt.setString(2, refdoss);
            pstmt.setString(3, msgSubject);
            pstmt.setString(4, to);
            pstmt.setString(5, runner());
            if ((result = pstmt.executeUpdate()) != 1)
                throw new SQLException(new StringBuffer(
                        "failed to insert the T_Element {").append(
                        "refelem='").append(refelem).append("'").append(
                        ", libelle='").append(msgSubject).append("'").append(
                        ", refdoss='").append(refdoss).append("'").append(
                        ", nom='").append(to).append("'").append("}").toString());
        } finally {
            jdbc.close(pstmt);
        }
        logger.info(new StringBuffer("T_Element {").append("refelem='").append(
                refelem).append("'").append(", libelle='").append(msgSubject)
                .append("'").append(", refdoss='").append(refdoss).append("'")
                .append(", nom='").append(to).append("'").append("} created.")
                .toString());
        return result;
    }

    /**
     * Plain VALUES insert with typeelem fixed to 'ms' and dtassoc_dt set to SYSDATE; dtsaisie_dt,
     * dtlimite_dt and actif are not written.
     */
    public static final String messageCreateSQL = new StringBuffer().append(
            "INSERT             ").append("  INTO t_elements (").append(
            "        refelem    ").append("      , refdoss    ").append(
            "      , typeelem   ").append("      , libelle    ").append(
            "      , nom        ").append("\t     , createur   ").append(
            "      , dtassoc_dt ").append(") VALUES (         ").append(
            "        ?          ").append("      , ?          ").append(
            "      , 'ms'       ").append("      , ?          ").append(
            "      , ?          ").append("      , ?          ").append(
            "      , SYSDATE)   ").toString();

    /**
     * Shared by all factories; creation is logged at info, and the generated SQL at trace.
     */
    private static Logger logger = Logger.getLogger(Element.class);

    /**
     * Create a new Element.
     * TYPE_IN, TYPE_PR, TYPE_SE
     */
    public static Element createListed(int type, String libelle,
            Map other) throws SQLException {
        String refelem;
        String domainName=null;
        // TYPE_PR allocates a piece id but leaves domainName null, so the first WHERE parameter is
        // bound to null; IN and SE select from the LIBELINFO and typencour domains.
        switch (type) {
        case TYPE_IN:
            domainName = "LIBELINFO";
            refelem = IdFactory.getInformationId();
            break;
        case TYPE_PR:
            refelem = IdFactory.getPieceId();
            break;
        case TYPE_SE:
            domainName = "typencour";
            refelem = IdFactory.getResultatId();
            break;
        default:
            throw new IllegalArgumentException();
        }
        // The element holds only refelem, typeelem, createur and whatever the caller's map
        // supplied; libelle comes from the domain row's valeur, not from a property.
        Element result = new Element(other);
        result.setProperty("refelem", refelem);
        result.setProperty("typeelem", decodeTypeElem(type));
        result.setProperty("createur", runner());
        
        StringBuilder sql = new StringBuilder();
        StringBuilder mid = new StringBuilder();

        // Query:
        //   INSERT 
        //     INTO t_elements
        //        (libelle, dtsaisie_dt, dtassoc_dt, dtlimite_dt, actif
        //        [,column ...])
        //   SELECT valeur, SYSDATE, SYSDATE, SYSDATE + jrlimite, 'o'
        //        [,?]
        //     FROM v_domaine
        //    WHERE type = ?
        //      AND valeur = ?
        //

        sql.append("INSERT INTO t_elements ( libelle, dtsaisie_dt, dtassoc_dt, dtlimite_dt, actif");
        mid.append(" SELECT valeur, SYSDATE, SYSDATE, SYSDATE + jrlimite, 'o'");

        // Counts one placeholder per property, so after the loop i is one past them. With three
        // properties, i ends at 4, and binds 4 and 5 fill the type and valeur filters.
        int i = 1;
        for (Iterator iterator = result.properties().entrySet().iterator(); iterator.hasNext();) {
            Map.Entry prop = (Map.Entry)iterator.next();
            sql.append(", ").append(prop.getKey());

            mid.append(", ?");

            i++;
        }

        // The two filter placeholders always come after every property placeholder, which is why
        // they take the last two indexes.
        sql.append(')').append(mid).append("  FROM v_domaine").append(
                " WHERE type = ?").append("   AND valeur = ?");

        PreparedStatement pstmt = result.prepareInsertStatement(sql
                .toString());
        try {
            pstmt.setString(i, domainName);
            i++;
            pstmt.setString(i, libelle);
            // A libelle that is missing from the chosen domain inserts zero rows and throws here.
            if (pstmt.executeUpdate() != 1)
                throw new SQLException("Failed to insert element " + result);
        } finally {
            jdbc.close(pstmt);
        }
        return result;
    }

    /**
     * Create a new Element.
     * TYPE_PR, TYPE_SE, TYPE_IN, TYPE_MS
     */
    public static Element create(int type, String libelle, Map other) throws SQLException {
        // TYPE_MS takes its id from the same getInformationId source as TYPE_IN.
        String refelem;
        try {
            switch (type) {
            case Element.TYPE_IN:
                refelem = IdFactory.getInformationId();
                break;
            case Element.TYPE_PR:
                refelem = IdFactory.getPieceId();
                break;
            case Element.TYPE_SE:
                refelem = IdFactory.getResultatId();
                break;
            case Element.TYPE_MS:
            	refelem = IdFactory.getInformationId();
            	break;
            default:
                throw new IllegalArgumentException();
            }
        } catch (Exception e) {
            // For an unsupported type such as TYPE_PE, the default branch's
            // IllegalArgumentException lands here, and decodeTypeElem then throws another one, so
            // the caller sees IllegalArgumentException rather than SQLException.
            throw new SQLException(
                    "Failed to allocate newref for ELEMENT("
                            + decodeTypeElem(type)
                            + ") via id server: "
                            + e.getMessage());
        }

        Element element = new Element(other);
        element.setProperty("refelem", refelem);
        element.setProperty("typeelem", decodeTypeElem(type));
        // libelle is set after the caller's map, so it overrides any libelle in other; the same
        // goes for refelem, typeelem and createur.
        element.setProperty("libelle", libelle);
        element.setProperty("createur", runner());

        PreparedStatement pstmt = null;
        try {
            // The argument is null because the overridden prepareInsertSQL always writes to
            // t_elements.
            String sql = element.prepareInsertSQL(null);
            pstmt = element.prepareInsertStatement(sql);
            // Any count other than one takes this branch, including zero.
            if(pstmt.executeUpdate() != 1) throw new SQLException("More than 1 row inserted!!!");
        } catch (SQLException e) {
            // Logs the whole property map before rethrowing, so failed inserts stay traceable.
            logger.error("--oo FAILED to create " + element);
            throw e;
        } finally {
            jdbc.close(pstmt);
        }
        logger.info("|BO Created|-> " + element);
        return element;
    }

    /**
     * Create a new Element.
     * 
     * @param props the fields to be inserted
     */
    public static Element createNew(Map props)
    throws SQLException {
        // Unlike create, caller values win: createur, dtassoc_dt and refelem are filled only when
        // props leave them empty.
        Element result = new Element(props);
        if(prm.isEmpty(result.getProperty("createur")))
            result.setProperty("createur", runner());

        if(prm.isEmpty(result.getProperty("typeelem")))
            throw new IllegalArgumentException("Null passed as element type");

        // Converts the string code and rejects unknown codes before any id is allocated.
        int type = encodeTypeElem(result.getProperty("typeelem"));

        // "%I%" marks a value written into the SQL as is
        if (prm.isEmpty(result.getProperty("dtassoc_dt")))
        	result.setProperty("dtassoc_dt", "%I%SYSDATE");

        // An existing refelem is kept as is, so a caller can insert under a known id.
        if(prm.isEmpty(result.getProperty("refelem"))) {
            String refelem;
            try {
                switch (type) {
                case Element.TYPE_IN:
                    refelem = IdFactory.getInformationId();
                    break;
                case Element.TYPE_PR:
                    refelem = IdFactory.getPieceId();
                    break;
                case Element.TYPE_SE:
                    refelem = IdFactory.getResultatId();
                    break;
                case Element.TYPE_MS:
                	refelem = IdFactory.getInformationId();
                	break;
                default:
                    throw new IllegalArgumentException();
                }
                result.setProperty("refelem", refelem);
            } catch (Exception e) {
                // Only the message survives the wrapping; the original exception type is dropped.
                throw new SQLException(e.getMessage());
            }
        }
        // check mandatory fields
        if(!result.isAllMandatorySet())
            throw new IllegalArgumentException(
                    "Not all manditory fields are given values in Element.createNew");

        PreparedStatement pstmt = null;
        try {
            // The explicit "t_elements" argument has the same effect as create's null, since the
            // override builds the table name itself.
            pstmt = result.prepareInsertStatement(
                    result.prepareInsertSQL("t_elements"));
            if(pstmt.executeUpdate() != 1)
                throw new SQLException("More than 1 row inserted!!!");
        } finally {
            jdbc.close(pstmt);
        }
        logger.info("|BO Created|-> " + result);
        return result;
    }

    /**
     * Marks an element cancelled rather than deleting it: the row must currently have the given
     * type, and exactly one row must match, or a SQLException follows.
     */
    public static void anullate(String refelem, int typeelem)
    throws SQLException {
        // abrev is assigned from typeelem in the same UPDATE, which reads the pre-update value, so
        // the old code such as "se" is kept in abrev while typeelem becomes 'an'.
        String sql = new StringBuilder()
        .append("UPDATE t_elements SET")
        .append("       typeelem = 'an'")
        .append("     , abrev = typeelem")
        .append("     , dtannul_dt = SYSDATE")
        .append(" WHERE refelem = ?")
        .append("   AND typeelem = ?")
        .toString();
        PreparedStatement pstmt = null;
        try {
            pstmt = transaction().prepareStatement(sql);
            pstmt.setString(1, refelem);
            pstmt.setString(2, decodeTypeElem(typeelem));
            if(pstmt.executeUpdate() != 1) 
                throw new SQLException("Failed to anullate the t_element "
                        + decodeTypeElem(typeelem)
                        + "[" + refelem + "]"
                     );
        } finally {
            jdbc.close(pstmt);
        }

        switch (typeelem) {
        case TYPE_IN:
            break;
        case TYPE_PR:
            break;
        case TYPE_SE:
            break;
        default:
            break;
        }
    }

    /**
     * The int-to-code mapping used for typeelem column values and in messages; it is the inverse
     * of encodeTypeElem.
     */
    private static String decodeTypeElem(int typeelem) {
        String typeName;
        switch (typeelem) {
        case Element.TYPE_IN:
            typeName = "in";
            break;
        case Element.TYPE_SE:
            typeName = "se";
            break;
        case Element.TYPE_MS:
        	typeName = "ms";
        	break;
        case Element.TYPE_PR:
            typeName = "pr";
            break;
        default:
            throw new IllegalArgumentException();
        }
        return typeName;
    }

    /**
     * Case-sensitive: "SE" or " se" falls through to the unsupported-type exception.
     */
    private static int encodeTypeElem(String typeelem) {
        if (null == typeelem)
            throw new IllegalArgumentException("Null passed as element type");
        if ("se".equals(typeelem))
            return Element.TYPE_SE;
        if ("in".equals(typeelem))
            return Element.TYPE_IN;
        if ("ms".equals(typeelem))
        	return Element.TYPE_MS;
        if ("pr".equals(typeelem))
            return Element.TYPE_PR;
        throw new IllegalArgumentException("Unsuported element type");
    }

    /**
     * Builds INSERT ... SELECT ... FROM dual, with the column list and value list growing in step
     * in the map's iteration order; dtsaisie_dt and actif are always prepended.
     */
    @Override
    protected String prepareInsertSQL(String tableName) {
        StringBuilder sql = new StringBuilder();
        StringBuilder vals = new StringBuilder();
        sql.append("INSERT INTO t_elements ( dtsaisie_dt, actif");
        vals.append(
                " SELECT SYSDATE, 'o'");

        Map.Entry prop;
        String key;
        for (Iterator iterator = properties().entrySet().iterator();
                iterator.hasNext();) {
            // hasNext() is always true at this point inside the loop, so a comma precedes every
            // property, including the first, after the fixed columns.
            if(iterator.hasNext())
                { sql.append(','); vals.append(','); }
            prop = (Map.Entry)iterator.next();
            key = (String)prop.getKey();

            int offs;
            // A key such as "col%P%expr" (marker after position 0) becomes column col with expr
            // inlined as its value and no placeholder; a key starting with the marker is treated
            // as a plain column.
            if((offs=key.indexOf("%P%")) > 0)
            {
                sql.append(key.substring(0, offs));
                vals.append(key.substring(offs + 3));
                continue;
            }
            sql.append(key);
            if(prop.getValue() instanceof String) {
                String val = (String)prop.getValue();
                // An "%I%" value is inlined as SQL text. For example, "%I%SYSDATE" yields SYSDATE
                // in the value list, and that property gets no placeholder.
                if(val.startsWith("%I%")) {
                    vals.append(val.substring(3));
                }
                else
                    vals.append('?');
            } else
                vals.append('?');
        }
        // With properties {refelem=R1, dtassoc_dt=%I%SYSDATE}, the result is INSERT INTO
        // t_elements ( dtsaisie_dt, actif,refelem,dtassoc_dt) SELECT SYSDATE, 'o',?,SYSDATE FROM
        // dual, give or take the map's ordering.
        sql.append(')').append(vals).append(" FROM dual");
        logger.trace("\t--o sql = " + sql);
        return sql.toString();
    }

    /**
     * Used in the creation and failure log lines, so the output shows every property value.
     */
    @Override
    public String toString() {
        return "Element" + properties();
    }
}
