/*
 * Creates and looks up rows of g_variable keyed by reftexte. createNew fills reftexte from
 * IdFactory and numero with "1" when they are empty, requires variable from the caller, and
 * inserts through the inherited builders. findByRef returns the single matching row, returns null
 * when there is none, and fails when reftexte matches more than one row.
 */
package imx.bo;

import imx.bo.stat.IdFactory;
import imx.util.jdbc;
import imx.util.prm;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/***
* Wrapper for the table g_variable.
*/
public class Variable extends GeneralBusinessObject {
	/** Standard logger.*/
	private static final Logger logger
		= Logger.getLogger(Variable.class);

	/** Holds the mandatory properties. */
	private static final Set mands = new HashSet();
	/** Holds all valid fields. */
	private static final Set valids = new HashSet();
	static {
		// mandatorys
		mands.add("reftexte");
		mands.add("variable");
		mands.add("numero");
		// valids
		valids.add("reftexte");
		valids.add("variable");
		valids.add("numero");
	}

	/***
	* Creates an empty Variable.
	*/
	public Variable() {
		this(new HashMap());
	}

	/***
	* Creates a Variable with the given properties.
	* @param props the properties
	*/
	public Variable(Map props) {
		super(mands, valids);
		setProperties(props);
	}

	/***
	* Creates a new Variable for the given properties.
	* @param props the properties
	* @throws SQLException
	*/
    public static Variable createNew(Map props) throws SQLException {
    	logger.info("Going to create new Variable for "
    		+ props);

    	Variable result = new Variable(props);

		// A new id is drawn only when the caller supplied none, so a given reftexte is inserted as
		// it is.
		if (prm.isEmpty(result.getProperty("reftexte"))) {
			String reftexte;
			try {
				reftexte = IdFactory.getVariableId();
			} catch (Exception e) {
				throw new SQLException("Failed to obtain id"
					+ " form the id server");
			}
			result.setProperty("reftexte", reftexte);
		}

		if (prm.isEmpty(result.getProperty("numero"))) {
			result.setProperty("numero", "1");
		}

    	// After the two defaults only variable can still be missing, so this throws
    	// IllegalArgumentException when the caller did not supply it.
    	if (!result.isAllMandatorySet()) {
    		throw new IllegalArgumentException(
    			"Not all manditory fields are given values in Variable.createNew");
    	}

    	PreparedStatement pstmt = null;
    	try {
    		String sql = result.prepareInsertSQL("g_variable");
			logger.debug("sql = " + sql);
    		pstmt = result.prepareInsertStatement(sql);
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
	* Returns the Variable found by its reftexte.
	* @param reftexte the reftexte
	* @throws SQLException
	*/
	public static Variable findByRef(String reftexte) throws SQLException {
		Variable result = new Variable();

		String sql = "SELECT * FROM g_variable WHERE reftexte = ?";

		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = transaction().prepareStatement(sql);
			pstmt.setString(1, reftexte);

			rs = pstmt.executeQuery();

			if (rs.next()) {
				result.loadByResultSet(rs);
				// A second row means reftexte is not unique here; the first row is already loaded,
				// but the method throws instead of returning it.
				if (rs.next()) {
					throw new TooManyRowsException(
						new StringBuffer()
							.append("More than g_variable")
							.append(" returned for reftexte = ")
							.append(reftexte)
							.toString()
					);
				}
			} else {
				result = null;
			}
		} catch (SQLException e) {
			// TooManyRowsException is an SQLException, so it is caught here too and rethrown as a
			// plain SQLException carrying its message, and callers cannot catch it by its own
			// type.
			logger.error("--oo while searching for " + reftexte
				+ " got: " + e.getMessage());
			throw new SQLException("while searching for " + reftexte
				+ " got: " + e.getMessage());
		} finally {
			jdbc.close(rs);
			jdbc.close(pstmt);
		}
		if (prm.isEmpty(result)) {
			logger.info("Piece " + reftexte + " NOT FOUND");
		} else {
			logger.info("for " + reftexte + " found -> " + result);
		}

		return result;
	}

	public String toString() {
		return "Variable" + properties();
	}

} // class Variable
