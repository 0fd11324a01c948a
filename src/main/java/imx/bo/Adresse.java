/*
 * Reads and writes rows of the g_adresse table and checks address type codes in v_domaine.
 * createNew fills default values, then inserts a row; update rewrites rows matched on refindividu
 * and str5; listByIndividu turns each matching row into an Adresse. Each instance is a property
 * map handled by GeneralBusinessObject, built with the shared mands and valids sets. All SQL runs
 * on the connection from transaction(), and every statement and result set is closed in a finally
 * block.
 */
package imx.bo;

import imx.util.jdbc;
import imx.util.str;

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

public class Adresse extends GeneralBusinessObject {

	/**
	 * Shared by every instance and passed to the base constructor; the static block puts
	 * refindividu in both sets, and it is their only entry.
	 */
	private static Set mands = new HashSet();
	private static Set valids = new HashSet();
	private static final String NOMENCLATURE_TYPE_ADDRESS = "typadr";

	static {
		mands.add("refindividu");
		valids.add("refindividu");
	}

	/**
	 * Used by listByIndividu to get an empty object before loadByResultSet fills it from the
	 * current row.
	 */
	private Adresse() {
		this(new HashMap());
	}

	private Adresse(Map props) {
		super(mands, valids);
		setProperties(props);
	}

	/**
	 * Fails before any database work when refindividu is unset. Defaults are only applied to keys
	 * the caller left unset, so values the caller passes always win.
	 */
	public static Adresse createNew(Map props) throws SQLException {
		Adresse result = new Adresse(props);
		if (!result.isSet("refindividu")) {
			throw new SQLException("Refindividu is null in Adresse.createNew()");
		}
		if (!result.isSet("str5")) result.setProperty("str5", "D");
		if (!result.isSet("createur")) result.setProperty("createur", runner());
		if (!result.isSet("dtcrea_dt")) result.setProperty("dtcrea_dt", "%I%SYSDATE");
		// user and date of the last modification
		if (!result.isSet("str4")) result.setProperty("str4", runner());
		if (!result.isSet("dtmajadr_dt")) result.setProperty("dtmajadr_dt", "%I%SYSDATE");
		logger.debug("Going to insert new " + result);
		PreparedStatement pstmt = null;
		try {
			pstmt = result.prepareInsertStatement(result.prepareInsertSQL("g_adresse"));
			// Any count other than exactly one inserted row is turned into an SQLException; it is
			// logged and rethrown by the catch below.
			if (pstmt.executeUpdate() != 1) {
				throw new SQLException("Unable to insert the Adresse " + result);
			}
			result = new Adresse(props);
		} catch (SQLException e) {
			logger.error("Failed to create " + result);
			throw e;
		} finally {
			jdbc.close(pstmt);
		}
		logger.info("|BO Created|-> " + result);
		return result;
	}

	/**
	 * The restriction set holds refindividu and str5. The same set and updateIfNull go to both the
	 * SQL builder and the statement binder, so the text and its bindings come from the same
	 * inputs. Returns the driver's row count, so 0 means no row matched.
	 */
	public static int update(Map props, boolean updateIfNull) throws SQLException {
		int cnt = 0;

		Adresse address = new Adresse(props);
		// user and date of the last modification
		if (!address.isSet("str4")) address.setProperty("str4", runner());
		if (!address.isSet("dtmajadr_dt")) address.setProperty("dtmajadr_dt", "%I%SYSDATE");

		Set restrictionSet = new HashSet();
		restrictionSet.add("refindividu");
		restrictionSet.add("str5");
		
		
		String sql = address.prepareUpdateSQL(restrictionSet, "g_adresse", updateIfNull);
		PreparedStatement pstmt = address.prepareUpdateStatement(restrictionSet, sql, updateIfNull);

		try {
			cnt = pstmt.executeUpdate();
		} finally {
			jdbc.close(pstmt);
		}
		return cnt;
	}

	/**
	 * Returns an empty list when no row matches. str4 and dtmajadr_dt are not in the column list,
	 * so loaded objects lack them.
	 */
	public static List listByIndividu(String refindividu) throws SQLException {
		logger.info("Looking for Individu " + refindividu);
		List res = new ArrayList();
		String sql = "SELECT refindividu " +
			"      , adr1, adr2, adr3, adr4, str5 " +
			"      , cp, ville, pays " +
			"      , tel1, tel2, tel3, telex, telecop " +
			"      , dtcrea_dt, createur " +
			" FROM g_adresse WHERE refindividu = ?";
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = transaction().prepareStatement(sql);
			pstmt.setString(1, refindividu);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				Adresse adr = new Adresse();
				adr.loadByResultSet(rs);
				res.add(adr);
			}
		} finally {
			jdbc.close(rs);
			jdbc.close(pstmt);
		}
		logger.info("For " + refindividu + " found -> " + res);
		return res;
	}
	/**
	 * Returns true if address type is defined in v_domaine table
	 **/
	 public static boolean isAddressTypeDefined(String addressAbrev, String addressName) throws SQLException {
		boolean addressTypeDefined = false;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String sql = new StringBuffer()
					.append("SELECT COUNT(1)")
					.append("  FROM v_domaine")
					.append(" WHERE type = ? ")
					.append("   AND abrev = ? ")
					.append("   AND valeur = ? ")
				.toString();
		try {
			logger.info("Going to search address type " + addressName);
			logger.debug(str.substituteSQLBindings(sql, new Object [] {NOMENCLATURE_TYPE_ADDRESS, addressAbrev, addressName}));
			pstmt = transaction().prepareStatement(sql);
			pstmt.setString(1, NOMENCLATURE_TYPE_ADDRESS);
			pstmt.setString(2, addressAbrev);
			pstmt.setString(3, addressName);
			rs = pstmt.executeQuery();
			// COUNT(1) yields one row, so this is true only when at least one v_domaine entry
			// matches all three bindings.
			if (rs.next() && rs.getInt(1) > 0) {
				addressTypeDefined = true;
			}
		} finally {
			jdbc.close(rs);
			jdbc.close(pstmt);
		}
		logger.info("Address type " + addressName + " found -> " + addressTypeDefined);		
		return addressTypeDefined;
	 }

	
	
	/**
	 * Static fields initialize in textual order, and the static block above does no logging. The
	 * logger is therefore set before any method can run.
	 */
	private static Logger logger = Logger.getLogger(Adresse.class);

	public String toString() {
		return "Adresse{" + super.toString() + "}";
	}

}
