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

public class Information extends GeneralBusinessObject {

  private static Logger logger = Logger.getLogger(Information.class);

  private static Set mands = new HashSet();
  private static Set valids = new HashSet();

  static {
    mands.add("refinfo");
    mands.add("dtsaisie_dt");
    mands.add("refemetteur");
    mands.add("encodeur");

    valids.add("refinfo");
    valids.add("refext2");
    valids.add("typedoc");
    valids.add("dtsaisie_dt");
    valids.add("refemetteur");
    valids.add("encodeur");
    valids.add("libelinfo");
    valids.add("devise");
    valids.add("devise_dos");
  }

  public Information() {
    this(new HashMap());
  }

  public Information(Map props) {
    super(mands, valids);
    setProperties(props);
  }

  /**
   * Effects : creates a new instance of this BO with the given attributes.
   * 
   * @param props Default values substituted automatically: refinfo (if
   *            blank) = id from the id server, dtsaisie_dt (if blank) =
   *            SYSDATE, createur (if blank) = runner
   * @throws IllegalArgumentException if not all mandatory fields are set
   * @return Information
   * @throws SQLException if DB or id factory server is not available
   */
  public static Information createNew(Map props) throws SQLException {
    Information inf = new Information(props);

    // key in case such not supplied
    if (prm.isEmpty(inf.getProperty("refinfo"))) {
      // The id server is asked only when refinfo is empty. Any exception from it becomes an
      // SQLException with its cause dropped.
      String refinfo = null;
      try {
        refinfo = IdFactory.getInformationId();
      } catch (Exception e) {
        throw new SQLException("Failed to obtain id form the id server");
      }
      inf.setProperty("refinfo", refinfo);
    }

    // other defaults
    if (prm.isEmpty(inf.getProperty("dtsaisie_dt"))) inf.setProperty("dtsaisie_dt", "%I%SYSDATE");
    if (prm.isEmpty(inf.getProperty("createur"))) inf.setProperty("createur", runner());

    // mandatory check
    if (!inf.isAllMandatorySet())
      throw new IllegalArgumentException("Not all manditory "
              + "fields are given values in " + "Information.createNew");

    // perform all that is needed for insert
    PreparedStatement pstmt = null;
    try {
      String sql = inf.prepareInsertSQL("g_information");
      logger.debug("sql = " + sql);
      pstmt = inf.prepareInsertStatement(sql);
      int r = pstmt.executeUpdate();
      // Any row count other than exactly one, zero included, fails the insert.
      if (r != 1) {
        throw new SQLException("More than 1 row inserted!!!");
      }
    } catch (SQLException e) {
      logger.error("--oo FAILED to create " + inf);
      throw e;
    } finally {
      jdbc.close(pstmt);
    }

    // return newly created instance
    logger.info("|BO Created|-> " + inf);
    return inf;
  }

  /**
   * Required : none Effect : Looks for an instance of such BO with the given
   * ref returns that instance. null if not found. If more, a
   * TooManyRowsException is raised
   */
  public static Information findByRef(String refinfo) throws SQLException {
    Information result = new Information();

    String sql = "SELECT * FROM g_information WHERE refinfo = ?";
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    try {
      pstmt = transaction().prepareStatement(sql);
      pstmt.setString(1, refinfo);

      rs = pstmt.executeQuery();
      if (rs.next()) {
        result.loadByResultSet(rs);

        // A second row means refinfo is not unique. TooManyRowsException is raised instead of
        // returning the first row.
        if (rs.next()) {
          throw new TooManyRowsException(new StringBuffer("More than g_information").append(" returned for ").append("refinfo = ").append(refinfo).toString());
        }
      }
      // no rows fetched
      else {
        // null means not found, so callers must check for it.
        result = null;
      }
    } catch (SQLException e) {
      logger.error("--oo while searching for " + refinfo + " got: " + e.getMessage());
      // Only the message text survives. SQLState, vendor code and cause are lost.
      throw new SQLException("while searching for " + refinfo + " got: " + e.getMessage());
    } finally {
      jdbc.close(rs);
      jdbc.close(pstmt);
    }

    if (prm.isEmpty(result)) {
      logger.info("Piece " + refinfo + " NOT FOUND");
    } else {
      logger.info("for " + refinfo + " found -> " + result);
    }

    return result;
  }

  public String toString() {
    return "Information" + properties();
  }

}
