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

/**
 * Represents manual operations
 */
public class OpManuel extends GeneralBusinessObject {

  private static Logger logger = Logger.getLogger(OpManuel.class);

  private static Set mands = new HashSet();
  private static Set valids = new HashSet();

  static {
    mands.add("operation");
    mands.add("reference");

    valids.add("operation");
    valids.add("reference");
    valids.add("str1");
    valids.add("str2");
    valids.add("str3");
    valids.add("str4");
    valids.add("str5");
    valids.add("str6");
    valids.add("str7");
    valids.add("mt01");
    valids.add("nb01");
  }

  public OpManuel() {
    this(new HashMap());
  }

  public OpManuel(Map props) {
    super(mands, valids);
    setProperties(props);
  }

  // Requires : none.
  // Effects : creates a new instance of this BO with the given attributes.
  // If given attributes are not enough to create an entry in the database,
  // an IllegalArgumentException is thrown.
  public static OpManuel createNew(Map props) throws SQLException {
    OpManuel result = new OpManuel(props);

    // The raw props are logged before validation, so invalid input still appears in the log.
    logger.info("Going to insert t_opmanuel entry with " + props);

    // operation and reference have no defaults here, so the caller must set both.
    if (!result.isAllMandatorySet()) {
      // check if all mandatory fields are set
      // if not - exception!!!
      throw new IllegalArgumentException("Not all manditory fields are given values in OpManuel.createNew");
    }

    // perform all that is needed for insert
    PreparedStatement pstmt = null;
    try {
      String sql = result.prepareInsertSQL("t_opmanuel");
      logger.debug("sql = " + sql);
      pstmt = result.prepareInsertStatement(sql);
      int r = pstmt.executeUpdate();
      // Any row count other than exactly one, zero included, is treated as a failure.
      if (r != 1) {
        throw new SQLException("More than 1 row inserted!!!");
      }
    } catch (SQLException e) {
      logger.error("--oo FAILED to create " + result);
      throw e;
    } finally {
      jdbc.close(pstmt);
    }

    // return newly created instance
    logger.info("|BO Created|-> " + result);
    return result;
  }

  // Required : none
  // Effect : Looks for an instance of such BO with the given rowid
  // returns that instance. null if not found.
  public static OpManuel findByRef(String rowid) throws SQLException {
    OpManuel result = new OpManuel();

    // A rowid matches at most one row, so unlike the other finders there is no second-row check.
    // The caller must pass a rowid string read from t_opmanuel.
    String sql = "SELECT * FROM t_opmanuel WHERE rowid = ?";
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    try {
      pstmt = transaction().prepareStatement(sql);
      pstmt.setString(1, rowid);

      rs = pstmt.executeQuery();
      if (rs.next()) {
        result.loadByResultSet(rs);
      }
      // no rows fetched
      else {
        // null means not found, so callers must check for it.
        result = null;
      }
    } catch (SQLException e) {
      logger.error("--oo while searching for " + rowid + " got: " + e.getMessage());
      // The rethrown exception keeps only the message, not the SQLState, code or cause.
      throw new SQLException("while searching for " + rowid + " got: " + e.getMessage());
    } finally {
      jdbc.close(rs);
      jdbc.close(pstmt);
    }

    if (prm.isEmpty(result)) {
      logger.info("OpManuel " + rowid + " NOT FOUND");
    } else {
      logger.info("for " + rowid + " found -> " + result);
    }

    return result;
  }

  public String toString() {
    return "OpManuel" + properties();
  }
}
