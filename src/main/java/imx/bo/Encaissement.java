/*
 * Reads and writes rows of the g_encaissement table through a GeneralBusinessObject subclass whose
 * mandatory and valid field names are built once in a static block and handed to the superclass by
 * every constructor. The static finders prepare a statement on the shared transaction(), bind
 * their parameters, load the first matching row into a new instance with loadByResultSet and
 * return null when nothing matches. createNew fills defaults for the reference, the creator and
 * the day date, checks the mandatory fields and inserts exactly one row. anullate stamps an
 * existing row as cancelled. Statements and result sets are closed in finally blocks, so they are
 * released even when a call throws.
 */
package imx.bo;

import imx.bo.stat.IdFactory;
import imx.util.jdbc;
import imx.util.prm;
import imx.util.str;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class Encaissement extends GeneralBusinessObject {

    //-- Logger
  private static Logger logger = Logger.getLogger(Encaissement.class);

    //-- Encaissement types
  public static final String TYPE_SAENCAISS = "e_saencaiss";
  /**
   * Values stored in typencaiss; findByPK and anullate select a row by its refencaiss together
   * with one of these.
   */
  public static final String TYPE_SADECAISS = "e_sadecaiss";
  public static final String TYPE_SAVDIRECT = "e_savdirect";

  //------------------------------------------------
  // Fields info
  //------------------------------------------------
  private static Set mands = new HashSet();
	/**
	 * Both sets are passed to the superclass constructor as the mandatory and the valid field
	 * names, before any property is set.
	 */
	private static Set valids = new HashSet();
	static {
      // createNew supplies refencaiss itself when it is empty, which leaves typencaiss as the
      // mandatory field the caller must provide.
      mands.add("refencaiss");
      mands.add("typencaiss");
      valids.add("refencaiss");
      valids.add("typencaiss");
      valids.add("refpayeur");
      valids.add("refbenef");
      valids.add("montant_mvt");
      valids.add("devise_mvt");
      valids.add("traite");
      valids.add("refpiece");
      valids.add("refext");
      valids.add("dtreception_dt");
      valids.add("createur");
  }

  /**
   *
   * Creates a new instance of Encaissement
   */
	private Encaissement() {
        // The finders build empty instances this way and then fill them from a result set.
        this(new HashMap());
    }

  private Encaissement(Map props) {
      // The field rules go to the superclass first, so they are in place when setProperties
      // applies the caller's map.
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
      // SYSDATE is evaluated by the database, not the JVM. With isImpaye true the clause reads
      // "SET dtannul_dt = SYSDATE , dtimpaye_dt = SYSDATE WHERE ...". Each fragment carries its
      // own spaces so that the joined SQL stays valid.
      StringBuilder sql = new StringBuilder()
      .append("UPDATE g_encaissement SET   ")
      .append("       dtannul_dt = SYSDATE ");
      if (isImpaye) {
          sql.append("     , dtimpaye_dt = SYSDATE");
      }
      sql.append(" WHERE refdoss = ?          ")
      .append("   AND refencaiss = ?       ")
      .append("   AND typencaiss = ?       ");

      // The update runs on transaction() and no commit is issued here.
      PreparedStatement pstmt = transaction().prepareStatement(sql.toString());
      try {
          pstmt.setString(1, refdoss);
          pstmt.setString(2, refencaiss);
          pstmt.setString(3, type);
          int res;
          // Any count other than 1, including 0 when no row matches, raises SQLException, so a
          // normal return is always 1.
          if ((res = pstmt.executeUpdate()) != 1) {
              throw new SQLException("More than one encaissemen was anullated!");
          }
          return res;
      } finally {
          jdbc.close(pstmt);
      }
  }

    /**
     * Looks up encaissement by value and type
     * @param refdoss  dossier
     * @param type     encanissement/decaisement
     * @param montant  amount of the movement
     * @return Encaissement object or null
     * @throws java.sql.SQLException
     */
  public static Encaissement findByValue(String refdoss, String type, float montant) throws SQLException {
      Encaissement result = null;
      logger.info("Trying to resolve encaissement[" + type + "] in dossier[" + refdoss + "] by value " + montant);

      // Cancelled rows and rows with traite '9' are skipped. A row whose traite is NULL also fails
      // the != test in SQL and is skipped. Newest dtencaiss_dt comes first, so the row read is the
      // most recent live match.
      String sql = new StringBuffer()
          .append("SELECT *                   ")
          .append("  FROM g_encaissement      ")
          .append(" WHERE refdoss = ?         ")
          .append("    AND typencaiss = ?     ")
          .append("    AND montant_mvt = ?    ")
          .append("    AND traite != '9'      ")
          .append("    AND dtannul_dt IS NULL ")
          .append(" ORDER BY dtencaiss_dt DESC")
          .toString();
      PreparedStatement pstmt = null;
      ResultSet rs = null;
      try {
          logger.debug(str.substituteSQLBindings(sql, new Object[] {
                                refdoss, type, montant}));

          pstmt = transaction().prepareStatement(sql);
          pstmt.setString(1, refdoss);
          pstmt.setString(2, type);
          // The amount is bound as the decimal the float prints as, and montant_mvt must equal it.
          pstmt.setBigDecimal(3, new BigDecimal(Float.toString(montant)));
          // For example, 12.5f binds 12.5 and 0.1f binds 0.1, not the float's exact binary
          // expansion 0.100000001490116...
          rs = pstmt.executeQuery();
          // Only the first, newest row is used. Older rows with the same amount are ignored.
          if (rs.next()) {
              result = new Encaissement();
              result.loadByResultSet(rs);
          }
      }
      finally {
          jdbc.close(rs);
          jdbc.close(pstmt);
      }
      // result is null here when nothing matched, and the log then shows "null".
      logger.info("resolved " + type+"[" + montant+"] -> " + result);
      return result;
  }

    /**
     * Find an encaissement by its external reference.
     * 
     * @param refext DT_DOSPAYMREF
     * @return Encaissement or null
     * @throws SQLException if the lookup failed
     */
    public static Encaissement findByFacture(String refext) throws SQLException
    {
        // The instance is created before the SQL because prepareSelects builds the column list
        // from it. The same object is then filled or discarded.
        Encaissement result = new Encaissement();
        PreparedStatement   pstmt = null;
        ResultSet           rs = null;
        // "1 = 1" lets every real condition start with AND.
        String sql =
            new StringBuffer()
            .append("SELECT " )
            .append(result.prepareSelects())
            .append("  FROM g_encaissement")
            .append(" WHERE 1 = 1")
            .append("   AND refext = ?")
            .toString();
        try
        {
            logger.debug(
                str.substituteSQLBindings(sql, new Object[] { refext }));

            pstmt = transaction().prepareStatement(sql);
            pstmt.setString(1, refext);
            rs = pstmt.executeQuery();

            // Only the first row is loaded. Other rows sharing the refext are not read.
            if (rs.next())
            {
                result.loadByResultSet(rs);
            }
            else
            {
                logger.info("--oo Encaissement with refext " + refext + " not found.");
                result = null;
            }
        }
        catch (SQLException e)
        {
            // The error is logged and then rethrown unchanged, so callers still see the original
            // SQLException.
            logger.error("--oo Failed to lookup Encaissement got: " + e.getMessage());
            throw e;
        }
        finally
        {
            jdbc.close(rs);
            jdbc.close(pstmt);
        }
        return result;
    }
    /**
     *
     * @param refext  dos external ref
     * @return Encaissement or null
     * @throws SQLException
     */
    public static Encaissement findByExternalRef(String refext) throws SQLException
    {
        // Runs the same query as findByFacture, with the same column list, null result and
        // logging.
        Encaissement result = new Encaissement();
        PreparedStatement   pstmt = null;
        ResultSet           rs = null;
        String sql =
            new StringBuffer()
            .append("SELECT " )
            .append(result.prepareSelects())
            .append("  FROM g_encaissement")
            .append(" WHERE 1 = 1")
            .append("   AND refext = ?")
            .toString();
        try
        {
            logger.debug(
                str.substituteSQLBindings(sql, new Object[] { refext }));

            pstmt = transaction().prepareStatement(sql);
            pstmt.setString(1, refext);
            rs = pstmt.executeQuery();

            if (rs.next())
            {
                result.loadByResultSet(rs);
            }
            else
            {
                logger.info("--oo Encaissement with refext " + refext + " not found.");
                result = null;
            }
        }
        catch (SQLException e)
        {
            logger.error("--oo Failed to lookup Encaissement got: " + e.getMessage());
            throw e;
        }
        finally
        {
            jdbc.close(rs);
            jdbc.close(pstmt);
        }
        return result;
    }


    /**
     *
     * @param refencaiss refenecence
     * @param typencaiss type
     * @return Ecaissement or null
     * @throws java.sql.SQLException
     */
  public static Encaissement findByPK(String refencaiss, String typencaiss)
                                                throws SQLException {
      // Uses SELECT * instead of prepareSelects. It returns null when no row has this refencaiss
      // and typencaiss pair.
      Encaissement res = null;
      String sql = new StringBuffer()
                  .append("SELECT *              ")
                  .append("  FROM g_encaissement ")
                  .append(" WHERE refencaiss = ? ")
                  .append("   AND typencaiss = ? ")
                  .toString();
      PreparedStatement pstmt = null;
      ResultSet rs = null;
      try {
            pstmt = transaction().prepareStatement(sql);
            pstmt.setString(1, refencaiss);
            pstmt.setString(2, typencaiss);
            rs = pstmt.executeQuery();
            if (rs.next()) {
                res = new Encaissement();
                res.loadByResultSet(rs);
            }
      }
      finally {
            jdbc.close(rs);
            jdbc.close(pstmt);
      }
      logger.info("For "+typencaiss + "[" + refencaiss + "] found -> " + res);
      return res;
  }


  /**
   * @param props Map
   * @throws java.sql.SQLException if db error occur
   * @return created Ecaissement
   * @throws IllegalArgumentException if not all mands set
   */
  public static Encaissement createNew(Map props) throws SQLException {
      // The constructor applies props first, so any values the caller gives for the defaulted
      // fields below are kept.
      Encaissement result = new Encaissement(props);

      // An empty refencaiss is replaced by a fresh id from IdFactory. Any failure there is
      // rethrown as SQLException, so callers only handle one exception type.
      if (prm.isEmpty(result.getProperty("refencaiss"))) {
          try {
                result.setProperty("refencaiss", IdFactory.getPaymentId());
          }
          catch (Exception e) {
              throw new SQLException("Failed to allocate newref for encaissement via id server: " + e.getMessage());
          }
      }
      if (prm.isEmpty(result.getProperty("createur"))) {
          // The creator defaults to runner() when the caller gave none.
          result.setProperty("createur", runner());
      }
      if (prm.isEmpty(result.getProperty("dtjour_dt"))) {
          // datetime insertion
          result.setProperty("dtjour_dt", "%I%SYSDATE");
      }

      // The check comes after the defaults, so a generated refencaiss counts. It throws before any
      // statement is prepared.
      if (!result.isAllMandatorySet()) {
          throw new IllegalArgumentException("Not all mandatory fields set in Encaissement.createNew");
      }
      logger.info("Going to insert new " + result);
      PreparedStatement pstmt = null;
      try {
            //-- no return values planned
            pstmt = result.prepareInsertStatement(result.prepareInsertSQL("g_encaissement"));

            // Any count other than 1 is treated as a failure, and the catch below logs it and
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
        // super.toString() supplies the property values shown in the log lines above.
        return "Ecaissement{" + super.toString() + "}";
    }
}
