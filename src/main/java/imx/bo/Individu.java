/*
 * Reads and writes party records held in two tables. g_individu holds the main row keyed by
 * refindividu. t_individu maps a refindividu to external references, one set per type string
 * stored in its societe column, with optional refext2/refext3 qualifiers. Static methods create
 * throwaway Individu instances only to reuse the inherited property map and SQL builders such as
 * prepareSelects, prepareInsertSQL and loadByResultSet. Every statement runs on the shared
 * transaction() connection and is closed in a finally block; most single-row lookups throw when a
 * second row appears, while findMatching returns null instead.
 */
package imx.bo;

import imx.bo.stat.IdFactory;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Instances are property maps backed by a g_individu row; the class mostly exposes static query
 * and update helpers that build such instances on demand.
 */
public class Individu extends GeneralBusinessObject {
	private static Logger logger = Logger.getLogger(Individu.class);

	/** seller reference from factor */
	public static final String EXTTYPE_FCI_FACTOR = "FCI_FACTOR";
	/** seller reference */
	public static final String EXTTYPE_FCI_SELLER = "FCI_SELLER";
	/** local seller reference for the particular couple seller/factor */
	public static final String EXTTYPE_FCI_SELLER_LOCAL = "FCI_SELLER_LOCAL";
	/** buyer reference from factor */
	public static final String EXTTYPE_FCI_BUYER = "FCI_BUYER";
	/** local buyer reference for the particular couple buyer/factor */
	public static final String EXTTYPE_FCI_BUYER_LOCAL = "FCI_BUYER_LOCAL";

	/**
	 * String type codes such as these are the values the external-reference methods write to and
	 * match against t_individu.societe, so a mapping created under one code is invisible to
	 * lookups using another.
	 */
	public static final String EXTTYPE_IFG_FACTOR = "IFG_FACTOR";
	public static final String EXTTYPE_IFG_SELLER = "IFG_SELLER";
	public static final String EXTTYPE_IFG_SELLER_LOCAL = "IFG_SELLER_LOCAL";
	public static final String EXTTYPE_IFG_BUYER = "IFG_BUYER";
	public static final String EXTTYPE_IFG_BUYER_LOCAL = "IFG_BUYER_LOCAL";
	
	public static final String EXTTYPE_IFB_DB_NUMBER = "IFB_DB_NUMBER";

	public static final String EXTTYPE_CLIENT_NUMBER = "CLIENT_NUMBER";

	/**
	 * Integer legal-ID codes used by resolveByLegalID, decodeRefType and encodeRefType;
	 * EXTTYPE_FIS has a name in decodeRefType but resolveByLegalID rejects it through its default
	 * branch.
	 */
	public static final int EXTTYPE_UNSUPPORTED = 0;
	public static final int EXTTYPE_NRC = 1;
	public static final int EXTTYPE_SIR = 2;
	public static final int EXTTYPE_VAT = 3;
	public static final int EXTTYPE_FIS = 4;
	
	/**
	 * Static sets shared by every instance and handed to the superclass constructor; they are
	 * filled once in the static block below, with refindividu present in both.
	 */
	protected static Set mands = new HashSet();
	protected static Set valids = new HashSet();
	static {
		mands.add("refindividu");
		valids.add("refindividu");
		valids.add("nom");
		valids.add("prenom");
		valids.add("adr1");
		valids.add("adr2");
		valids.add("cp");
		valids.add("ville");
		valids.add("pays");
		valids.add("tva");
		valids.add("siret");
		valids.add("str86");
		valids.add("regcomm");
	}
	
	/**
	 * Starts from an empty property map, as used by the static finders that only need
	 * prepareSelects before any row is loaded.
	 */
	protected Individu() {
		this(new HashMap());
	}
	
	/**
	 * The superclass receives the two static sets before setProperties runs, so the sets are in
	 * place when the given map is applied.
	 */
	protected Individu(Map props) {
		super(mands, valids);
		setProperties(props);
	}
	
	/**
	 * Loads the row the ResultSet currently points at, so the caller must already have advanced it
	 * with next().
	 */
	protected Individu(ResultSet rs) throws SQLException {
		this(new HashMap());
		loadByResultSet(rs);
	}
	
	/**
	 * inserts a new individu, filling in the reference, creator, creation date
	 * and registration country when they are missing
	 * 
	 * @param props
	 * @return the created individu
	 * @throws SQLException
	 */
	public static Individu createNew(Map props) throws SQLException {
		// The defaults below are written into this instance before the insert, so the returned
		// object carries the generated reference, creator and date exactly as inserted.
		Individu result = new Individu(props);
		if (prm.isEmpty(result.getProperty("refindividu"))) {
			try {
				// A reference is generated only when the caller left refindividu empty; a
				// caller-supplied value is inserted as given.
				result.setProperty("refindividu", IdFactory.getIndividuId());
			} catch (Exception e) {
				// Any failure of the id factory is rethrown as SQLException carrying only the
				// original message.
				throw new SQLException(e.getMessage());
			}
		}
		if (prm.isEmpty(result.getProperty("createur"))) {
			result.setProperty("createur", runner());
		}

		if (prm.isEmpty(result.getProperty("dt_creation_dt"))) {
			// An empty creation date is replaced by this fixed marker value, which is passed
			// unchanged to the insert SQL builder.
			result.setProperty("dt_creation_dt", "%I%SYSDATE");
		}

		if (prm.isEmpty(result.getProperty("pays_immat"))) {
			// pays_immat falls back to pays, which may itself be empty, in which case the copied
			// value is empty too.
			result.setProperty("pays_immat", result.getProperty("pays"));
		}
		
		PreparedStatement pstmt = null;
		try {
			pstmt = result.prepareInsertStatement(result.prepareInsertSQL("g_individu"));
			pstmt.executeUpdate();
		} catch (SQLException e) {
			// The failing object is logged with all its properties before the exception is passed
			// on unchanged.
			logger.error("failed to create " + result);
			throw e;
		} finally {
			jdbc.close(pstmt);
		}
		logger.info("|BO Created|-> " + result);
		return result;
	}
	
	/**
	 * when called, it uses all the properties of the map associated
	 * 
	 * @param props
	 * @param updateIfNull
	 * @throws SQLException
	 */
	public static void update(Map props, boolean updateIfNull) throws SQLException {
		// Only the properties present in props drive the update; updateIfNull is given to both the
		// SQL builder and the binder so that placeholders and bound values line up.
		Individu i = new Individu(props);
		PreparedStatement pstmt = i.prepareUpdateStatement(i.prepareUpdateSQL("g_individu", updateIfNull), updateIfNull);
		try {
			pstmt.executeUpdate();
		} finally {
			jdbc.close(pstmt);
		}
	}
	
	/**
	 * Shorthand that stores the mapping without refext2 and refext3, both inserted as null.
	 */
	public static int createExternalReference(String refindividu, String type, String refext) throws SQLException {
		return createExternalReference(refindividu, type, refext, null, null);
	}
	
	public static int createExternalReference(String refindividu, String type, String refext, String refext2, String refext3) throws SQLException {
		// refext must be non-null because the StringBuilder(String) constructor throws
		// NullPointerException on null; the text reads for example R1/NULL/NULL[TYPE] to -> I1.
		String debugText = new StringBuilder(refext)
							.append('/').append(str.nvl(refext2, "NULL")).append('/').append(str.nvl(refext3, "NULL"))
							.append("[").append(type).append("]")
							.append(" to -> ").append(refindividu)
							.toString();
		// Stays -1 only if an exception escapes; a normal return is always 1.
		int res = -1;
		PreparedStatement pstmt = null;
		String sql = new StringBuffer()
						.append("INSERT INTO t_individu (")
						.append("         refindividu")
						.append("       , societe")
						.append("       , refext")
						.append("       , refext2")
						.append("       , refext3")
						.append(") VALUES (")
						.append("         ?")
						.append("       , ?")
						.append("       , ?")
						.append("       , ?")
						.append("       , ?)")
						.toString();
		try {
			logger.info("Going to map " + debugText);
			logger.debug(str.substituteSQLBindings(sql, new Object[] {
										refindividu
									, type
									, refext
									, refext2
									, refext3
									}));
			pstmt = transaction().prepareStatement(sql);
			pstmt.setString(1, refindividu);
			pstmt.setString(2, type);
			pstmt.setString(3, refext);
			pstmt.setString(4, refext2);
			pstmt.setString(5, refext3);
			// An insert of a single VALUES row should report one row; any other count is turned
			// into an SQLException naming the mapping.
			if ((res = pstmt.executeUpdate()) != 1) {
				throw new SQLException("Failed to map " + debugText);
			}
			
		} finally {
			jdbc.close(pstmt);
		}
		logger.info("Successfully mapped " + debugText);
		return res;
	}
	
	/**
	 * Renames the refext of an existing mapping found by its type and current value, optionally
	 * narrowed by the qualifiers.
	 */
	public static int updateExternalReference(String type, String currentRefext, String newRefext, String refext2, String refext3) throws SQLException {
		int res = -1;
		PreparedStatement pstmt = null;
		String debugText = currentRefext + "/" + str.nvl(refext2, "NULL") + "/" + str.nvl(refext3, "NULL")
								+ "[" + type + "]"
								+ " to -> " + newRefext;
		String sql = new StringBuffer()
						.append("UPDATE t_individu")
						.append("   SET refext = ?")
						.append(" WHERE refext = ?")
						.append("   AND societe = ?")
						.append("   AND (? IS NULL OR refext2 = ?)")
						.append("   AND (? IS NULL OR refext3 = ?)")
						.toString();
		try {
			logger.info("Going to re-map " + debugText);
			logger.debug(str.substituteSQLBindings(sql, new Object[] {
										newRefext
									, currentRefext
									, type
									, refext2, refext2
									, refext3, refext3
									}));
			pstmt = transaction().prepareStatement(sql);
			pstmt.setString(1, newRefext);
			pstmt.setString(2, currentRefext);
			pstmt.setString(3, type);
			pstmt.setString(4, refext2);
			pstmt.setString(5, refext2);
			pstmt.setString(6, refext3);
			pstmt.setString(7, refext3);
			// Any count other than one, including zero rows, raises TooManyRowsException, so a
			// missing mapping is reported with the same exception type as an ambiguous one.
			if ((res = pstmt.executeUpdate()) != 1) {
				throw new TooManyRowsException("for " + debugText + " found records -> " + res);
			}
		} catch (SQLException e) {
			// Logs which mapping failed, then rethrows the original exception for the caller to
			// handle.
			logger.error("Failed to re-map " + debugText);
			throw e;
		} finally {
			jdbc.close(pstmt);
		}
		logger.info("Successfully re-mapped " + debugText);
		return res;
	}
	
	/**
	 * Deletes mappings matched by type and refext; zero deleted rows is accepted and returned as
	 * 0.
	 */
	public static int removeExternalReference(String type, String refext, String refext2, String refext3) throws SQLException {
		int res = -1;
		PreparedStatement pstmt = null;
		String debugText = refext + "/" + str.nvl(refext2, "NULL") + "/" + str.nvl(refext3, "NULL")
				+ "[" + type;
		String sql = new StringBuffer()
				.append("DELETE t_individu")
				.append(" WHERE 1 = 1")
				.append("   AND societe = ?")
				.append("   AND refext  = ?")
				.append("   AND (? IS NULL OR refext2 = ?)")
				.append("   AND (? IS NULL OR refext3 = ?)")
				.toString();
		try {
			logger.debug(str.substituteSQLBindings(sql, new Object[] {
										  type
										, refext
										, refext2, refext2
										, refext3, refext3
										}));
			pstmt = transaction().prepareStatement(sql);
			pstmt.setString(1, type);
			pstmt.setString(2, refext);
			pstmt.setString(3, refext2);
			pstmt.setString(4, refext2);
			pstmt.setString(5, refext3);
			pstmt.setString(6, refext3);
			// The check runs after executeUpdate, so when more than one row matched they have
			// already been deleted on the transaction connection before the exception is thrown.
			if ((res = pstmt.executeUpdate()) > 1) {
				throw new TooManyRowsException("for refext " + debugText + " deleted records -> " + res);
			}
		} finally {
			jdbc.close(pstmt);
		}
		logger.info("Removed " + debugText);
		return res;
	}

	public static Individu findByPK(String refindividu) throws SQLException {
		// The same instance first supplies the select list and is then filled from the row, or
		// replaced by null when no row matches.
		Individu res = new Individu();
		String sql = new StringBuffer()
		.append(" SELECT ")
		.append(res.prepareSelects())
		.append("      , moralphy, adr1, adr2, cp, ville")
		.append("      , pays, tel1, tel2, tel3, telex, telecop, tva, siret")
		.append("   FROM g_individu ")
		.append("  WHERE refindividu = ?")
		.toString();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = transaction().prepareStatement(sql);
			pstmt.setString(1, refindividu);
			rs = pstmt.executeQuery();
			if (rs.next()) {
				res.loadByResultSet(rs);
			} else {
				res = null;
			}
		} finally {
			jdbc.close(rs);
			jdbc.close(pstmt);
		}
		logger.info("For " + refindividu + " found -> " + res);
		return res;
	}

	/**
	 * the function resolves the refindividu key according to a principal reference
	 * 
	 * @param principal
	 * @return refindividu
	 * @throws SQLException
	 */
	public static String resolvePrincipal(String principal) throws SQLException {
		// Looks up refindividu by the cle_cl column; returns null when nothing matches and throws
		// SQLException when more than one row does.
		String result = null;
		String sql = " SELECT refindividu FROM g_individu WHERE cle_cl = ?"; 
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = transaction().prepareStatement(sql);
			pstmt.setString(1, principal);
			rs = pstmt.executeQuery();
			if (rs.next()) {
				result = rs.getString(1);
				if (rs.next()) {
					throw new SQLException("More than 1 principal reference returned for " + principal);
				}
			}
		} finally {
			jdbc.close(rs);
			jdbc.close(pstmt);
		}
		logger.info("resolved principal " + principal + " -> " + result);
		return result;
	}
	
	/**
	 * Defaults to a case-sensitive comparison of refext.
	 */
	public static String resolveByExternalReference(String type, String ref, String ref2) throws SQLException {
		return resolveByExternalReference(type, ref, ref2, true);
	}
	
	public static String resolveByExternalReference(String type, String ref, String ref2, boolean caseSensitive) throws SQLException {
		// An empty ref2 is left out of the map, so it imposes no filter rather than matching rows
		// whose refext2 is empty.
		Map matches = new HashMap<String, String>(1);
		if (!prm.isEmpty(ref2)) matches.put("refext2", ref2);
		return resolveByExternalReferenceExtended(type, ref, matches, caseSensitive);
	}
	
	/**
	 * Same as the three-argument form with a second optional qualifier, always compared
	 * case-sensitively.
	 */
	public static String resolveByExternalReference(String type, String ref, String ref2, String ref3) throws SQLException {
		Map matches = new HashMap<String, String>(1);
		if (!prm.isEmpty(ref2)) matches.put("refext2", ref2);
		if (!prm.isEmpty(ref3)) matches.put("refext3", ref3);
		return resolveByExternalReferenceExtended(type, ref, matches, true);
	}
	
	public static String resolveByExternalReference(String type, String ref, String ref2, String ref3, boolean caseSensitive) throws SQLException {
		Map matches = new HashMap<String, String>(1);
		if (!prm.isEmpty(ref2)) matches.put("refext2", ref2);
		if (!prm.isEmpty(ref3)) matches.put("refext3", ref3);
		return resolveByExternalReferenceExtended(type, ref, matches, caseSensitive);
	}
	
	public static String resolveByExternalReferenceExtended(String type, String ref, Map matches) throws SQLException {
		return resolveByExternalReferenceExtended(type, ref, matches, true);
	}
	
	/**
	 * Map keys are appended verbatim to the SQL as column names, so callers must pass real
	 * t_individu column names; only the values are bound as parameters.
	 */
	public static String resolveByExternalReferenceExtended(String type, String ref, Map matches, boolean caseSensitive) throws SQLException {
		String result = null;
		StringBuilder sql = new StringBuilder()
								.append("SELECT refindividu")
								.append("  FROM t_individu")
								.append(" WHERE societe = ?");
		if (caseSensitive) {
			sql.append("   AND refext = ?");
		} else {
			// With caseSensitive false both sides are upper-cased, so ab and AB match the same
			// stored refext.
			sql.append("   AND UPPER(refext) = UPPER(?)");
		}

		// Keys whose value is empty add no condition; the binding loop below applies the same test
		// over the same key set, keeping placeholder positions aligned as long as the map is not
		// changed in between.
		for (Iterator iterator = matches.keySet().iterator(); iterator.hasNext();) {
			String column = (String) iterator.next();
			if (!prm.isEmpty(matches.get(column))) {
				sql.append("   AND ").append(column).append(" = ?");
			}
		}

		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			logger.info("gonna look for " + ref + " [" + type + "] + " + matches);
			logger.debug(str.substituteSQLBindings(sql.toString(), new Object[] {
						type, ref, matches.values().toArray()
					}));

			pstmt = transaction().prepareStatement(sql.toString());
			pstmt.setString(1, type);
			pstmt.setString(2, ref);

			// Positions 1 and 2 hold type and ref, so qualifier values start at 3; for example
			// matches {refext2=B, refext3=empty} yields one extra condition with B bound at
			// position 3.
			int i = 3;
			for (Iterator iterator = matches.keySet().iterator(); iterator.hasNext();) {
				Object column = iterator.next();
				Object value = matches.get(column);
				if (!prm.isEmpty(value)) {
					pstmt.setString(i++, (String) value);
				}
			}

			rs = pstmt.executeQuery();
			// Returns null when no mapping exists and throws TooManyRowsException when the
			// criteria match more than one row.
			if (rs.next()) {
				result = rs.getString(1);
				if (rs.next()) {
					throw new TooManyRowsException("external reference of type " + type);
				}
			}
		} finally {
			jdbc.close(rs);
			jdbc.close(pstmt);
		}
		logger.info("resolved " + ref + " [" + type + "] + " + matches + " -> " + result);
		return result;
	}

	/**
	 * resolves the refindividu key according to the legal type and number
	 * 
	 * @param ref
	 * @param type
	 * @param country
	 * @return refindividu
	 * @throws SQLException
	 */
	public static String resolveByLegalID(String ref, int type, String country) throws SQLException {
		// Chooses the column from the legal-ID type and always restricts by country; the query is
		// only built for known types.
		String result = null;
		String sql;
		switch (type) {
			// NRC and SIR numbers are both looked up in the siret column.
			case EXTTYPE_NRC: case EXTTYPE_SIR: {
				sql = new StringBuffer("SELECT refindividu").append("  FROM g_individu").append(" WHERE siret = ? AND pays = ?")
						.toString();
				break;
			}
			case EXTTYPE_VAT: {
				sql = new StringBuffer("SELECT refindividu").append("  FROM g_individu").append(" WHERE tva = ? AND pays = ?")
						.toString();
				break;
			}
			default: {
				// FIS, EXTTYPE_UNSUPPORTED and any other code are rejected here before any
				// database access.
				throw new SQLException("Unsupported external reference type " + type);
			}
		}
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = transaction().prepareStatement(sql);
			pstmt.setString(1, ref);
			pstmt.setString(2, country);
			rs = pstmt.executeQuery();
			if (rs.next()) {
				result = rs.getString(1);
				if (rs.next()) {
					// The message names the type through decodeRefType, so NRC and SIR duplicates
					// are reported under their own codes even though both search siret.
					throw new SQLException("More than 1 internal reference returned for " + ref + "("
							+ decodeRefType(type) + ")");
				}
			}
		} finally {
			jdbc.close(rs);
			jdbc.close(pstmt);
		}
		logger.info("resolved " + ref + "[" + decodeRefType(type) + "] -> " + result);
		return result;
	}

	public static String resolveByLegalID(String legalIdDB, String refindividuCL) throws SQLException {
		CallableStatement stmt;
		// The stored function ftr_util.refindivDBbyCL receives both arguments and returns the
		// refindividu as its out parameter at position 1.
		final String sql = "{  ? = call ftr_util.refindivDBbyCL(?, ?) }";
		String result;

		logger.info("Gonna try to find individual by legal ID -> " + legalIdDB);
		logger.debug(str.substituteSQLBindings(sql, new Object[] {":result", legalIdDB, refindividuCL}));

		stmt = transaction().prepareCall(sql);
		try {
			stmt.registerOutParameter(1, Types.VARCHAR);
			stmt.setString(2, legalIdDB);
			stmt.setString(3, refindividuCL);
			stmt.execute();
			result = stmt.getString(1);
			// The function reports an ambiguous match by returning the marker TOOMANYR, which is
			// turned into TooManyRowsException instead of being returned as a reference.
			if (str.equals(result, "TOOMANYR")) {
				throw new TooManyRowsException();
			}
		} finally {
			jdbc.close(stmt);
		}
		logger.info("Resolved legal ID " + legalIdDB + " -> " + result);
		return result;
	}

	//*******************************************************************
	// find a matching supplier -individu- with the given name,city and
	// country values
	// !! if several matching supplier are found, the method returns null
	//*******************************************************************
	public static Individu findMatching(String nom,String ville,String pays) throws SQLException {
		Individu result = null;
		Individu internal = new Individu();

		// Country is required and at least one of name or city must be given; otherwise no query
		// runs and null is returned.
		if (!prm.isEmpty(pays) && (!prm.isEmpty(nom) || !prm.isEmpty(ville))) {
			PreparedStatement pstmt=null;
			ResultSet rs=null;
			try {
				logger.info("Going to look for individu matching nom/city/country = "+nom+"/"+ville+"/"+pays);
				StringBuilder buf = new StringBuilder()
						.append("SELECT ")
						.append(internal.prepareSelects())
						.append("  FROM g_individu")
						.append(" WHERE pays = ?")
						.append("   AND (? IS NULL OR ville LIKE UPPER(?))");
				// The name condition and its placeholder exist only when nom is non-empty, which
				// is why position 4 is bound under the same test below.
				if (!prm.isEmpty(nom)) {
					buf.append("   AND nom LIKE UPPER(?)");
				}
				String sql = buf.toString();
				logger.debug(str.substituteSQLBindings(sql, new Object[] {
							pays, ville, ville, nom
						}));

				pstmt = transaction().prepareStatement(sql);
				pstmt.setString(1,pays);
				pstmt.setString(2, ville);
				pstmt.setString(3,ville);
				if (!prm.isEmpty(nom)){pstmt.setString(4,nom); }
				rs = pstmt.executeQuery();
				if (rs.next()) {
					result = new Individu(rs);
					// A second matching row discards the first, so an ambiguous match returns null
					// just like no match.
					if (rs.next()) {
						result = null;
					}
				}
			} finally {
				jdbc.close(rs);
				jdbc.close(pstmt);
			}
		}
		logger.info("For '" + str.nvl(nom, "NULL") + "'/'" + str.nvl(ville, "NULL") + "'/'" + str.nvl(pays, "NULL")
				+ "' found -> " + result);
		return result ;
	}

	/**
	 * 
	 * @param nom
	 * @param ville
	 * @param pays
	 * @return List
	 * <br>
	 * find all matching suppliers -individu- with the given name,city and
	 * country values
	 * !! if no matching supplier is found, the method returns an empty list
	 * @throws SQLException
	 */
	public static List listMatching(String nom,String ville,String pays)
		throws SQLException {
		// Unlike findMatching, every criterion is expressed in SQL with IS NULL guards, so the
		// statement text and its eight bindings never change.
		List result = new ArrayList();
		Individu internal = new Individu();
		
		logger.info("Going to list individus matching nom/city/country = " + nom + "/" + ville
				+ "/" + pays);
		String sql;
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		sql = new StringBuffer()
			.append("SELECT ")
			.append(internal.prepareSelects())
			.append("  FROM g_individu WHERE 1 = 1")
			.append("   AND (? IS NOT NULL OR ? IS NOT NULL OR ? IS NOT NULL)")
			.append("   AND (? IS NULL OR nom LIKE UPPER(?))")
			.append("   AND (? IS NULL OR ville LIKE UPPER(?))")
			.append("   AND pays = ?")
			.toString();
		try {
			logger.debug(str.substituteSQLBindings(sql, new Object[] {
						nom, ville, pays, nom, nom, ville, ville, pays
					}));
			
			pstmt = transaction().prepareStatement(sql);
			pstmt.setString(1, nom);
			pstmt.setString(2, ville);
			pstmt.setString(3, pays);
			pstmt.setString(4, nom);
			pstmt.setString(5, nom);
			pstmt.setString(6, ville);
			pstmt.setString(7, ville);
			pstmt.setString(8, pays);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				internal = new Individu(rs);
				result.add(internal);
			}
		} finally {
			jdbc.close(rs);
			jdbc.close(pstmt);
		}
		return result;
	}

	/**
	 * find all individu records matching the criteria passed.
	 *
	 * @param clause
	 * @return List (of individu entities)
	 * @throws SQLException
	 */
	public static List<Individu> selectMatching(Map<String, String> clause) throws SQLException {
		// Keys are inserted verbatim as column names and an empty map produces no WHERE clause,
		// returning every row of g_individu.
		List<Individu> result = new ArrayList<Individu>();
		Individu in = new Individu();
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		try{
			StringBuilder buf = new StringBuilder()
										.append("SELECT ").append(in.prepareSelects())
										.append("  FROM g_individu ");
			// Switches the connector from WHERE to AND after the first key.
			boolean where = false;
			List<String> values = new ArrayList<String>();

			int i=0;
			for (String column : clause.keySet()) {
				buf.append(!where?" WHERE ":" AND ");
				// An empty or null value becomes an IS NULL test with no placeholder; other values
				// are bound after UPPER, so a mixed-case stored value never equals them.
				if (prm.isEmpty(clause.get(column))) {
					buf.append(column + " IS NULL ");
				} else {
					buf.append(column + " = UPPER( ? ) ");
					values.add(clause.get(column));
				}
				where = true;
			} // of for column

			String sql = buf.toString();
			logger.debug(str.substituteSQLBindings(sql, values.toArray()));

			pstmt = transaction().prepareStatement(sql);
			// JDBC parameter positions start at 1, hence i+1 over the collected values.
			for (i=0; i<values.size(); i++) {
				pstmt.setString(i+1/*start array at 1*/,values.get(i));
			}

			rs = pstmt.executeQuery();
			while (rs.next()) {
				result.add(new Individu(rs));
			} // of while rs

		} finally {
			jdbc.close(rs);
			jdbc.close(pstmt);
		}
		return result;
	}

	/**
	 * calls the stored procedure that requests a debtor search on the buyer
	 * reference and the factor contract reference
	 */
	public static boolean initiateDebtorSearch(String refindividuDB,
			String refdossContrat) throws SQLException {
		// The call passes the two references to debcom.requestDebtorSearch.
		boolean result = false;
		CallableStatement cstmt = null;
		String sql = "{ call debcom.requestDebtorSearch(?, ?) }";
		try {
			logger.debug(str.substituteSQLBindings(sql, new Object[] {
						refindividuDB, refdossContrat, null, null
					}));
			cstmt = Individu.transaction().prepareCall(sql);
			cstmt.setString(1, refindividuDB);
			cstmt.setString(2, refdossContrat);
			// execute() reports true only when the first result is a ResultSet, so the returned
			// flag does not say whether the search was accepted.
			result = cstmt.execute();
		} finally {
			jdbc.close(cstmt);	
		}
		
		logger.info("Debtor search for " + refindividuDB + " and CONTRAT " + refdossContrat + " initiated.");
		return result;
	}
	
	/**
	 * Method retrieves the country of the reference passed
	 * @param refindividu
	 * @return String (Country)
	 * @throws SQLException
	 */
	public static String getCountry(String refindividu) throws SQLException {
		// Returns the pays of the given individu, or null when no row matches; duplicate rows are
		// not checked.
		String result = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String sql = new StringBuffer()
			.append("SELECT pays")
			.append("  FROM g_individu")
			.append(" WHERE refindividu = ?")
			.toString();
		try {
			pstmt = Individu.transaction().prepareStatement(sql);
			pstmt.setString(1, refindividu);
			rs = pstmt.executeQuery();
			if (rs.next()) {
				result = rs.getString(1);
			}
		} finally {
			jdbc.close(rs);
			jdbc.close(pstmt);
		}
		return result;
	}

	/**
	 * A missing row raises NoDataFoundException rather than returning false.
	 */
	public static boolean isTemporary(String refindividu) throws SQLException {
		String result = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String sql = new StringBuffer()
			.append("SELECT NVL(str86, 'x')")
			.append("  FROM g_individu")
			.append(" WHERE refindividu = ?")
			.toString();
		try {
			pstmt = Individu.transaction().prepareStatement(sql);
			pstmt.setString(1, refindividu);
			rs = pstmt.executeQuery();
			if (rs.next()) {
				result = rs.getString(1);
			} else {
				throw new NoDataFoundException("can't find individu by refindividu " + refindividu);
			}
		} finally {
			jdbc.close(rs);
			jdbc.close(pstmt);
		}
		logger.info("Individu " + refindividu + " 'is TMP?' -> " + result.equalsIgnoreCase("TMP"));
		return result.equalsIgnoreCase("TMP");
	}
	
	/**
	 * checks if an individual stored in the BO exists and has types 'F'.
	 * in case you really want to know, it doesn't IGNORECASE ... be nice and don't break the check
	 * 
	 * @param refindividu
	 * @return true if the individual exists AND 'is valid factor' value is 'F' for it.
	 * @throws SQLException
	 */
	public static boolean isFactor(String refindividu) throws SQLException {
		// False both when the individu does not exist and when its typautre is anything other than
		// an exact F.
		boolean result = false;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String sql = new StringBuffer()
			.append("SELECT 1              ")
			.append("  FROM g_individu     ")
			.append(" WHERE typautre    = ?")
			.append("   AND refindividu = ?")
			.toString();
		try {
			logger.info("Checking 'is a valid factor' for individual -> " + refindividu);
			logger.debug(str.substituteSQLBindings(sql, new Object[] {
							"F", refindividu
						}));
			pstmt = Individu.transaction().prepareStatement(sql);
			pstmt.setString(1, "F");
			pstmt.setString(2, refindividu);
			rs = pstmt.executeQuery();
			if (rs.next()) {
				result = true;
				if (rs.next()) {
					throw new TooManyRowsException("More than one individual with refindividu -> " + refindividu);
				}
			}
		} finally {
			jdbc.close(rs);
			jdbc.close(pstmt);
		}
		logger.info("Individual 'is a valid factor check' result -> " + result);
		return result;
	}

	/**
	 * 
	 * @param tp one of the EXTTYPE_* integer codes
	 * @return the code name, or null if the code is unsupported
	 */
	public static String decodeRefType(int tp) {
		// Inverse of encodeRefType for the four known codes; EXTTYPE_UNSUPPORTED and unknown
		// values fall through to the default branch.
		String res = null;
		switch (tp) {
			case EXTTYPE_SIR: {
				res = "SIR";
				break;
			}
			case EXTTYPE_NRC: {
				res = "NRC";
				break;
			}
			case EXTTYPE_VAT: {
				res = "VAT";
				break;
			}
			case EXTTYPE_FIS: {
				res = "FIS";
				break;
			}
			default: {
				break; // return null
			}
		}
		return res;
	}
	
	/**
	 * 
	 * @param tp
	 * @return the EXTTYPE_* integer code, EXTTYPE_UNSUPPORTED if unknown
	 */
	public static int encodeRefType(String tp) {
		// Matching is exact and case-sensitive, and a null input returns EXTTYPE_UNSUPPORTED
		// because equals(null) is false.
		int res;
		if ("SIR".equals(tp)) {
			res = EXTTYPE_SIR;
		} else if ("NRC".equals(tp)) {
			res = EXTTYPE_NRC;
		} else if ("VAT".equals(tp)) {
			res = EXTTYPE_VAT;
		} else if ("FIS".equals(tp)) {
			res = EXTTYPE_FIS;
		} else {
			res = EXTTYPE_UNSUPPORTED;
		}
		return res;
	}

	/**
	 * Delegates with both qualifiers null, so every refext2/refext3 passes and more than one
	 * mapping of that type raises TooManyRowsException.
	 */
	public static String resolveExternalReference(String refindividu, String type) throws SQLException {
		return getExternalReference(refindividu, type, null, null);
	}
	
	/**
	 * @param refindividu
	 * @param type cannot to be null
	 * @param refext2 LOOK OUT should pass value if exists else null won't work.
	 * @return
	 * @throws SQLException
	 */
	public static String getSExternalReference(String refindividu, String type, String refext2, String refext3) throws SQLException {
		// Same lookup as getExternalReference but reads the srefext column instead of refext.
		String result = null;
		String sql = "SELECT srefext "
			+ " FROM t_individu"
			+ " WHERE refindividu = ?"
			+ "   AND societe = ?"
			+ "   AND ( ? IS NULL OR refext2 = ? )"
			+ "   AND ( ? IS NULL OR refext3 = ? )" // LOOK OUT should pass value if exists else null won't work.
			;
		logger.info(new StringBuilder()
			.append("Gonna get the external reference of type [").append(type).append("]")
			.append(" of ").append(refindividu)
			.append(" (searching with ").append(refext2).append("/").append(refext3).append(")")
			.toString());
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			logger.debug(str.substituteSQLBindings(sql, new Object[] {
						refindividu, type, refext2, refext2, refext3, refext3
					}));
			pstmt = transaction().prepareStatement(sql);
			// A null qualifier disables its filter; a non-null one must equal the stored value, so
			// a row whose stored qualifier is null is only found when null is passed.
			pstmt.setString(1, refindividu);
			pstmt.setString(2, type);
			pstmt.setString(3, refext2);
			pstmt.setString(4, refext2);
			pstmt.setString(5, refext3);
			pstmt.setString(6, refext3);
			rs = pstmt.executeQuery();
			if (rs.next()) {
				result = rs.getString(1);
				if (rs.next()) {
					throw new TooManyRowsException("external reference of type " + type);
				}
			}
		} finally {
			jdbc.close(rs);
			jdbc.close(pstmt);
		}
		logger.info("For " + refindividu + " got external reference of type [" + type + "]"
						+ " (searching with " + refext2 + "/" + refext3 + ") -> " + result);
		return result;
	}

	
	/**
	 * @param refindividu
	 * @param type cannot to be null
	 * @param refext2 LOOK OUT should pass value if exists else null won't work.
	 * @return
	 * @throws SQLException
	 */
	public static String getExternalReference(String refindividu, String type, String refext2, String refext3) throws SQLException {
		// Returns refext for the individu and type, null when none exists, and throws
		// TooManyRowsException when the qualifiers leave more than one row.
		String result = null;
		String sql = new StringBuffer("SELECT refext")
			.append("  FROM t_individu")
			.append(" WHERE refindividu = ?")
			.append("   AND societe = ?")
			.append("   AND ( ? IS NULL OR refext2 = ? )")
			.append("   AND ( ? IS NULL OR refext3 = ? )") // LOOK OUT should pass value if exists else null won't work.
			.toString();
		logger.info(new StringBuilder()
			.append("Gonna get the external reference of type [").append(type).append("]")
			.append(" of ").append(refindividu).append(" (searching with ").append(refext2).append("/").append(refext3).append(")")
			.toString());
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			logger.debug(str.substituteSQLBindings(sql, new Object[] {
						refindividu, type, refext2, refext2, refext3, refext3
					}));
			pstmt = transaction().prepareStatement(sql);
			pstmt.setString(1, refindividu);
			pstmt.setString(2, type);
			pstmt.setString(3, refext2);
			pstmt.setString(4, refext2);
			pstmt.setString(5, refext3);
			pstmt.setString(6, refext3);
			rs = pstmt.executeQuery();
			if (rs.next()) {
				result = rs.getString(1);
				if (rs.next()) {
					throw new TooManyRowsException("external reference of type " + type);
				}
			}
		} finally {
			jdbc.close(rs);
			jdbc.close(pstmt);
		}
		logger.info("For " + refindividu + " got external reference of type [" + type + "]"
						+ " (searching with " + refext2 + "/" + refext3 + ") -> " + result);
		return result;
	}

	@Override
	public String toString() {
		// The property map is printed after the class name; the log lines in createNew, findByPK
		// and findMatching rely on this text.
		return "Individu" + properties();
	}

	
	/**
	 * Pure comparison against a fixed reference literal with no database access; a null argument
	 * returns false.
	 */
	public static boolean isEtude(String refindividu) {
		boolean result = false;
		if ("INT00000".equals(refindividu)) {
			result = true;
		}
		return result;
	}
	
	
	/**
	 * Runs the full findByPK query and load, including its info log, just to test for a row.
	 */
	public static boolean exists(String buyerRef) throws SQLException {
			Individu ind = Individu.findByPK(buyerRef);
		  return (null != ind);
	}
}
