/*
 * Creates, checks, removes and routes alerts of two kinds. "SE" alerts are rows in t_elements with
 * typeelem 'se', handled here with plain SQL. "NONSE" alerts and the choice of recipient are
 * handed to functions of the ftr_int database package through CallableStatement. createAlertSE
 * checks for an active duplicate only when asked to. The full createAlertNONSE always checks
 * isAlertNONSEPresent first and stops if a match exists. Every method takes its statement from
 * transaction() and closes it in finally, leaving commit to the caller.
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.apache.log4j.Logger;

public class Alert extends GeneralBusinessObject {
	
    private static Logger logger = Logger.getLogger(Alert.class);
    
	/**
	 * None of these int or String codes is read by the methods of this class; they are exposed for
	 * callers.
	 */
	public static final int TYPE_SE = 1;
	public static final int TYPE_NONSE = 2;
	
	public static final String TYPE_MANUAL_ACTION = "4";
	public static final String TYPE_ATTENTE = "A"; 
	public static final String TYPE_CESSION = "C"; 
	public static final String TYPE_PAIEMENT = "E"; 
	public static final String TYPE_ELEMFIN = "F"; 
	public static final String TYPE_INDIVIDU = "I"; 
	public static final String TYPE_LIMITE = "L"; 
	
	public static final String TYPE_INFORMATION = "N";
	public static final String TYPE_PLAN = "P"; 
	public static final String TYPE_MESSAGE_FCI = "B";
	public static final String TYPE_MESSAGE_IFG = "M";
	public static final String TYPE_ELEM_FINANCIER = "Q"; 
	public static final String TYPE_LITIGE = "G";
	
	public static final String CAPERSO_INTERFACE = "3"; 
	
	/**
	 * When prm.isEmpty reports the map empty, a fresh HashMap is used, so setProperties always
	 * gets a map. Both mandatory and valid sets are empty.
	 */
	protected Alert(Map props) {
		super(new HashSet(), new HashSet());
		if (prm.isEmpty(props)) props = new HashMap();
		setProperties(props);
	}

	/**
	 * libelle is compared with LIKE, so wildcards in theAlertSE widen the match. Only rows with
	 * actif = 'o' count.
	 */
	public static boolean isAlertSEAlreadyActive(String theAlertSE, String refdoss) throws SQLException {
        boolean result = false;
        logger.debug("Going to check if  '" + theAlertSE + "' is already actve for dossier " + refdoss);
		String sql = new StringBuffer()
					.append("SELECT COUNT(1)")
					.append("  FROM t_elements")
					.append(" WHERE typeelem = 'se'")
					.append("   AND actif = 'o'")
					.append("   AND refdoss = ?")
					.append("   AND libelle LIKE ?")
                .toString();
		// The substituted SQL string is built only when trace logging is on.
		if(logger.isTraceEnabled()) logger.trace(str.substituteSQLBindings(sql, new Object[] {refdoss, theAlertSE}));
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		int cnt;
		try {
			pstmt = transaction().prepareStatement(sql);
			pstmt.setString(1, refdoss);
			pstmt.setString(2, theAlertSE);
			rs = pstmt.executeQuery();
			// The result is not checked here because COUNT(1) always returns one row.
			rs.next();
			cnt = rs.getInt(1);
			if (cnt > 0) result = true;
		} finally {
			jdbc.close(rs);
			jdbc.close(pstmt);
		}
		logger.info("Found " + cnt + " elemets with libelle " + theAlertSE + " for refdoss " + refdoss);
		return result;
	}


	/**
	 * Runs the same query as isAlertSEAlreadyActive but returns the number itself; 0 if no row
	 * comes back.
	 */
	public static int getCountAlertSEAlreadyActive(String theAlertSE, String refdoss) throws SQLException {
		int result = 0;
		logger.info("Going to check if  '" + theAlertSE + "' is already actve for dossier " + refdoss);
		String sql = new StringBuffer()
			.append("SELECT COUNT(1)")
			.append("  FROM t_elements")
			.append(" WHERE typeelem = 'se'")
			.append("   AND actif = 'o'")
			.append("   AND refdoss = ?")
			.append("   AND libelle LIKE ?")
		.toString();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = transaction().prepareStatement(sql);
			pstmt.setString(1, refdoss);
			pstmt.setString(2, theAlertSE);
			rs = pstmt.executeQuery();
			if (rs.next()) {
				result = rs.getInt(1); 
			}
		} finally {
			jdbc.close(rs);
			jdbc.close(pstmt);
		}
		logger.info("Found " + result + " elemets with libelle " + theAlertSE + " for refdoss " + refdoss);
		return result;
	}
	
	/**
	 * Returns how many rows were retyped. Unlike the checks above, the actif column is not
	 * filtered, so inactive matching rows are retyped too.
	 */
	public static int removeAlertSE(String theAlertSE, String refdoss) throws SQLException {
		PreparedStatement pstmt = null;
		// the alert rows are kept, only retyped from 'se' to 'an'
		String sql = new StringBuffer()
					.append("UPDATE t_elements")
					.append("   SET typeelem = 'an', abrev = 'se'")
					.append(" WHERE typeelem = 'se'")
					.append("   AND refdoss = ?")
					.append("   AND libelle LIKE ?")
                .toString();
		int result = 0;		
		try {
            logger.info("Going to remove Alert SE '" + theAlertSE + "' from dossier " + refdoss);
            logger.debug(str.substituteSQLBindings(sql, new Object [] {refdoss, theAlertSE}));
			pstmt = transaction().prepareStatement(sql);
			pstmt.setString(1, refdoss);
			pstmt.setString(2, theAlertSE);
			result = pstmt.executeUpdate();
		} finally {
			jdbc.close(pstmt);
		}
		logger.info("-o AlertSE '" + theAlertSE + "' removed from dossier " + refdoss);
		return result;
	}

	/**
	 * Same as the four-argument form with no refperson, which is later resolved through
	 * Dossier.getAM, and with duplicates allowed.
	 */
	public static int createAlertSE(String theAlert, String refdoss) throws SQLException {
		return createAlertSE(theAlert, null, refdoss, true);
	}

	public static int createAlertSE(String theAlert, String refdoss, boolean isMoreThanOneActiveAllowed) throws SQLException {
		return createAlertSE(theAlert, null, refdoss, isMoreThanOneActiveAllowed);
	}

	public static int createAlertSE(String theAlert, String refperson, String refdoss) throws SQLException {
		return createAlertSE(theAlert, refperson, refdoss, true);
	}
	
	/**
	 * When duplicates are not allowed and an active match exists, it returns 0 without inserting
	 * anything.
	 */
	public static int createAlertSE(String theAlert, String refperson, String refdoss, boolean isMoreThanOneActiveAllowed) throws SQLException {
		if (!isMoreThanOneActiveAllowed) {
			if (isAlertSEAlreadyActive(theAlert, refdoss)) return 0;
		}
		// INSERT ... SELECT produces a row only when theAlert is a valeur of type 'typencour' in
		// v_domaine, and dtlimite_dt adds that row's jrlimite to SYSDATE. With no matching domain
		// row nothing is inserted, so the check below throws.
		String sql = "INSERT INTO t_elements (        refelem           \t    , refdoss           \t    , libelle           \t    , createur          \t    , refperso          \t    , typeelem          \t    , dtsaisie_dt       \t    , dtassoc_dt        \t    , dtlimite_dt       \t    , actif )                SELECT              \t      ?                 \t    , ?                 \t    , ?                 \t    , ?                 \t    , ?                 \t    , 'se'                     , SYSDATE         \t    , SYSDATE           \t    , SYSDATE + jrlimite\t    , 'o'                 FROM v_domaine          WHERE type ='typencour'    AND valeur = ?        ";
		PreparedStatement pstmt = null;

		// An empty refperson falls back to the value Dossier.getAM returns for the dossier.
		if (prm.isEmpty(refperson)) refperson = Dossier.getAM(refdoss);
		
		String refelem;
		try {
			// The id is taken before the insert; any failure is rethrown as SQLException, keeping
			// only the message.
			refelem = IdFactory.getResultatId();
		} catch (Exception e) {
			throw new SQLException("Failed to allocate new ID: " + e.getMessage());
		}
		int result = 0;
		try {
            logger.info("Going to create Alert SE '" + theAlert + "' for gestionaire -> " + refperson);
            logger.debug(str.substituteSQLBindings(sql, new Object [] {refelem, refdoss, theAlert, runner(), refperson, theAlert}));
			pstmt = transaction().prepareStatement(sql);			
			pstmt.setString(1, refelem);
			pstmt.setString(2, refdoss);
			pstmt.setString(3, theAlert);
			pstmt.setString(4, runner());
			pstmt.setString(5, refperson);
			// The sixth binding repeats theAlert because it filters v_domaine.valeur in the
			// SELECT.
			pstmt.setString(6, theAlert);
			// Any count other than exactly 1 raises an SQLException.
			if ((result = pstmt.executeUpdate()) != 1) {
				throw new SQLException("failed to insert the alert (" + theAlert + ")"); 
			}
		} finally {
			jdbc.close(pstmt);
		}
		logger.info("-o AlertSE '" + theAlert + "' created.");	
		return result;
	}


	/**
	 * Uses no amount and runner() as the creator.
	 */
	public static void createAlertNONSE(String theAlert, String catperso, String entityRef, String entityType) throws SQLException {
		createAlertNONSE(theAlert, catperso, entityRef, entityType, null, runner());
	}

	public static void createAlertNONSE(String typencour, String catperso, String refentite, String typentite, String montant, String createur) throws SQLException {
		createAlertNONSE(typencour, catperso, refentite, typentite, montant, createur, null, null);
	}

	public static void createAlertNONSE(String typencour, String catperso, String refentite, String typentite, String montant, String createur, String refdoss, String refext) throws SQLException {
		createAlertNONSE(typencour, catperso, refentite, typentite, montant, createur, refdoss, refext, null);
	}

	/**
	 * The duplicate check looks only at typencour, refentite and typentite, so a repeat call with
	 * another catperso or montant is skipped silently. catperso binds to p_refperso.
	 */
	public static void createAlertNONSE(String typencour, String catperso, String refentite, String typentite, String montant, String createur, String refdoss, String refext, String refcofactor) throws SQLException {
		
		String sql = "{? = call ftr_int.alert_nonse_create( p_alert       => ?                                    , p_entityref   => ?                                    , p_entitytype  => ?                                    , p_amount      => ?                                    , p_refperso    => ?                                    , p_createur    => ?                                    , p_refdoss     => ?                                    , p_refext      => ?                                    , p_refcofactor => ?)}                                                      ";

		CallableStatement cstmt = null;
		if (isAlertNONSEPresent(typencour, refentite, typentite)) {
			logger.info("Alert [" + typencour + "] already there - skipping.");
			return;
		}
		
		logger.debug("Going to create AlertNONSE '" + typencour + "' for gestionaire " + catperso);
		if(logger.isTraceEnabled()) logger.trace(str.substituteSQLBindings(sql, new Object [] {"\u003Aresult", typencour, refentite, typentite, montant, catperso, createur, refdoss, refext, refcofactor}));
		try {
			cstmt = transaction().prepareCall(sql);
			cstmt.registerOutParameter(1, Types.VARCHAR);
			cstmt.setString(2, typencour);
			cstmt.setString(3, refentite);
			cstmt.setString(4, typentite);
			cstmt.setString(5, montant);	
			cstmt.setString(6, catperso);
			cstmt.setString(7, createur);
			cstmt.setString(8, refdoss);
			cstmt.setString(9, refext);
			cstmt.setString(10, refcofactor);
			cstmt.execute();
			// The function's VARCHAR result is read but not kept; the method returns nothing.
			cstmt.getString(1);
			} finally {
  				jdbc.close(cstmt);
			}
		logger.info("-o AlertNONSE '" + typencour + "' of type " + typentite + " created for entity " + refentite);
	}


	/**
	 * The database function takes typentite, refentite, theAlert, which is the reverse of this
	 * method's parameter order. A result above 0 gives true.
	 */
	public static boolean isAlertNONSEPresent(String theAlert, String refentite, String typentite) throws SQLException {
		boolean result = false;
        logger.debug("Going to check if '" + theAlert + "' is already actve for element of type " + typentite + " and reference " + refentite);
		String sql = "{ ? = call ftr_int.alert_nose_is_active(?, ? , ?)}";
		CallableStatement cstmt = null;
		if(logger.isTraceEnabled()) logger.trace("sql" + str.substituteSQLBindings(sql, new Object [] {typentite, refentite, theAlert}));
		int cnt;
		try {
			cstmt = transaction().prepareCall(sql);
			cstmt.registerOutParameter(1, Types.INTEGER);
			cstmt.setString(2, typentite);
			cstmt.setString(3, refentite);
			cstmt.setString(4, theAlert);
			cstmt.execute();
			cnt = cstmt.getInt(1);
			if (cnt > 0) result = true;
		} finally {
				jdbc.close(cstmt);
		}
        logger.info("Found " + cnt + " alerts '" + theAlert + "' for element of type '" + typentite + "' and reference " + refentite);
		return result;
	}

	/**
	 * Arguments go in as theAlert, refentite, typentite, an order unlike alert_nose_is_active. The
	 * function's integer result is returned and logged as the removed count.
	 */
	public static int removeAlertNONSE(String theAlert, String refentite, String typentite) throws SQLException {
		CallableStatement cstmt = null;
		String sql = "{ ? = call ftr_int.alert_nonse_remove(?, ?, ?) }";
		int result = 0;
		try {
            logger.info("Going to remove alerts NONSE '" + theAlert + "' for element of type " + typentite + " and reference " + refentite);
            logger.debug(str.substituteSQLBindings(sql, new Object [] {"\u003Aresult", theAlert, refentite, typentite}));
			cstmt = transaction().prepareCall(sql);
			cstmt.registerOutParameter(1, Types.INTEGER);
			cstmt.setString(2, theAlert);
			cstmt.setString(3, refentite);
			cstmt.setString(4, typentite);
			cstmt.executeUpdate();
			result = cstmt.getInt(1);
		} finally {
				jdbc.close(cstmt);
		}
        logger.info("Removed " + result + " alerts '" + theAlert + "' for element of type '" + typentite + "' and reference " + refentite);
		return result;
	}
	
	/**
	 * Passes DV.RECIPIENT_CYCLE as the second argument and returns whatever VARCHAR the function
	 * gives back, null included.
	 */
	public static String getCycledAlertHandler(String alert) throws SQLException {
		String refperson = null;
		String sql = "{ ? = call ftr_int.getCyclicRecipient(?, ?) }";
		CallableStatement cstmt = null;
		try {
            logger.info("Looking for next available manager for alert " + alert + " registered in " + DV.RECIPIENT_CYCLE);
            logger.debug(str.substituteSQLBindings(sql, new Object [] {"result", alert, DV.RECIPIENT_CYCLE}));
			cstmt = transaction().prepareCall(sql);
			cstmt.registerOutParameter(1, Types.VARCHAR);
			cstmt.setString(2, alert);
			cstmt.setString(3, DV.RECIPIENT_CYCLE);
			cstmt.execute();
			refperson = cstmt.getString(1);
		} finally {
				jdbc.close(cstmt);
		}	
		logger.info("Next found available recipient for alert " + alert + " is -> " + refperson);
		return refperson;
	}


	/**
	 * The dossier goes first, then the alert and DV.RECIPIENT_CYCLE; the function's VARCHAR is
	 * returned unchanged.
	 */
	public static String decideSEAlertRecipient(String refdoss, String alert) throws SQLException {
		String refperson = null;
		String sql = "{ ? = call ftr_int.getProperAlertRecipient(?, ?, ?) }";
		CallableStatement cstmt = null;
		try {
            logger.info("Looking for apropriate recipient of alert " + alert + " in dossier " + refdoss + " registered in " + DV.RECIPIENT_CYCLE);
            logger.debug(str.substituteSQLBindings(sql, new Object [] {"result", refdoss, alert, DV.RECIPIENT_CYCLE}));
			cstmt = transaction().prepareCall(sql);
			cstmt.registerOutParameter(1, Types.VARCHAR);
			cstmt.setString(2, refdoss);
			cstmt.setString(3, alert);
			cstmt.setString(4, DV.RECIPIENT_CYCLE);
			cstmt.execute();
			refperson = cstmt.getString(1);
		} finally {
				jdbc.close(cstmt);
		}
		logger.info("Apropriate recipient for alert " + alert + " in dossier " + refdoss + " -> " + refperson);
		return refperson;
	}

	/**
	 * Bindings are ordered alert, type, refdoss, DV.AGENDA_NONSE, not in this method's parameter
	 * order. Whatever the function returns, null included, is passed on.
	 */
	public static String decideNONSEAlertRecipient(String refdoss, String alert, String type) throws SQLException {
		String refperson = null;
		String sql = "{ ? = call ftr_int.alert_nonse_decide_recipient(?, ?, ?, ?) }";
		CallableStatement cstmt = null;
		try {
            logger.info("Looing for apropriate recipient of alert '" + alert + "' of type '" + type + "' in dossier -> " + refdoss);			
            logger.debug(str.substituteSQLBindings(sql, new Object [] {"result", alert, type, refdoss, DV.AGENDA_NONSE}));
			cstmt = transaction().prepareCall(sql);
			cstmt.registerOutParameter(1, Types.VARCHAR);
			cstmt.setString(2, alert);
			cstmt.setString(3, type);
			cstmt.setString(4, refdoss);
			cstmt.setString(5, DV.AGENDA_NONSE);
			cstmt.execute();
			refperson = cstmt.getString(1);
		} finally {
				jdbc.close(cstmt);
		}
		logger.info("Appropriate recipient for alert '" + alert + "' of type '" + type + "' in dossier '" + refdoss + "' -> " + refperson);
		return refperson;
	}
}
