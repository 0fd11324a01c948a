/*
 * Gets new reference strings from the database function newref.f_get_new_reference, one call per
 * request. It uses the connection held by RuntimeContext, closing only its own statement. Each
 * typed getter passes one of the type constants to getId, which logs the request and the response.
 * getDossierId also cuts the result to its first 10 characters.
 */
package imx.bo.stat;

import imx.ctx.RuntimeContext;
import imx.util.jdbc;

import java.sql.CallableStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class IdFactory {

	/**
	 * Type names sent as the argument to newref.f_get_new_reference.
	 */
	public static final String PIECE = "piece";
	public static final String INFORMATION = "information";
	public static final String PAYMENT = "encaiss";
	public static final String DOSSIER = "dossier";
	public static final String REFINDIVIDU = "individu";
	public static final String ELEMFI = "elemfi";
	public static final String REFVARIABLE = "texte";
	public static final String RESULTAT = "resultat";
	public static final String ENREGISTREMENT = "ENREGISTREMENT";
	private static Logger logger = Logger.getLogger( IdFactory.class );
	
	/**
	 * The private constructor blocks instances, so callers use the static methods only.
	 */
	private IdFactory() {
	}

	public static String getId( String type ) throws SQLException {

		CallableStatement cstmt = null;

		// JDBC escape for a function call: the VARCHAR result is registered at index 1 and the
		// type goes in at 2.
		String sql = "{ ? = call newref.f_get_new_reference( ? ) }";

		String result = null;

		logger.info("IdFactory.getId -> Request = '" + type + "'" );
		
		try {
			cstmt = RuntimeContext.getContext().getDatabaseConnection().prepareCall( sql );
			cstmt.registerOutParameter( 1, java.sql.Types.VARCHAR );
			cstmt.setString( 2, type );
			cstmt.execute();
			result = cstmt.getString( 1 );
		} finally {
			jdbc.close( cstmt );
		}

		logger.info("IdFactory.getId -> Response = '" + result + "'" );
		
		return result;
	}

	public static String getDossierId() throws SQLException {
		String id = getId( DOSSIER );
		// substring throws StringIndexOutOfBoundsException if the reference has fewer than 10
		// characters, and NullPointerException if the function returned null.
		return id.substring( 0, 10 );
	}

	public static String getIndividuId() throws SQLException {
		return getId( REFINDIVIDU );
	}

	public static String getPieceId() throws SQLException {
		return getId( PIECE );
	}

	public static String getInformationId() throws SQLException {
		return getId( INFORMATION );
	}

	public static String getMessageId() throws SQLException {
		// Requests the same INFORMATION type as getInformationId.
		return getId( INFORMATION );
	}

	public static String getPaymentId() throws SQLException {
		return getId( PAYMENT );
	}

	public static String getFinancialElementId() throws SQLException {
		return getId( ELEMFI );
	}

	public static String getVariableId() throws SQLException {
		return getId( REFVARIABLE );
	}

	public static String getResultatId() throws SQLException {
		return getId( RESULTAT );
	}

	public static String getEnregistrement() throws SQLException {
		return getId( ENREGISTREMENT );
	}
}
