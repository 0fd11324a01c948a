/*
 * Reads and writes rows of the g_piecedet table, each tied to a piece reference and a detail type.
 * Instances hold a property map checked against the shared mandatory and valid field sets, and use
 * inherited builders for createNew and the two update methods. archiveDetails and insertDetail
 * write their SQL directly. Every method runs its statement through transaction() and closes it in
 * a finally block, so a failing execute still releases the statement.
 */
package imx.bo;

import imx.util.jdbc;
import imx.util.str;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/***
* Wrapper for the table g_piecedet.
*/
public class PieceDetails extends GeneralBusinessObject {
	/** Standard logger.*/
	private static final Logger logger = Logger.getLogger(PieceDetails.class);
	/** Form of an unquoted column name. */
	private static final Pattern COLUMN_NAME
		= Pattern.compile("[A-Za-z][A-Za-z0-9_$#]*");
	/** Holds the mandatory properties. */
	private static final Set mands = new HashSet();
	/** Holds all valid fields. */
	private static final Set valids = new HashSet();
	static {
		// mandatorys
		mands.add("refpiece");
		// refpiece and type are both mandatory, so an instance missing either fails
		// isAllMandatorySet in createNew and in both update methods.
		mands.add("type");
		// valids
		valids.add("refpiece");
		// refdoss and typedoc are accepted but optional.
		valids.add("refdoss");
		valids.add("typedoc");
		valids.add("type");
	}

	/***
	* Creates an empty PieceDetails.
	*/
	public PieceDetails() {
		// Delegates with an empty map so the shared field sets still reach the superclass.
		this(new HashMap());
	}


	/***
	* Creates a PieceDetails with the given properties.
	* @param props the properties
	*/
	public PieceDetails(Map props) {
		// Every instance receives the same static mands and valids sets.
		super(mands, valids);
		setProperties(props);
	}

	/**
	 * Marks matching details as archived by appending ".ARCHIVE" to their type rather than
	 * deleting them, and returns the number of rows changed, which is zero when none match. For
	 * example, type "MEDIA" becomes "MEDIA.ARCHIVE", so a second call with "MEDIA" no longer
	 * matches those rows and returns 0.
	 */
	public static int archiveDetails(String refpiece, String detailType)
    	throws SQLException {
        int result = 0;

    	String sql = new StringBuffer()
    		.append("UPDATE g_piecedet SET")
    		.append("       type = type||'.ARCHIVE'")
    		.append(" WHERE refpiece = ?")
    		.append("   AND type = ?")
    		.toString()
    	;

		PreparedStatement pstmt = null;
		try {
			pstmt = transaction().prepareStatement(sql);
			pstmt.setString(1,  refpiece);
			pstmt.setString(2,  detailType);

        	result = pstmt.executeUpdate();
		} finally {
			jdbc.close(pstmt);
		}
		logger.info(
			"For refpiece=" + refpiece
			+ " and detailType=" + detailType
			+ " archived -> " + result + " details"
		);

    	return result;
	} // archiveDetails

	/**
	 * Inserts one detail row whose extra columns are the keys of the given map, with each value
	 * bound as a string. refpiece and detailType always fill the first two columns, and the
	 * executeUpdate count is returned.
	 */
	public static int insertDetail(Map _detail, String refpiece, String detailType)
    	throws SQLException {
		int result = 0;

		// Copying into a TreeMap sorts the keys, so the keySet loop that writes columns and the
		// entrySet loop that binds values visit entries in the same order and each ? matches its
		// column. The caller's map is left unchanged.
		Map detail = new TreeMap(_detail);

    	StringBuilder columns
    		= new StringBuilder("INSERT INTO g_piecedet (refpiece, type");
    	StringBuilder values
    		= new StringBuilder(" VALUES (?, ?");
    	PreparedStatement pstmt = null;
    	String column;
    	for (Iterator iterator = detail.keySet().iterator();
    			iterator.hasNext();) {
    		column = (String) iterator.next();
    		// Column names are concatenated into the SQL text, so each must be a letter followed
    		// by letters, digits, _, $ or #. "amount_1" passes, while "1x" or "a b" throws before
    		// any statement is prepared.
    		if (column == null || !COLUMN_NAME.matcher(column).matches()) {
    			throw new IllegalArgumentException(
    				"Invalid column name in PieceDetails.insertDetail: " + column);
    		}
    		columns.append(',').append(column);
    		values .append(',').append('?');
    	}
    	columns.append(')');
    	values.append(')');
    	// For keys b and a this yields "INSERT INTO g_piecedet (refpiece, type,a,b) VALUES (?,
    	// ?,?,?)".
    	String sql = columns.append(values).toString();

    	logger.debug(
    		str.substituteSQLBindings(
    			sql,
    			new Object[] {refpiece, detailType, detail.values().toArray()}
    		)
    	);

		try {
			pstmt = transaction().prepareStatement(sql);
			pstmt.setString(1,  refpiece);
			pstmt.setString(2,  detailType);
			// Positions 1 and 2 are already bound, so map values start at 3; with keys a and b, a
			// goes to 3 and b to 4.
			int i = 3;
			String cellule;
			for (Iterator iterator = detail.entrySet().iterator();
					iterator.hasNext();) {
				Map.Entry entry = (Map.Entry) iterator.next();
				// A value that is not a String fails this cast with ClassCastException before the
				// update runs.
				cellule = (String)entry.getValue() ;
				pstmt.setString(i++, cellule);
			}

        	result = pstmt.executeUpdate();
		} finally {
			jdbc.close(pstmt);
		}
		logger.info(
			"For refpiece=" + refpiece
			+ " and detailType=" + detailType
			+ " details: (" + detail + ")"
			+ " inserted -> " + result
		);

    	return result;
	} // insertDetail

	/***
	* Creates a new PieceDetails for the given properties.
	* @param _details the properties
	* @throws SQLException
	*/
    public static PieceDetails createNew(Map _details) throws SQLException {
    	// The mandatory check comes before any SQL, so a missing refpiece or type throws
    	// IllegalArgumentException without touching the table.
    	PieceDetails result = new PieceDetails(_details);
    	if (!result.isAllMandatorySet()) {
    		throw new IllegalArgumentException(
    			"Not all mandatory field set in " + result);
    	}
    	PreparedStatement pstmt = null;
    	try {
			pstmt = result.prepareInsertStatement(
				result.prepareInsertSQL("g_piecedet")
			);
			// Any count other than exactly one row is treated as failure, and the catch logs the
			// object before rethrowing.
			if (pstmt.executeUpdate() != 1) {
				throw new SQLException("More than 1 row inserted!!!");
			}
    	} catch (SQLException e) {
    		logger.error("--oo FAILED to create " + result);
    		throw e;
    	} finally {
    		jdbc.close(pstmt);
    	}
    	logger.info("|BO Created|-> " + result);

    	return result;
    }


	/***
	* Updates the PieceDetails with the given properties.
	* @param props the properties
	*/
    public static int update(Map props) throws SQLException {
		PreparedStatement pstmt = null;
		// Returns the number of rows updated, which may be zero. refpiece and type must both be
		// present, or IllegalArgumentException is thrown before the SQL is built.
		PieceDetails dtls = new PieceDetails(props);
		int result = 0;

    	if (!dtls.isAllMandatorySet()) {
    		throw new IllegalArgumentException(
    			"Not all manditory fields are given values in PieceDetails.update");
    	}

		try {
			String sql = dtls.prepareUpdateSQL("g_piecedet", true);
			logger.debug("sql = " + sql);
			pstmt = dtls.prepareUpdateStatement(sql, true);

        	result = pstmt.executeUpdate();
		} finally {
			jdbc.close(pstmt);
		}
		logger.info("|BO Updated|-> " + dtls
			+ " --- number of rows updated " + result);
    	return result;
    }

	/***
	* Updates the PieceDetails found by the given restrictions with the
	* given corresponding values in props.
	* @param restrictions the restrictions
	* @param props the props to be updated
	* @throws SQLException
	*/
    public static int update(Set restrictions, Map props)
    	throws SQLException {
		PreparedStatement pstmt = null;
		PieceDetails dtls = new PieceDetails(props);
		int result = 0;

    	if (!dtls.isAllMandatorySet()) {
    		throw new IllegalArgumentException(
    			"Not all manditory fields are given values in PieceDetails.update");
    	}

		try {
			// The same restrictions set goes to both the SQL builder and the statement builder, so
			// the placeholders and the bound values come from one source.
			String sql = dtls.prepareUpdateSQL(restrictions, "g_piecedet", true);
			pstmt = dtls.prepareUpdateStatement(restrictions, sql, true);

        	result = pstmt.executeUpdate();
		} finally {
			jdbc.close(pstmt);
		}
		logger.info("|BO Updated|-> number of rows updated " + result);
    	return result;
    }


	public String toString() {
		// The class name is followed directly by the text of the property map.
		return "PieceDetails" + properties();
	}

	// Piece types
	public static final String TYPE_SUSCONTRAT = "SUB CONTRACT";
	public static final String TYPE_DEDUCTION_CONDITIONS
		= "DEDUCTION CONDITIONS";
	public static final String TYPE_PARAM_LIMITE = "PARAM_LIMITE";
	public static final String TYPE_EXPORT_CF = "EXPORT CF";
	public static final String TYPE_PRICE_FCI     = "PRICE FCI";
	public static final String TYPE_PRICE_IFG     = "PRICE IFG";
	public static final String TYPE_PRICE_IFG_UL  = "PRICE FCI UPP LEV";
	public static final String TYPE_CONTRACT_SITUATIONS = "CONTRACT SITUATIONS";
	public static final String TYPE_SELLER_DET = "SELLER_DET";
	public static final String TYPE_PRICE_IMP_FCI = "FCI PRICE IMP";
	public static final String TYPE_PRICE_IMP_IFG = "IFG PRICE IMP";
	public static final String TYPE_MEDIA         = "MEDIA";
	public static final String TYPE_CHKLST        = "CHKLST";
	public static final String TYPE_PERCHK_LIST   = "PERCHK_LIST";
	public static final String TYPE_COUNTRY_LIST  = "COUNTRY LIST";
	public static final String TYPE_AUTRE_COMPTES = "AUTRE_COMPTES";
	public static final String TYPE_PRICE_IMP_CF_FCI = "PRICE_FCI_IMP_CF";
	public static final String TYPE_PRICE_IMP_CF_IFG = "PRICE_IFG_IMP_CF";

} // class PieceDetails
