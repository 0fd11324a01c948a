/*
 * Inserts and lists rows of g_infoind, which hold text lines tied to an individu through
 * refindividu. Both constructors are private, so objects come only from createNew or
 * listByIndividu. createNew fills in defaults for the creator and the dates, then inserts a single
 * row. listByIndividu loads every row for one refindividu.
 */
package imx.bo;

import imx.util.jdbc;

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

public class Infoind extends GeneralBusinessObject {

  private static Logger logger = Logger.getLogger(Infoind.class);

  /**
   * refindividu is the only mandatory column; the other eight names are accepted but optional.
   */
  private static Set mands = new HashSet();
  private static Set valids = new HashSet();
  static {
    mands.add("refindividu");
    valids.add("refindividu");
    valids.add("lig1");
    valids.add("lig2");
    valids.add("lig3");
    valids.add("dtsaisie_dt");
    valids.add("message");
    valids.add("type");
    valids.add("dt_creation_dt");
    valids.add("createur");
  }

  private Infoind() {
    this(new HashMap());
  }

  private Infoind(Map props) {
    super(mands, valids);
    setProperties(props);
  }

  /**
   * Creates new instance of infoind
   * 
   * @param props Properties {"refindividu", "lig1", "lig2", "lig3",
   *            "dtsaisie_dt", "message", "type", "dt_creation_dt",
   *            "createur"}. The <tt>refindividu</tt> is required
   * @return Infoind
   */
  public static Infoind createNew(Map props) throws SQLException {
    Infoind result = new Infoind(props);

    // mandatory field
    if (!result.isSet("refindividu")) {
      // A missing refindividu is reported as an SQLException, not an IllegalArgumentException, and
      // this happens before any default is filled in.
      throw new SQLException("Refindividu is null in Infoind.createNew()");
    }

    // set defaults if needed
    if (!result.isSet("createur")) {
      // The creator defaults to runner(), and both date columns default to the %I%SYSDATE marker,
      // but only when the caller left them unset.
      result.setProperty("createur", runner());
    }
    if (!result.isSet("dt_creation_dt")) {
      result.setProperty("dt_creation_dt", "%I%SYSDATE");
    }
    if (!result.isSet("dtsaisie_dt")) {
      result.setProperty("dtsaisie_dt", "%I%SYSDATE");
    }

    logger.info("Going to insert new " + result);
    // insert
    PreparedStatement pstmt = null;
    try {
      pstmt = result.prepareInsertStatement(result.prepareInsertSQL("g_infoind"));
      int r = pstmt.executeUpdate();
      // Any update count other than one throws, and the catch below logs it and rethrows it.
      if (r != 1) throw new SQLException("Unable to insert the Infoind " + result);
      // After the insert, the returned object is rebuilt from the caller's props.
      result = new Infoind(props);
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
   * Lists the Infoind entries of the individu with the given ref
   * 
   * @throws SQLException in case of DB error
   */
  public static List listByIndividu(String refindividu) throws SQLException {
    logger.info("Looking for informations on individu -> " + refindividu);
    List res = new ArrayList();

    String sql = new StringBuffer().append("SELECT refindividu").append("     , lig1, lig2, lig3").append("     , dtsaisie_dt").append("     , message").append("     , type").append("     , dt_creation_dt").append("     , createur").append("  FROM g_infoind").append(" WHERE refindividu = ?").toString();

	PreparedStatement pstmt = null;
	ResultSet rs = null;
    // This try has no catch, so a failing query passes its SQLException up unchanged after the
    // finally block closes the result set and statement; when no row matches, the list comes back
    // empty.
    try {
      pstmt = transaction().prepareStatement(sql);
      pstmt.setString(1, refindividu);

      rs = pstmt.executeQuery();
      while (rs.next()) {
        Infoind infoind = new Infoind();
        infoind.loadByResultSet(rs);
        res.add(infoind);
      }
	} finally {
		jdbc.close(rs);
		jdbc.close(pstmt);
	}

      logger.info("For " + refindividu + " found -> " + res);
      return res;
  }

  public String toString() {
    return "Infoind{" + super.toString() + "}";
  }
}
