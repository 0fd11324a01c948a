package imx.bo;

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
* Wrapper for the table t_select.
*/
public class TSelect extends GeneralBusinessObject {
	/** Standard logger.*/
	private static final Logger logger = Logger.getLogger(TSelect.class);
	
	public static final String IFG_EXPORT_DEBREQ = "IFG_EXPORTED_TMP_DB";
	public static final String IFG_IMPORT_DEBREQ = "IFG_IMPORTED_TMP_DB";
	
	public static final String FCI_EXPORT_DEBREQ = "FCI_EXPORTED_TMP_DB";
	public static final String FCI_IMPORT_DEBREQ = "FCI_IMPORTED_TMP_DB";
	
	public static final String FCI_TMPDB_MAPING = "FCI_TMPDB_MAPPING";
	
	/** Holds the mandatory properties. */
	private static final Set mands = new HashSet();
	/** Holds all valid fields. */
	private static final Set valids = new HashSet();
	static {
		// mandatorys
		mands.add("refdoss");
		mands.add("client");
		// valids
		valids.add("refdoss");
		valids.add("client");
	}

	/***
	* Creates an empty TSelect.
	*/
	public TSelect() {
		this(new HashMap());
	}


	/***
	* Creates a TSelect with the given properties.
	* @param props the properties
	*/
	public TSelect(Map props) {
		super(mands, valids);
		setProperties(props);
	}


	/***
	* Creates a new TSelect for the given refdoss and client.
	* @param refdoss the refdoss
	* @param client the client
	* @throws SQLException
	*/
    public static TSelect createNew(
    	String refdoss
      , String client
    ) throws SQLException {
       	Map props = new HashMap();
    	props.put("refdoss", refdoss);
    	props.put("client",  client);

    	return createNew(props);
    }

	/***
	* Creates a new TSelect for the given properties.
	* @param props the properties
	* @throws SQLException
	*/
    public static TSelect createNew(Map props) throws SQLException {
    	// refdoss and client are mandatory. Without them IllegalArgumentException is thrown before
    	// any SQL runs.
    	TSelect result = new TSelect(props);
    	logger.info("Going to insert t_select entry with " + props);

    	if (!result.isAllMandatorySet()) {
    		throw new IllegalArgumentException(
    			"Not all manditory fields are given values in TSelect.createNew");
    	}
    	PreparedStatement pstmt = null;
    	try {
    		String sql = result.prepareInsertSQL("t_select");
			logger.debug("sql = " + sql);
    		pstmt = result.prepareInsertStatement(sql);
			// Any count other than 1 throws, including 0.
			if (pstmt.executeUpdate() != 1) {
				throw new SQLException("More than 1 row inserted!!!");
			}
    	} catch (SQLException e) {
    		// Logs with the stack trace and rethrows the original exception.
    		logger.error("--oo FAILED to create " + result, e);
    		throw e;
    	} finally {
    		jdbc.close(pstmt);
    	}
    	logger.info("|BO Created|-> " + result);

    	return result;
    }

	/**
	 * Looks up a row by its rowid. Returns null when nothing matches; otherwise only the first row
	 * is loaded.
	 */
	public static TSelect findByRef(String rowid) throws SQLException {
		TSelect result = new TSelect();

		String sql = "SELECT * FROM t_select WHERE rowid = ?";

		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = transaction().prepareStatement(sql);
			pstmt.setString(1, rowid);

			rs = pstmt.executeQuery();

			if (rs.next()) {
				result.loadByResultSet(rs);
			} else {
				result = null;
			}
		} catch (SQLException e) {
			logger.error("--oo while searching for " + rowid
				+ " got: " + e.getMessage());
			throw new SQLException("while searching for " + rowid
				+ " got: " + e.getMessage());
		} finally {
			jdbc.close(rs);
			jdbc.close(pstmt);
		}
		if (prm.isEmpty(result)) {
			logger.info("TSelect " + rowid + " NOT FOUND");
		} else {
			logger.info("for " + rowid + " found -> " + result);
		}

		return result;
	}

	public String toString() {
		return "TSelecet" + properties();
	}

} // class TSelect
