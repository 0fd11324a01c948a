/*
 * Reads and writes rows of t_di_req and wraps calls to routines of the debCom package. Rows are
 * loaded either by refreq or by the refindividu and typereq pair; both queries hand the positioned
 * ResultSet to loadFromResultSet. update and create bind the fields through the getters, with
 * update keyed on refreq. The static wrappers pass their arguments straight to debCom and return
 * its integer result where the routine is a function. Every method uses the caller's Connection
 * and closes only the statements and result sets it opens.
 */
package imx.bo.stat;

import imx.bo.NoDataFoundException;
import imx.util.jdbc;
import imx.util.str;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Class DebtorCommunicationRequest.java
 */
public class DebtorCommunicationRequest {

	/**
	 * Status codes are strings, matching the String status field, so compare them with equals
	 * rather than as numbers.
	 */
	public static final String STATUS_UNPROCESSED 		= "0";
	public static final String STATUS_SENT 						= "1";
	public static final String STATUS_UNABLE_TO_SEND	= "2";
	public static final String STATUS_BLACKLISTED 		= "3";
	public static final String STATUS_PROCESSED_KO 		= "4";
	public static final String STATUS_PROCESSED_OK 		= "5";
	public static final String STATUS_NONE_FOUND 			= "6";
	public static final String STATUS_POSTPROCESS_KO 	= "7";
	public static final String STATUS_COMPLETE  			= "99";
	
	public static final String PROVIDER_DNB 					= "DNB";
	public static final String PROVIDER_EH 						= "EH";
	public static final String PROVIDER_COFACE 				= "COFACE";
	public static final String PROVIDER_ATRADIUS 			= "ATRADIUS";
	public static final String PROVIDER_WM 						= "WM";


	/**
	 * refReq is a long, bound with setLong in update and create but passed as text to
	 * loadByReference.
	 */
	private long refReq;
	private String typeReq;
	private String refIndividu;
	private String policyId;
	private String status;
	/**
	 * creaionDate maps the creaion_dt column; that spelling is used in every query here, so a
	 * rename must change the Java and SQL together.
	 */
	private Timestamp creaionDate;
	private Timestamp sendDate;
	/**
	 * sendCount is a primitive int, so a NULL send_count reads back as 0 and is written back as 0,
	 * never as NULL.
	 */
	private int sendCount;
	private Timestamp responseDate;
	private String responseCode;
	private String responseMessage;

	/**
	 * Loads a DebtorCommunicationRequest instance from DB.
	 * @param refReq String
	 * @param conn Connection
	 * @return DebtorCommunicationRequest
	 * @throws SQLException 
	 */
	public static DebtorCommunicationRequest loadByReference( String refReq, Connection conn ) throws SQLException {

		DebtorCommunicationRequest result = null;
		String sql = new StringBuffer()
			.append( "SELECT refreq              " )
			.append( "     , typereq             " )
			.append( "     , refindividu         " )
			.append( "     , policy_id           " )
			.append( "     , status              " )
			.append( "     , creaion_dt          " )
			.append( "     , send_dt             " )
			.append( "     , send_count          " )
			.append( "     , response_dt         " )
			.append( "     , response_code       " )
			.append( "     , response_message    " )
			.append( "  FROM t_di_req            " )
			.append( " WHERE refreq = ?          " )
			.toString();

		ResultSet rs 						= null;
		PreparedStatement pstmt = null;
		try {
			pstmt = conn.prepareStatement( sql );
			// The reference arrives as a String and is bound with setString against refreq,
			// leaving the conversion to a number to the database.
			pstmt.setString( 1, refReq );
			rs = pstmt.executeQuery();
			if (!rs.next())
				throw new NoDataFoundException( "Request record not found by reference " + refReq );
			result = loadFromResultSet( rs );
		} finally {
			// Runs in finally, so both objects reach jdbc.close even when the query or the no-row
			// check throws.
			jdbc.close( rs );
			jdbc.close( pstmt );
		}

		return result;
	}

	/**
	 * Loads a DebtorCommunicationRequest instance from DB.
	 * @param refindividu String
	 * @param typereq String
	 * @param conn Connection
	 * @return DebtorCommunicationRequest
	 * @throws SQLException 
	 */
	public static DebtorCommunicationRequest loadByPK( String refindividu, String typereq, Connection conn ) throws SQLException {

		DebtorCommunicationRequest result = null;
		String sql = new StringBuffer()
			.append( "SELECT refreq              " )
			.append( "     , typereq             " )
			.append( "     , refindividu         " )
			.append( "     , policy_id           " )
			.append( "     , status              " )
			.append( "     , creaion_dt          " )
			.append( "     , send_dt             " )
			.append( "     , send_count          " )
			.append( "     , response_dt         " )
			.append( "     , response_code       " )
			.append( "     , response_message    " )
			.append( "  FROM t_di_req            " )
			.append( " WHERE refindividu = ?     " )
			.append( "   AND typereq = ?         " )
			.toString();

		ResultSet rs 						= null;
		PreparedStatement pstmt = null;
		try {
			pstmt = conn.prepareStatement( sql );
			pstmt.setString( 1, refindividu );
			pstmt.setString( 2, typereq );
			rs = pstmt.executeQuery();
			// Only the first row is read. The query has no ORDER BY, so if several rows share the
			// refindividu and typereq pair, which one is returned is not fixed.
			if (!rs.next())
				throw new NoDataFoundException( "Request record not found by PK " + refindividu + " / " + typereq );
			result = loadFromResultSet( rs );
		} finally {
			jdbc.close( rs );
			jdbc.close( pstmt );
		}

		return result;
	}

	/**
	 * Loads an instance from a ResultSet object.
	 * 
	 * @param rs ResultSet
	 * @return DebtorCommunicationRequest
	 * @throws SQLException 
	 */
	public static DebtorCommunicationRequest loadFromResultSet( ResultSet rs ) throws SQLException {

		DebtorCommunicationRequest result = new DebtorCommunicationRequest();

		// getLong and getInt return 0 for SQL NULL, so a null refreq or send_count becomes 0 here,
		// while the timestamps and strings come back as null.
		result.setRefReq( rs.getLong( "refreq" ) );
		result.setTypeReq( rs.getString( "typereq" ));
		result.setRefIndividu( rs.getString( "refindividu" ));
		result.setPolicyId( rs.getString( "policy_id" ));
		result.setStatus( rs.getString( "status" ));
		result.setCreaionDate( rs.getTimestamp( "creaion_dt" ));
		result.setSendDate( rs.getTimestamp( "send_dt" ));
		result.setSendCount( rs.getInt( "send_count" ));
		result.setResponseDate( rs.getTimestamp( "response_dt" ));
		result.setResponseCode( rs.getString( "response_code" ));
		result.setResponseMessage( rs.getString( "response_message" ));
		
		return result;
	}
	
	/**
	 * Updates this object to DB
	 * @param conn Connection
	 * @throws SQLException 
	 */
	public void update( Connection conn ) throws SQLException {

		// Every column except refreq is rewritten, so a field left null on an object built by hand
		// overwrites the stored value with NULL; load the row first to change only some fields.
		String sql = new StringBuffer()
			.append( "UPDATE t_di_req            " )
			.append( "   SET typereq          = ?" )
			.append( "     , refindividu      = ?" )
			.append( "     , policy_id        = ?" )
			.append( "     , status           = ?" )
			.append( "     , creaion_dt       = ?" )
			.append( "     , send_dt          = ?" )
			.append( "     , send_count       = ?" )
			.append( "     , response_dt      = ?" )
			.append( "     , response_code    = ?" )
			.append( "     , response_message = SUBSTR(?, 1, 200)" )
			.append( " WHERE refreq           = ?" )
			.toString();

		PreparedStatement pstmt = null;
		try {
			pstmt = conn.prepareStatement( sql );
			pstmt.setString( 1, getTypeReq() );
			pstmt.setString( 2, getRefIndividu() );
			pstmt.setString( 3, getPolicyId() );
			pstmt.setString( 4, getStatus() );
			pstmt.setTimestamp( 5, getCreaionDate() );
			pstmt.setTimestamp( 6, getSendDate() );
			pstmt.setInt( 7, getSendCount() );
			pstmt.setTimestamp( 8, getResponseDate() );
			// response_code and response_message pass through str.substr before binding.
			// response_message is also limited in the SQL by SUBSTR(?, 1, 200), which keeps at
			// most its first 200 characters: a 250-character message is stored as its first 200.
			pstmt.setString( 9, str.substr( getResponseCode(), 0, 49) );
			pstmt.setString( 10, str.substr( getResponseMessage(), 0, 199) );
			pstmt.setLong( 11, getRefReq() );
			
			// 0 means no row with this refreq exists.
			int i = pstmt.executeUpdate();
			if (i == 0)
				throw new NoDataFoundException( "Request record not found to update " + getRefReq() );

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

		// refreq is inserted as given, so the caller supplies it; nothing here generates it. Only
		// response_message is limited, by SUBSTR in the VALUES list, while response_code is bound
		// as is.
		String sql = new StringBuffer()
		.append( "INSERT INTO t_di_req (                  " )
		.append( "   refreq                               " )
		.append( " , typereq                              " )
		.append( " , refindividu                          " )
		.append( " , policy_id                            " )
		.append( " , status                               " )
		.append( " , creaion_dt                           " )
		.append( " , send_dt                              " )
		.append( " , send_count                           " )
		.append( " , response_dt                          " )
		.append( " , response_code                        " )
		.append( " , response_message)                    " )
		.append( "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, SUBSTR(?, 1, 200))" )
		.toString();
		

		PreparedStatement pstmt = null;
		try {
			pstmt = conn.prepareStatement( sql );
			// Positional bindings 1 to 11 follow the column list, with 11 feeding the SUBSTR
			// wrapper.
			pstmt.setLong( 1, getRefReq() );
			pstmt.setString( 2, getTypeReq() );
			pstmt.setString( 3, getRefIndividu() );
			pstmt.setString( 4, getPolicyId() );
			pstmt.setString( 5, getStatus() );
			pstmt.setTimestamp( 6, getCreaionDate() );
			pstmt.setTimestamp( 7, getSendDate() );
			pstmt.setInt( 8, getSendCount() );
			pstmt.setTimestamp( 9, getResponseDate() );
			pstmt.setString( 10, getResponseCode() );
			pstmt.setString( 11, getResponseMessage() );
			
			// A count of 0 from the insert becomes NoDataFoundException.
			int i = pstmt.executeUpdate();
			if (i == 0)
				throw new NoDataFoundException( "Request record not found to update " + getRefReq() );

		} finally {
			jdbc.close( pstmt );
		}

	}

	/**
	 * Calls debCom.updateFromProviderData for the given provider data.
	 * 
	 * @param provider a String, the provider name. 
	 * @param refIndividu a String, the debtor ID.
	 * @param st_reference a String, the provider reference.
	 * @param conn a Connection object.
	 * @throws SQLException 
	 */
	public static void updateFromProviderData( String provider, String refIndividu, String st_reference, Connection conn ) throws SQLException {
		
		CallableStatement cstmt = null;

		// JDBC escape syntax for a procedure call with three IN parameters. Nothing is read back,
		// so any effect stays in the database, and errors arrive as SQLException from execute.
		String sql = "{ call debCom.updateFromProviderData( ?, ?, ? ) }";

		try {
			cstmt = conn.prepareCall( sql );
			cstmt.setString( 1, provider );
			cstmt.setString( 2, refIndividu );
			cstmt.setString( 3, st_reference );
			cstmt.execute();
		} finally {
			jdbc.close( cstmt );
		}
	}

	/**
	 * Calls debCom.attachDebtorID to attach the provider ID to the debtor.
	 * 
	 * @param provider
	 * @param refindividu
	 * @param st_refindividu
	 * @param conn
	 * @throws SQLException 
	 */
	public static void attachDebtorID( String provider, String refindividu, String st_refindividu, Connection conn ) throws SQLException { 

		CallableStatement cstmt = null;
		
		// The same three-argument procedure-call form as updateFromProviderData, with no value
		// read back.
		String sql = "{ call debCom.attachDebtorID( ?, ?, ? ) }";

		try {
			cstmt = conn.prepareCall( sql );
			cstmt.setString( 1, provider );
			cstmt.setString( 2, refindividu );
			cstmt.setString( 3, st_refindividu );
			cstmt.execute();
		} finally {
			jdbc.close( cstmt );
		}
	}
	
	/**
	 * Runs the debtor search process for the specified policy or an individual.
	 * 
	 * @param provider
	 * @param refindividu
	 * @param refpiece_police
	 * @param refindividu_fac
	 * @param autoValidate
	 * @param forceRun
	 * @param conn
	 * @return int result of debCom.runDebtorComProc
	 * @throws SQLException 
	 */
	public static int runDebtorSearchProcess( String provider, 
			                                      String refindividu,
			                                      String refpiece_police,
			                                      String refindividu_fac,
			                                      int autoValidate,
			                                      int forceRun,
			                                      Connection conn ) throws SQLException {

		int result = 0;
		CallableStatement cstmt = null;

		// Uses the PL/SQL "? :=" form, with the function result registered as INTEGER at index 1,
		// so the inputs start at index 2. The last two ints go through sys.diutil.int_to_bool,
		// which turns them into PL/SQL booleans that JDBC can't bind directly. Pass 0 for false
		// and 1 for true.
		String sql = "{ call ? := debCom.runDebtorComProc( ?, ?, ?, ?, sys.diutil.int_to_bool(?), sys.diutil.int_to_bool(?)) }";

		try {
			cstmt = conn.prepareCall( sql );
			cstmt.registerOutParameter( 1, java.sql.Types.INTEGER );
			cstmt.setString( 2, provider );
			cstmt.setString( 3, refindividu );
			cstmt.setString( 4, refpiece_police );
			cstmt.setString( 5, refindividu_fac );
			cstmt.setInt( 6, autoValidate );
			cstmt.setInt( 7, forceRun );
			cstmt.execute();
			
			// getInt reads the function's return value after execute; a NULL return reads as 0,
			// the same as the initial value.
			result = cstmt.getInt( 1 );
		} finally {
			jdbc.close( cstmt );
		}	
		
		return result;
	}

	/**
	 * Calls debCom.debComProcComplete for the given provider and individual.
	 * 
	 * @param provider
	 * @param refindividu
	 * @param conn
	 * @return int result of debCom.debComProcComplete
	 * @throws SQLException 
	 */
	public static int debtorSearchComplete( String provider, String refindividu, Connection conn ) throws SQLException {

		int result = 0;
		CallableStatement cstmt = null;

		// Function form again: the INTEGER result is at index 1, and provider and refindividu are
		// at 2 and 3.
		String sql = "{ call ? := debCom.debComProcComplete( ?, ? ) }";

		try {
			cstmt = conn.prepareCall( sql );
			cstmt.registerOutParameter( 1, java.sql.Types.INTEGER );
			
			cstmt.setString( 2, provider );
			cstmt.setString( 3, refindividu );
			cstmt.execute();
			
			result = cstmt.getInt( 1 );
		} finally {
			jdbc.close( cstmt );
		}	
		
		return result;
	}
	
	/*
	 * Getters and setters properties.
	 */

	public long getRefReq() {
		return refReq;
	}

	public void setRefReq( long refReq ) {
		this.refReq = refReq;
	}

	public String getTypeReq() {
		return typeReq;
	}

	public void setTypeReq( String typeReq ) {
		this.typeReq = typeReq;
	}

	public String getRefIndividu() {
		return refIndividu;
	}

	public void setRefIndividu( String refIndividu ) {
		this.refIndividu = refIndividu;
	}

	public String getPolicyId() {
		return policyId;
	}

	public void setPolicyId( String policyId ) {
		this.policyId = policyId;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus( String status ) {
		this.status = status;
	}

	public Timestamp getCreaionDate() {
		return creaionDate;
	}

	public void setCreaionDate( Timestamp creaionDate ) {
		this.creaionDate = creaionDate;
	}

	public Timestamp getSendDate() {
		return sendDate;
	}

	public void setSendDate( Timestamp sendDate ) {
		this.sendDate = sendDate;
	}

	public int getSendCount() {
		return sendCount;
	}

	public void setSendCount( int sendCount ) {
		this.sendCount = sendCount;
	}

	public Timestamp getResponseDate() {
		return responseDate;
	}

	public void setResponseDate( Timestamp responseDate ) {
		this.responseDate = responseDate;
	}

	public String getResponseCode() {
		return responseCode;
	}

	public void setResponseCode( String responseCode ) {
		this.responseCode = responseCode;
	}

	public String getResponseMessage() {
		return responseMessage;
	}

	public void setResponseMessage( String responseMessage ) {
		this.responseMessage = responseMessage;
	}
}
