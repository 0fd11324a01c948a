/*
 * Maps one row of st_response_prop, keyed by refindividu, to an object of string fields and back.
 * loadByReference queries the row and hands the positioned ResultSet to loadFromResultSet, which
 * copies each column by name through the setters. update and create read the same fields through
 * the getters and bind them as statement parameters. Every database method uses the caller's
 * Connection, never commits, and closes only the statements and result sets it opens.
 */
package imx.bo.stat;

import imx.bo.NoDataFoundException;
import imx.util.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Class DebComResponseProps.java
 */
public class DebComResponseProps {

	public static final int VALIDATE 					= 1;
	public static final int OTHER_INDIVIDUAL 			= 2;
	public static final int INSERT 						= 3;
	public static final int APPLIED_ON_OTHER_INDIVIDUAL = 4;
	public static final int VALIDATED 					= 5;
	public static final int NEW_INDIVIDUAL_CREATED 		= 6;
	public static final int AUTOVALIDATED 				= 7;

	/**
	 * Each of the twelve fields mirrors one column of st_response_prop as a String, including
	 * refindividu, which is the WHERE key for both loading and updating.
	 */
	private String refindividu;
	private String compConfCode;
	private String nameMatchLvl;
	private String streetNbMatchLvl;
	private String streetNameMatchLvl;
	private String cityMatchLvl;
	private String newIndCreated;
	private String refindividuOther;
	private String operationMade;
	private String operationForeseen;
	private String mktCtrlInd;
	private String brInd;

	/**
	 * Load a DebComResponseProps instance from DB.
	 * @param refIndividu String
	 * @param conn Connection
	 * @return DebComResponseProps
	 * @throws SQLException 
	 */
	public static DebComResponseProps loadByReference( String refIndividu, Connection conn ) throws SQLException {

		// Stays null only until a row is found; the no-row case throws instead, so a normal return
		// is never null.
		DebComResponseProps result = null;
		String sql = new StringBuffer()
			.append( "SELECT refindividu    				" )
			.append( "     , comp_conf_code    				" )
			.append( "     , name_match_lvl    				" )
			.append( "     , street_nb_match_lvl   " )
			.append( "     , street_name_match_lvl " )
			.append( "     , city_match_lvl    				" )
			.append( "     , new_ind_created    			" )
			.append( "     , refindividu_other    		" )
			.append( "     , operation_made    			" )
			.append( "     , operation_foreseen    " )
			.append( "     , mkt_ctrl_ind    				" )
			.append( "     , br_ind			    				" )
			.append( "  FROM st_response_prop      " )
			.append( " WHERE refindividu = ?      	" )
			.toString();

		ResultSet rs 			= null;
		PreparedStatement pstmt = null;
		try {
			pstmt = conn.prepareStatement( sql );
			pstmt.setString( 1, refIndividu );
			rs = pstmt.executeQuery();
			// next() moves the cursor onto the first row, which loadFromResultSet needs. Only that
			// row is read, so if several rows share the reference the others are ignored; with no
			// row, NoDataFoundException carries the reference in its message.
			if (!rs.next())
				throw new NoDataFoundException( "DebComResponseProps record not found by reference " + refIndividu );
			result = loadFromResultSet( rs );
		} finally {
			// Runs in finally so the result set and the statement reach jdbc.close whether the
			// query succeeds or throws; the result set goes first because it belongs to the
			// statement.
			jdbc.close( rs );
			jdbc.close( pstmt );
		}

		return result;
	}

	/**
	 * Load a DebComResponseProps instance from a ResultSet Object.
	 * 
	 * @param rs ResultSet
	 * @return DebComResponseProps
	 * @throws SQLException 
	 */
	public static DebComResponseProps loadFromResultSet( ResultSet rs ) throws SQLException {

		// Reads the current row only and never calls next(), so the caller must have positioned
		// the cursor. Any query selecting these column labels works, but a missing label makes
		// getString throw SQLException.
		DebComResponseProps result = new DebComResponseProps();

		// getString returns null for SQL NULL, so empty columns arrive as null fields.
		result.setRefindividu( rs.getString( "refindividu" ) );
		result.setCompConfCode( rs.getString( "comp_conf_code" ) );
		result.setNameMatchLvl( rs.getString( "name_match_lvl" ) );
		result.setStreetNbMatchLvl( rs.getString( "street_nb_match_lvl" ) );
		result.setStreetNameMatchLvl( rs.getString( "street_name_match_lvl" ) );
		result.setCityMatchLvl( rs.getString( "city_match_lvl" ) );
		result.setNewIndCreated( rs.getString( "new_ind_created" ) );
		result.setRefindividuOther( rs.getString( "refindividu_other" ) );
		result.setOperationMade( rs.getString( "operation_made" ) );
		result.setOperationForeseen( rs.getString( "operation_foreseen" ) );
		result.setMktCtrlInd( rs.getString( "mkt_ctrl_ind" ) );
		result.setBrInd( rs.getString( "br_ind" ) );

		return result;
	}
	
	/**
	 * Updates this object to DB
	 * @param conn Connection
	 * @throws SQLException 
	 */
	public void update( Connection conn ) throws SQLException {

		// refindividu appears only in the WHERE clause, so update can't change a row's key;
		// changing that field and calling update targets a different row.
		String sql = new StringBuffer()
			.append( "UPDATE st_response_prop          " )
			.append( "   SET comp_conf_code        = ? " )
			.append( "     , name_match_lvl        = ? " )
			.append( "     , street_nb_match_lvl   = ? " )
			.append( "     , street_name_match_lvl = ? " )
			.append( "     , city_match_lvl        = ? " )
			.append( "     , new_ind_created       = ? " )
			.append( "     , refindividu_other     = ? " )
			.append( "     , operation_made        = ? " )
			.append( "     , operation_foreseen    = ? " )
			.append( "     , mkt_ctrl_ind          = ? " )
			.append( "     , br_ind                = ? " )
			.append( "WHERE refindividu            = ? " )
			.toString();

		PreparedStatement pstmt = null;
		try {
			pstmt = conn.prepareStatement( sql );
			// Indexes follow the order of the SET list: 1 to 11 for the updated columns and 12 for
			// the WHERE key, so adding a column means renumbering the key binding.
			pstmt.setString( 1, getCompConfCode() );
			pstmt.setString( 2, getNameMatchLvl() );
			pstmt.setString( 3, getStreetNbMatchLvl() );
			pstmt.setString( 4, getStreetNameMatchLvl() );
			pstmt.setString( 5, getCityMatchLvl() );
			pstmt.setString( 6, getNewIndCreated() );
			pstmt.setString( 7, getRefindividuOther() );
			pstmt.setString( 8, getOperationMade() );
			pstmt.setString( 9, getOperationForeseen() );
			pstmt.setString( 10, getMktCtrlInd() );
			pstmt.setString( 11, getBrInd() );
			
			pstmt.setString( 12, getRefindividu() );
			// executeUpdate returns the number of matched rows; 0 means no row has this
			// refindividu, which is reported as NoDataFoundException rather than ignored.
			int i = pstmt.executeUpdate();
			if (i == 0)
				throw new NoDataFoundException( "DebComResponseProps record not found to update " + getRefindividu() );

		} finally {
			jdbc.close( pstmt );
		}

	}

	/**
	 * Creates this object to DB
	 * @param conn Connection
	 * @throws SQLException 
	 */
	public void create( Connection conn ) throws SQLException {

		// The column list and the twelve placeholders must stay in the same order, since the
		// bindings below are positional: refindividu is 1 and br_ind is 12.
		String sql = new StringBuffer()
		.append( "INSERT INTO st_response_prop(	" )
		.append( "							refindividu          		" )
		.append( "						, comp_conf_code        		" )
		.append( "						, name_match_lvl        		" )
		.append( "						, street_nb_match_lvl   		" )
		.append( "						, street_name_match_lvl 		" )
		.append( "						, city_match_lvl        		" )
		.append( "						, new_ind_created       		" )
		.append( "						, refindividu_other     		" )
		.append( "						, operation_made        		" )
		.append( "						, operation_foreseen    		" )
		.append( "						, mkt_ctrl_ind          		" )
		.append( "						, br_ind                		" )
		.append( "						)                       		" )
		.append( " VALUES " )
		.append( " (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) " )
		.toString();

		PreparedStatement pstmt = null;
		try {
			pstmt = conn.prepareStatement( sql );
			pstmt.setString( 1, getRefindividu() );
			pstmt.setString( 2, getCompConfCode() );
			pstmt.setString( 3, getNameMatchLvl() );
			pstmt.setString( 4, getStreetNbMatchLvl() );
			pstmt.setString( 5, getStreetNameMatchLvl() );
			pstmt.setString( 6, getCityMatchLvl() );
			pstmt.setString( 7, getNewIndCreated() );
			pstmt.setString( 8, getRefindividuOther() );
			pstmt.setString( 9, getOperationMade() );
			pstmt.setString( 10, getOperationForeseen() );
			pstmt.setString( 11, getMktCtrlInd() );
			pstmt.setString( 12, getBrInd() );
			// A count of 0 from this single-row INSERT becomes NoDataFoundException; a database
			// error such as a violated constraint surfaces instead as the SQLException thrown by
			// executeUpdate.
			int i = pstmt.executeUpdate();
			if (i == 0)
				throw new NoDataFoundException( "DebComResponseProps record can not be inserted " + getRefindividu() );

		} finally {
			jdbc.close( pstmt );
		}

	}	
	
	/*
	 * Getters and setters properties.
	 */

	public String getRefindividu() {
		return refindividu;
	}

	public void setRefindividu( String refindividu ) {
		this.refindividu = refindividu;
	}

	public String getCompConfCode() {
		return compConfCode;
	}

	public void setCompConfCode( String compConfCode ) {
		this.compConfCode = compConfCode;
	}

	public String getNameMatchLvl() {
		return nameMatchLvl;
	}

	public void setNameMatchLvl( String nameMatchLvl ) {
		this.nameMatchLvl = nameMatchLvl;
	}

	public String getStreetNbMatchLvl() {
		return streetNbMatchLvl;
	}

	public void setStreetNbMatchLvl( String streetNbMatchLvl ) {
		this.streetNbMatchLvl = streetNbMatchLvl;
	}

	public String getStreetNameMatchLvl() {
		return streetNameMatchLvl;
	}

	public void setStreetNameMatchLvl( String streetNameMatchLvl ) {
		this.streetNameMatchLvl = streetNameMatchLvl;
	}

	public String getCityMatchLvl() {
		return cityMatchLvl;
	}

	public void setCityMatchLvl( String cityMatchLvl ) {
		this.cityMatchLvl = cityMatchLvl;
	}

	public String getNewIndCreated() {
		return newIndCreated;
	}

	public void setNewIndCreated( String newIndCreated ) {
		this.newIndCreated = newIndCreated;
	}

	public String getRefindividuOther() {
		return refindividuOther;
	}

	public void setRefindividuOther( String refindividuOther ) {
		this.refindividuOther = refindividuOther;
	}

	public String getOperationMade() {
		return operationMade;
	}

	public void setOperationMade( String operationMade ) {
		this.operationMade = operationMade;
	}

	public String getOperationForeseen() {
		return operationForeseen;
	}

	public void setOperationForeseen( String operationForeseen ) {
		this.operationForeseen = operationForeseen;
	}

	public String getMktCtrlInd() {
		return mktCtrlInd;
	}

	public void setMktCtrlInd( String mktCtrlInd ) {
		this.mktCtrlInd = mktCtrlInd;
	}

	public String getBrInd() {
		return brInd;
	}

	public void setBrInd( String brInd ) {
		this.brInd = brInd;
	}


}
