/*
 * Inserts a row into g_telephone for an individual and a phone type such as the TYPE_ constants.
 * When the caller leaves them unset, createNew fills createur from runner(), dtcreation_dt with
 * the string "%I%SYSDATE" and validite with "O". It then checks that refindividu and typetel are
 * present, inserts the row, and returns an object rebuilt from the caller's original properties.
 */
package imx.bo;

import imx.util.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/***
* Wrapper for the table g_telephone.
*/
public class Telephone extends GeneralBusinessObject {
	/** Standard logger.*/
	private static final Logger logger
		= Logger.getLogger(Telephone.class);

	/** Holds the mandatory properties. */
	private static final Set mands = new HashSet();
	/** Holds all valid fields. */
	private static final Set valids = new HashSet();
	static {
		// mandatorys
		mands.add("refindividu");
		mands.add("typetel");
		// valids
		valids.add("numtel");
		valids.add("libelle");
		valids.add("validite");
		valids.add("createur");
		valids.add("dtcreation_dt");
	}

	/***
	* Creates a Telephone with the given properties.
	* @param props the properties
	*/
	private Telephone(Map props) {
		super(mands, valids);
		// A null map is replaced by an empty one, so createNew(null) works with an empty property
		// set instead of a null map.
		setProperties(null != props ? props : new HashMap());
	}

	public static final String TYPE_AUTRE    = "AUTRE";
	public static final String TYPE_BUR      = "BUR";
	public static final String TYPE_DOM      = "DOM";
	public static final String TYPE_EMAIL    = "EMAIL";
	public static final String TYPE_FACTEL_ID= "FACTEL ID";
	public static final String TYPE_FAX      = "FAX";
	public static final String TYPE_GSM      = "GSM";
	public static final String TYPE_IMX_ID   = "IMX ID";
	public static final String TYPE_TELEX    = "TELEX";
	public static final String TYPE_URL      = "URL";

	/***
	* Creates a new Telephone for the given properties.
	* @param props the properties
	* @throws SQLException
	*/
    public static Telephone createNew(Map props) throws SQLException {
    	Telephone result = new Telephone(props);
    	// Defaults are applied only where the caller gave no value, so explicit createur,
    	// dtcreation_dt or validite values are kept.
    	if (!result.isSet("createur")) {
    		result.setProperty("createur", runner());
    	}
    	if (!result.isSet("dtcreation_dt")) {
    		result.setProperty("dtcreation_dt", "%I%SYSDATE");
    	}
    	if (!result.isSet("validite")) {
    		result.setProperty("validite",    "O");
    	}
    	logger.info("Going to insert new " + result);

    	if (!result.isAllMandatorySet()) {
    		throw new IllegalArgumentException(
    			"Not all manditory fields are set in Telephone.createNew");
    	}
    	PreparedStatement pstmt = null;
    	try {
			pstmt = result.prepareInsertStatement(
				result.prepareInsertSQL("g_telephone")
			);
			if (pstmt.executeUpdate() != 1) {
				throw new SQLException("More than 1 row inserted!!!");
			}
			// rebuild from the original properties
			result = new Telephone(props);
    	} catch (SQLException e) {
    		// When the insert fails, result still carries the defaults here.
    		logger.error("Failed to create " + result);
    		throw e;
    	} finally {
    		jdbc.close(pstmt);
    	}
    	logger.info("|BO Created|-> " + result);

    	return result;
    }


	public String toString() {
		return "Telephone{" + super.toString() + "}";
	}

} // class Telephone
