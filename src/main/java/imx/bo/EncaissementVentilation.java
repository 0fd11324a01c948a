/*
 * Reads and creates rows of the g_ventilenc table, each tied to a g_encaissement row by refencaiss
 * and to a dossier by refdoss. The field rules sit in static sets given to GeneralBusinessObject
 * by every constructor. listByEncaissement loads all rows for one refencaiss, and createNew fills
 * defaults, checks mandatory fields and inserts one row on the shared transaction(). anullate
 * works on g_encaissement, not on this table, by delegating to Encaissement.
 */
package imx.bo;

import imx.util.jdbc;
import imx.util.prm;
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

public class EncaissementVentilation extends GeneralBusinessObject {

    //-- Logger
  private static Logger logger = Logger.getLogger(EncaissementVentilation.class);

    //-- Encaissement types
  public static final String TYPE_SAENCAISS = "e_saencaiss";
  /**
   * The same values as the type constants in Encaissement.
   */
  public static final String TYPE_SADECAISS = "e_sadecaiss";
  public static final String TYPE_SAVDIRECT = "e_savdirect";

  //------------------------------------------------
  // Fields info
  //------------------------------------------------
	private static Set mands = new HashSet();
	private static Set valids = new HashSet();
	static {
      // Both references are mandatory and createNew fills in neither, so the caller must supply
      // refencaiss and refdoss.
      mands.add("refencaiss");
      mands.add("refdoss");
      valids.add("refencaiss");
      valids.add("refdoss");
      valids.add("refelemfi");
      valids.add("montant_mvt");
      valids.add("devise_mvt");
      valids.add("traite");
      valids.add("refclient");
      valids.add("comptabilise");
      valids.add("interface");
  }


  /**
   *
   * Creates a new instance of EncaissementVentilation
   */
	private EncaissementVentilation() {
        // Used by listByEncaissement to get an empty instance for each row it loads.
        this(new HashMap());
    }

  private EncaissementVentilation(Map props) {
      super(mands, valids);
      setProperties(props);
    }

  /**
   * 
   * @param refencaiss  Type_DT_ENTITYREF
   * @param type DT_TYPEENCAISS e_saencaiss - encaissement sur avoir, e_sadecaiss - decaissement par un avoir
   * @return number of rows updated
   * @throws java.sql.SQLException  if some problem happens
   */
  public static int anullate(String refdoss, String refencaiss, String type, boolean isImpaye)
                                                                throws SQLException {
      // The same update of g_encaissement as Encaissement.anullate.
      return Encaissement.anullate(refdoss, refencaiss, type, isImpaye);
  }


    /**
     *
     * @param refencaiss Encaissement
     * @return  List of ventilation
     * @throws java.sql.SQLException
     */
  public static List listByEncaissement(String refencaiss)
                                                throws SQLException {
      // The list is empty, never null, when no row matches. With no ORDER BY, its order is
      // whatever the database returns.
      List result = new ArrayList();
      String sql = new StringBuffer()
                  .append("SELECT *             ")
                  .append("  FROM g_ventilenc   ")
                  .append(" WHERE refencaiss = ?")
                  .toString();
      PreparedStatement pstmt = null;
      ResultSet rs = null;
      try {
          logger.debug(str.substituteSQLBindings(sql, new Object[] {refencaiss}));
          pstmt = transaction().prepareStatement(sql);
          pstmt.setString(1, refencaiss);
          rs = pstmt.executeQuery();
          // One new instance per row, so the list holds every matching row rather than just the
          // first.
          while(rs.next()) {
            EncaissementVentilation ev = new EncaissementVentilation();
            ev.loadByResultSet(rs);
            result.add(ev);
          }
      }
      finally {
            jdbc.close(rs);
            jdbc.close(pstmt);
      }
      logger.info("for " + refencaiss + " found -> " + result);
      return result;
  }

  /**
   * 
   * @param props Map
   * @throws java.sql.SQLException if db error occur
   * @return created EncaissementVentilation
   * @throws IllegalArgumentException if not all mands set
   */
  public static EncaissementVentilation createNew(Map props) throws SQLException {
      EncaissementVentilation result = new EncaissementVentilation(props);


      // interface and createur default to runner() when empty. Values given in props are kept.
      if (prm.isEmpty(result.getProperty("interface"))) {
          result.setProperty("interface", runner());
      }
      if (prm.isEmpty(result.getProperty("createur"))) {
          result.setProperty("createur", runner());
      }
      // Runs after the defaults and before any SQL, so a missing refencaiss or refdoss fails
      // without touching the database.
      if (!result.isAllMandatorySet()) {
          throw new IllegalArgumentException("");
      }
      logger.info("Going to insert new " + result);
      PreparedStatement pstmt = null;
      try {
            //-- no return values planned
            pstmt = result.prepareInsertStatement(result.prepareInsertSQL("g_ventilenc"));

            // Any count other than 1 is turned into SQLException, which the catch below logs and
            // rethrows.
            if (pstmt.executeUpdate() != 1) {
                throw new SQLException("More than 1 row inserted!!!");
            }
      }
      catch (SQLException e) {
                logger.error("--oo FAILED to create " + result);
                throw e;
      }
      finally {
            jdbc.close(pstmt);
      }
      logger.info("|BO Created|-> " + result);
      return result;
  }


  /**
   * Just for debugging purposes
   * @return String
   */
  @Override
  public String toString() {
      // Unlike Encaissement.toString, no braces wrap the superclass text.
      return "EncaissementVentilation " + super.toString();
  }
}
