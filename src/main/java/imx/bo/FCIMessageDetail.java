/*
 * Stores and reads rows of g_fcimessagesdet, the detail lines tied to a message through
 * ref_mess_fci. createNew gives a row a key from ref_fcimessdet_seq when none is set, checks the
 * mandatory keys and inserts the row. findByRef fetches one detail by its own key with SELECT *,
 * while listByMessage returns every detail of one message, with dates and numbers rendered as
 * text. All work runs on the connection from transaction() and closes its statement and result set
 * in finally blocks.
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

public class FCIMessageDetail extends GeneralBusinessObject {

  private static Logger logger = Logger.getLogger(FCIMessageDetail.class);
  
  /**
   * The detail key, the parent message key and detail_type are required before insert, and the
   * valid set holds only these same three names.
   */
  private static Set mands = new HashSet();
  private static Set valids = new HashSet();
  static {
    mands.add("ref_messdet_fci");
    mands.add("ref_mess_fci");
    mands.add("detail_type");
    valids.add("ref_messdet_fci");
    valids.add("ref_mess_fci");
    valids.add("detail_type");
  }
  
  
  public FCIMessageDetail() {
    this(new HashMap());
  }

  public FCIMessageDetail(Map props) {
    super(mands, valids);
    setProperties(props);
  }

  public static FCIMessageDetail createNew(Map props) throws SQLException {
    FCIMessageDetail result = new FCIMessageDetail(props);
    // Only a null key is replaced here, unlike FCIMessage.createNew, which tests with prm.isEmpty.
    // No creator or creation-date defaults are set for details.
    if (result.getProperty("ref_messdet_fci") == null) {
      result.setProperty("ref_messdet_fci", getSequeceNextval("ref_fcimessdet_seq"));
    }

    if (!result.isAllMandatorySet()) {
      throw new IllegalArgumentException("Not all manditory fields are given values in FCIMessageDetail.createNew");
    }
    PreparedStatement pstmt = null;
    try {
      String sql = result.prepareInsertSQL("g_fcimessagesdet");
      logger.trace("sql = " + sql);
      pstmt = result.prepareInsertStatement(sql);
      // Any update count other than one raises SQLException, which is logged with the object and
      // rethrown unchanged.
      if (pstmt.executeUpdate() != 1) {
        throw new SQLException("More than 1 row inserted!!!");
      }
    } catch (SQLException e) {
      logger.error("--oo FAILED to create " + result);
      throw e;
    } finally {
      jdbc.close(pstmt);
    }
    logger.info("|BO Created|-> " + result);
    return result;
  }

  /**
   * refmsg is matched against ref_messdet_fci, the detail's own key, not the parent message key.
   * Returns null when nothing matches, and a second row raises TooManyRowsException.
   */
  public static FCIMessageDetail findByRef(String refmsg) throws SQLException {
    FCIMessageDetail result = new FCIMessageDetail();
    // SELECT * bypasses the TO_CHAR formats that listByMessage applies, so dates and numbers are
    // loaded in whatever form the result set gives.
    String sql = "SELECT * FROM g_fcimessagesdet WHERE ref_messdet_fci = ?";
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    try {
      pstmt = transaction().prepareStatement(sql);
      pstmt.setString(1, refmsg);
      rs = pstmt.executeQuery();
      if (rs.next()) {
        result.loadByResultSet(rs);
        if (rs.next()) {
          throw new TooManyRowsException(new StringBuffer("More than fcimessage detail")
                                             .append(" returned for refmsgdet = ")
                                             .append(refmsg)
                                             .toString());
        }
      } else {
        result = null;
      }  
    } catch (SQLException e) {
      logger.error("--oo while searching for " + refmsg + " got: " + e.getMessage());
      throw new SQLException("while searching for " + refmsg + " got: " + e.getMessage());
    } finally {
      jdbc.close(rs);
      jdbc.close(pstmt);
    }
    // The not-found line is logged when the else branch above has set result to null.
    if (prm.isEmpty(result)) {
      logger.info("FCIMessageDetail " + refmsg + ") NOT FOUND");
    } else {
      logger.info("for " + refmsg + ") found -> " + result);
    }
    return result;
  }

  /**
   * Returns a list, possibly empty but never null, with one object per row whose ref_mess_fci
   * equals refmsg. The rows come in the order the database gives them, since the query has no
   * ORDER BY.
   */
  public static List listByMessage(final String refmsg) throws SQLException {
    List result = new ArrayList();
    // WHERE 1 = 1 lets each condition start with AND. Amounts use a format one integer digit wider
    // than the message table's, and percentages use 'FM99999990.0999', so 2.5 comes back as 2.5
    // and 100 as 100.0.
    String sql = new StringBuffer()
      .append("SELECT ref_messdet_fci")
      .append("     , ref_mess_fci")
      .append("     , detail_type")
      .append("     , buyernr")
      .append("     , buyername")
      .append("     , buyernamecont")
      .append("     , buyerstreet")
      .append("     , buyercity")
      .append("     , buyerstate")
      .append("     , buyerpostcode")
      .append("     , buyercountry")
      .append("     , buyercontactname")
      .append("     , buyertelephone")
      .append("     , buyerfax")
      .append("     , buyeremail")
      .append("     , buyermaininvccy")
      .append("     , buyeraccountnr")
      .append("     , buyerbankname")
      .append("     , buyerbranchname")
      .append("     , doctype")
      .append("     , docnr")
      .append("     , TO_CHAR(docdate, 'yyyy-mm-dd') docdate")
      .append("     , TO_CHAR(docamt, 'FM99999999999999990.00') docamt")
      .append("     , TO_CHAR(docduedate, 'yyyy-mm-dd') docduedate")
      .append("     , TO_CHAR(docvaluedate, 'yyyy-mm-dd') docvaluedate")
      .append("     , netpmtterms")
      .append("     , discount1days")
      .append("     , TO_CHAR(discount1perc, 'FM99999990.0999') discount1perc")
      .append("     , discount2days")
      .append("     , TO_CHAR(discount2perc, 'FM99999990.0999') discount2perc")
      .append("     , pmtcondition")
      .append("     , ordernrref")
      .append("     , invrefnr")
      .append("     , TO_CHAR(invvaluedate, 'yyyy-mm-dd') invvaluedate")
      .append("     , TO_CHAR(invduedate, 'yyyy-mm-dd') invduedate")
      .append("     , docpaid")
      .append("     , invcreditnotenr")
      .append("     , TO_CHAR(invcreditnotedate, 'yyyy-mm-dd') invcreditnotedate")
      .append("     , TO_CHAR(invcreditnoteamt, 'FM99999999999999990.00') invcreditnoteamt")
      .append("     , TO_CHAR(pmtamt, 'FM99999999999999990.00') pmtamt")
      .append("     , TO_CHAR(bankchargeamt, 'FM99999999999999990.00') bankchargeamt")
      .append("     , TO_CHAR(deducamt, 'FM99999999999999990.00') deducamt")
      .append("     , pmttype")
      .append("     , TO_CHAR(pmtdate, 'yyyy-mm-dd') pmtdate")
      .append("     , TO_CHAR(pmtvaluedate, 'yyyy-mm-dd') pmtvaluedate")
      .append("     , TO_CHAR(disputeamt, 'FM99999999999999990.00') disputeamt")
      .append("     , disputereason")
      .append("     , notifyingparty")
      .append("     , action")
      .append("     , instructionstatus")
      .append("     , TO_CHAR(chargebackreassamt, 'FM99999999999999990.00') chargebackreassamt")
      .append("     , chargebackreassreason")
      .append("     , msgnrref")
      .append("     , TO_CHAR(msgdateref, 'yyyy-mm-dd') msgdateref")
      .append("  FROM g_fcimessagesdet")
      .append(" WHERE 1 = 1")
      .append("   AND ref_mess_fci = ?")
      .toString();
    logger.info("Trying to get a list of FCIMessageDetail for " + refmsg);
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    try {
      // The debug line is built from the SQL and refmsg through str.substituteSQLBindings; the
      // executed statement still binds refmsg as a parameter.
      logger.debug(str.substituteSQLBindings(sql, new Object[]{refmsg}));
      pstmt = transaction().prepareStatement(sql);
      pstmt.setString(1, refmsg);
      rs = pstmt.executeQuery();
      while (rs.next()) {
        // A new object is made per row; reusing one would leave every list entry pointing at the
        // same instance.
        FCIMessageDetail m = new FCIMessageDetail();
        m.loadByResultSet(rs);
        result.add(m);
      }
    } catch (SQLException e) {
      // Failures are logged at warn rather than error and rethrown as a new SQLException holding
      // only the message text.
      logger.warn("--oo while searching for details of " + refmsg + " got: " + e.getMessage());
      throw new SQLException("while searching for details of " + refmsg + " got: " + e.getMessage());
    } finally {
      jdbc.close(rs);
      jdbc.close(pstmt);
    }
    logger.info(result.size() + " FCIMessageDetail-s found for -> " + refmsg);
    return result;
  }
  
  @Override
  public String toString() {
    return "FCIMessageDetail" + properties();
  }
}
