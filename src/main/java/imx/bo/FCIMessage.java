/*
 * Stores and reads rows of the g_fcimessages table through the inherited property accessors.
 * createNew fills in a sequence-generated key, the creating user and a creation marker, checks the
 * mandatory keys, then inserts exactly one row. findByRef reads a single row by reference and
 * message type, with its dates and numbers rendered as text. setStatus updates status, error text
 * and dossier on an existing row without building an object. All statements run on the connection
 * returned by transaction(), and each statement and result set is closed in a finally block.
 */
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

/** BO representing an FCI message
 *
 */
public class FCIMessage extends GeneralBusinessObject {

  private static Logger logger = Logger.getLogger(FCIMessage.class);
  
  /**
   * setStatus stores these codes in msginfo_status; for example, STATUS_ERROR writes "6". Nothing
   * in this class reads them back or checks that a passed status is one of them.
   */
  public static final String STATUS_INCOMPLETE = "1";
  public static final String STATUS_READYTOSEND = "2";
  public static final String STATUS_SENT = "3";
  public static final String STATUS_RECIEVED = "4";
  public static final String STATUS_RETRIEVED = "5";
  public static final String STATUS_ERROR = "6";
  public static final String STATUS_ONHOLD = "7";
  /**
   * STATUS_INPROCESS uses "99", outside the 1 to 7 run of the other codes.
   */
  public static final String STATUS_INPROCESS = "99";

  /**
   * Both sets are handed to the superclass constructor: mands holds the keys that createNew
   * requires before inserting, and valids the accepted property names. Here mands is a subset of
   * valids. Both are filled once in the static block and shared by every instance.
   */
  private static Set mands = new HashSet();
  private static Set valids = new HashSet();
  static {
    mands.add("ref_mess_fci");
    mands.add("refdoss");
    mands.add("messagetype");
    valids.add("ref_mess_fci");
    valids.add("refdoss");
    valids.add("messagetype");
    valids.add("creator");
    valids.add("message_direction");
    valids.add("msgdate");
  }
  
  /**
   * An empty map gives an object with no properties set, which findByRef then fills from a result
   * set.
   */
  public FCIMessage() {
    this(new HashMap());
  }

  /**
   * The static sets are already filled here because class initialisation completes before any
   * constructor runs.
   */
  public FCIMessage(Map props) {
    super(mands, valids);
    setProperties(props);
  }

  /**
   * Defaults are applied before the mandatory check, so a caller may omit ref_mess_fci, but
   * refdoss and messagetype must come from props. Example: props {refdoss=D1, messagetype=X} gets
   * the next value of ref_fcimessages_seq as its key, runner() as creator and the marker string as
   * dt_creation; then one row is inserted and the same object is returned.
   */
  public static FCIMessage createNew(Map props) throws SQLException {
    FCIMessage result = new FCIMessage(props);
    if (prm.isEmpty(result.getProperty("ref_mess_fci"))) {
      result.setProperty("ref_mess_fci", getSequeceNextval("ref_fcimessages_seq"));
    }
    // creator is tested only against null, unlike the key above, so any non-null creator passed in
    // props is kept unchanged.
    if (result.getProperty("creator") == null) {
      result.setProperty("creator", runner());
    }
    // The marker string is stored as the property value rather than a Java date; how it reaches
    // the SQL is left to the inherited insert helpers.
    if (prm.isEmpty(result.getProperty("dt_creation"))) {
      result.setProperty("dt_creation", "%I%SYSDATE");
    }
    
    // Failing this check raises IllegalArgumentException before any statement is prepared, so
    // nothing is written.
    if (!result.isAllMandatorySet()) {
      throw new IllegalArgumentException("Not all manditory fields are given values in FCIMessage.createNew");
    }
    PreparedStatement pstmt = null;
    try {
      String sql = result.prepareInsertSQL("g_fcimessages");
      // Logged at trace level only, so enabling trace for this logger shows every insert
      // statement.
      logger.trace("sql = " + sql);
      pstmt = result.prepareInsertStatement(sql);
      // Any update count other than one raises SQLException. The catch below logs the object and
      // rethrows the same exception, and the finally closes the statement on both paths.
      if (pstmt.executeUpdate() != 1) {
        throw new SQLException("More than 1 row inserted!!!");
      }
    } catch (SQLException e) {
      logger.error("--oo FAILED to create " + result);
      throw e;
    } finally {
      jdbc.close(pstmt);
    }
    // Reached only after a one-row insert; the returned object carries the generated key and the
    // defaults set above.
    logger.info("|BO Created|-> " + result);
    return result;
  }

  /**
   * Looks up one message by ref_mess_fci and messagetype, both bound as strings. Returns a loaded
   * object, or null when no row matches; a second matching row raises TooManyRowsException.
   */
  public static FCIMessage findByRef(String refmsg, String msgType) throws SQLException {
    FCIMessage result = new FCIMessage();
    // Dates come back as yyyy-mm-dd text and numbers through TO_CHAR with FM, so values arrive
    // without padding. Amounts keep two decimals (0.5 gives 0.50), and percentages keep one to
    // four decimals (12.5 gives 12.5). A value with more integer digits than its format allows
    // comes back as a run of # characters. dt_creation and dt_export are selected without TO_CHAR
    // and keep their column type.
    String sql = new StringBuffer()
    .append("SELECT ")
    .append("       ref_mess_fci")
    .append("     , refdoss")
    .append("     , messagetype")
    .append("     , messagesubtype")
    .append("     , TO_CHAR(msgdate, 'yyyy-mm-dd') msgdate")
    .append("     , msgfunction")
    .append("     , TO_CHAR(factagreemsigned, 'yyyy-mm-dd') factagreemsigned")
    .append("     , TO_CHAR(requestdate, 'yyyy-mm-dd') requestdate")
    .append("     , requestnr")
    .append("     , TO_CHAR(replydate, 'yyyy-mm-dd') replydate")
    .append("     , prelcreditassessnr")
    .append("     , origreqnr")
    .append("     , creditcovernr")
    .append("     , TO_CHAR(origreqdate, 'yyyy-mm-dd') origreqdate")
    .append("     , revisionnr")
    .append("     , doctype")
    .append("     , origdocnr")
    .append("     , TO_CHAR(origdocdate, 'yyyy-mm-dd') origdocdate")
    .append("     , origdoccurrency")
    .append("     , invbatchnr")
    .append("     , TO_CHAR(invbatchdate, 'yyyy-mm-dd') invbatchdate")
    .append("     , invbatchcurrency")
    .append("     , TO_CHAR(totamtinvoices, 'FM999999999999990.00') totamtinvoices")
    .append("     , TO_CHAR(totamtcreditnotes, 'FM999999999999990.00') totamtcreditnotes")
    .append("     , pmtbatchnr")
    .append("     , TO_CHAR(pmtbatchdate, 'yyyy-mm-dd') pmtbatchdate")
    .append("     , pmtbatchcurrency")
    .append("     , disputenr")
    .append("     , TO_CHAR(dateorigindispute, 'yyyy-mm-dd') dateorigindispute")
    .append("     , disputecurrency")
    .append("     , disputestatus")
    .append("     , TO_CHAR(datesettlementdispute, 'yyyy-mm-dd') datesettlementdispute")
    .append("     , invcreditnotenr")
    .append("     , TO_CHAR(invcreditnotedate, 'yyyy-mm-dd') invcreditnotedate")
    .append("     , pmtmethod")
    .append("     , invcreditnotecurrency")
    .append("     , TO_CHAR(invcreditnoteamt, 'FM999999999999990.00') invcreditnoteamt")
    .append("     , remitnr")
    .append("     , remitcurrency")
    .append("     , TO_CHAR(remitdate, 'yyyy-mm-dd') remitdate")
    .append("     , TO_CHAR(valuedate, 'yyyy-mm-dd') valuedate")
    .append("     , pmtchannel")
    .append("     , terminationreason")
    .append("     , TO_CHAR(datetermination, 'yyyy-mm-dd') datetermination")
    .append("     , instructions")
    .append("     , TO_CHAR(changedate, 'yyyy-mm-dd') changedate")
    .append("     , currency")
    .append("     , msginfo_sendercode")
    .append("     , msginfo_reciever_code")
    .append("     , msginfo_createdby")
    .append("     , ef_factorcode")
    .append("     , ef_factorname")
    .append("     , if_factorcode")
    .append("     , if_factorname")
    .append("     , seller_sellernr")
    .append("     , seller_sellername")
    .append("     , seller_namecont")
    .append("     , seller_street")
    .append("     , seller_city")
    .append("     , seller_state")
    .append("     , seller_postcode")
    .append("     , seller_country")
    .append("     , seller_newsellernr")
    .append("     , seller_newsellername")
    .append("     , seller_sellercompanyregnr")
    .append("     , seller_responseagency")
    .append("     , seldet_businessproduct")
    .append("     , seldet_netpmtterms")
    .append("     , seldet_discount1days")
    .append("     , TO_CHAR(seldet_discount1perc, 'FM9990.0999') seldet_discount1perc")
    .append("     , seldet_discount2days")
    .append("     , TO_CHAR(seldet_discount2perc, 'FM9990.0999') seldet_discount2perc")
    .append("     , seldet_graceperiod")
    .append("     , seldet_invcurrency1")
    .append("     , seldet_invcurrency2")
    .append("     , seldet_invcurrency3")
    .append("     , seldet_invcurrency4")
    .append("     , seldet_invcurrency5")
    .append("     , TO_CHAR(seldet_chargebackperc, 'FM9990.0999') seldet_chargebackperc")
    .append("     , TO_CHAR(seldet_chargebackamt, 'FM999999999999990.00') seldet_chargebackamt")
    .append("     , seldet_chargebackcurrency")
    .append("     , seldet_exptotsellerturnover")
    .append("     , seldet_expnrbuyers")
    .append("     , seldet_expnrinvoices")
    .append("     , seldet_expnrcreditnotes")
    .append("     , seldet_expturnover")
    .append("     , seldet_expotherturnover")
    .append("     , seldet_otherfactors")
    .append("     , seldet_servicerequired")
    .append("     , seldet_normdeliveryterms")
    .append("     , bankdetailsseller_accountnr")
    .append("     , bankdetailsseller_bankname")
    .append("     , bankdetailsseller_branchname")
    .append("     , buyer_buyercompanyregnr")
    .append("     , buyer_responseagency")
    .append("     , buyer_buyernr")
    .append("     , buyer_buyername")
    .append("     , buyer_namecont")
    .append("     , buyer_street")
    .append("     , buyer_city")
    .append("     , buyer_state")
    .append("     , buyer_postcode")
    .append("     , buyer_country")
    .append("     , buyer_directcontact")
    .append("     , buyer_contactname")
    .append("     , buyer_telephone")
    .append("     , buyer_fax")
    .append("     , buyer_email")
    .append("     , buyer_currentbuyernr")
    .append("     , buyer_newbuyernr")
    .append("     , bankdetailsbuyer_accountnr")
    .append("     , bankdetailsbuyer_bankname")
    .append("     , bankdetailsbuyer_branchname")
    .append("     , TO_CHAR(pcd_amtcreditassessreq, 'FM999999999999990.00') pcd_amtcreditassessreq")
    .append("     , pcd_currency")
    .append("     , pcd_netpmtterms")
    .append("     , pcd_discount1days")
    .append("     , TO_CHAR(pcd_discount1perc, 'FM9990.0999') pcd_discount1perc")
    .append("     , pcd_discount2days")
    .append("     , TO_CHAR(pcd_discount2perc, 'FM9990.0999') pcd_discount2perc")
    .append("     , pcd_reason")
    .append("     , pcd_longcreditperioddays")
    .append("     , TO_CHAR(fc_grossturnoverperccommission, 'FM9990.0999') fc_grossturnoverperccommission")
    .append("     , TO_CHAR(fc_pricedoc, 'FM999999999999990.00') fc_pricedoc")
    .append("     , fc_doccurrency")
    .append("     , fc_bankchargeincl")
    .append("     , TO_CHAR(fc_chargeprelcreditassess, 'FM999999999999990.00') fc_chargeprelcreditassess")
    .append("     , fc_chargecurrency")
    .append("     , fc_othercharge")
    .append("     , fc_othercurrency")
    .append("     , ccd_request")
    .append("     , TO_CHAR(ccd_validfrom, 'yyyy-mm-dd') ccd_validfrom")
    .append("     , TO_CHAR(ccd_newcreditcoveramt, 'FM999999999999990.00') ccd_newcreditcoveramt")
    .append("     , ccd_currency")
    .append("     , TO_CHAR(ccd_ownriskamt, 'FM999999999999990.00') ccd_ownriskamt")
    .append("     , TO_CHAR(ccd_ownriskperc, 'FM9990.0999') ccd_ownriskperc")
    .append("     , ccd_netpmtterms")
    .append("     , ccd_discount1days")
    .append("     , TO_CHAR(ccd_discount1perc, 'FM9990.0999') ccd_discount1perc")
    .append("     , ccd_discount2days")
    .append("     , TO_CHAR(ccd_discount2perc, 'FM9990.0999') ccd_discount2perc")
    .append("     , ccd_ordernr")
    .append("     , TO_CHAR(ccd_lateshipmdate, 'yyyy-mm-dd') ccd_lateshipmdate")
    .append("     , TO_CHAR(ccd_creditcoveramt, 'FM999999999999990.00') ccd_creditcoveramt")
    .append("     , ccd_longcreditperioddays")
    .append("     , TO_CHAR(ccd_expirydate, 'yyyy-mm-dd') ccd_expirydate")
    .append("     , TO_CHAR(ccd_currentexpirydate, 'yyyy-mm-dd') ccd_currentexpirydate")
    .append("     , ccd_response")
    .append("     , ccd_reason")
    .append("     , TO_CHAR(ccd_creditcoveramtcheck, 'FM999999999999990.00') ccd_creditcoveramtcheck")
    .append("     , TO_CHAR(adj_invvaluedate, 'yyyy-mm-dd') adj_invvaluedate")
    .append("     , TO_CHAR(adj_invduedate, 'yyyy-mm-dd') adj_invduedate")
    .append("     , adj_netpmtterms")
    .append("     , adj_discount1days")
    .append("     , TO_CHAR(adj_discount1perc, 'FM9990.0999') adj_discount1perc")
    .append("     , adj_discount2days")
    .append("     , TO_CHAR(adj_discount2perc, 'FM9990.0999') adj_discount2perc")
    .append("     , adj_pmtcondition")
    .append("     , adj_ordernrref")
    .append("     , TO_CHAR(ctl_totamtpaid, 'FM999999999999990.00') ctl_totamtpaid")
    .append("     , TO_CHAR(ctl_totamtbankchargededuc, 'FM999999999999990.00') ctl_totamtbankchargededuc")
    .append("     , TO_CHAR(ctl_totamtcleared, 'FM999999999999990.00') ctl_totamtcleared")
    .append("     , ctl_totnrinvoices")
    .append("     , ctl_totnrcreditnotes")
    .append("     , TO_CHAR(ctl_totamt, 'FM999999999999990.00') ctl_totamt")
    .append("     , TO_CHAR(ctl_totamtremitted, 'FM999999999999990.00') ctl_totamtremitted")
    .append("     , beneficiarynr")
    .append("     , beneficiaryname")
    .append("     , sender_membernr")
    .append("     , sender_membername")
    .append("     , sender_contactname")
    .append("     , sender_telephone")
    .append("     , sender_email")
    .append("     , recipient_membernr")
    .append("     , recipient_membername")
    .append("     , recipient_contactname")
    .append("     , recipient_telephone")
    .append("     , recipient_email")
    .append("     , msgtext")
    .append("     , disputereasontext")
    .append("     , actiontext")
    .append("     , TO_CHAR(docdate, 'yyyy-mm-dd') docdate")
    .append("     , TO_CHAR(duedate, 'yyyy-mm-dd') duedate")
    .append("     , dt_creation")
    .append("     , dt_export")
    .append("     , creator")
    .append("     , msginfo_errorcode")
    .append("     , msginfo_errormessage")
    .append("     , message_direction")
    .append("  FROM g_fcimessages")
    .append(" WHERE ref_mess_fci = ?")
    .append("   AND messagetype = ?")
    .toString();
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    try {
      pstmt = transaction().prepareStatement(sql);
      pstmt.setString(1, refmsg);
      pstmt.setString(2, msgType);
      rs = pstmt.executeQuery();
      // Only the first row is loaded; the second next() call exists solely to detect a duplicate
      // reference and type pair.
      if (rs.next()) {
        result.loadByResultSet(rs);
        if (rs.next()) {
          throw new TooManyRowsException(new StringBuffer("More than fcimessages(").append(msgType).append(") returned for refmsg = ").append(refmsg).toString());
        }
      } else {
        // With result null, the check after the finally takes the not-found branch and the method
        // returns null.
        result = null;
      }  
    } catch (SQLException e) {
      // Any SQLException is logged and replaced by a new one carrying only the reference and the
      // original message text, so the original SQL state and cause are not passed on.
      logger.error("--oo while searching for " + refmsg + " got: " + e.getMessage());
      throw new SQLException("while searching for " + refmsg + " got: " + e.getMessage());
    } finally {
      // The result set is closed before the statement that produced it.
      jdbc.close(rs);
      jdbc.close(pstmt);
    }
    if (prm.isEmpty(result)) {
      logger.info("FCI Message " + refmsg + "(" + msgType + ") NOT FOUND");
    } else {
      logger.info("for " + refmsg + "(" + msgType + ") found -> " + result);
    }
    return result;
  }
  
  /**
   * Sets msginfo_status and msginfo_errormessage and overwrites refdoss with the given value on
   * the row whose ref_mess_fci equals refmsg. A missing row is not an error: zero updated rows
   * passes the check and the status is still logged as set.
   */
  public static void setStatus(String refmsg, String refdoss, String status, String errorMessage) throws SQLException {
    PreparedStatement pstmt = null;
    // SUBSTR keeps at most the first 200 characters of errorMessage, so a 250-character text is
    // stored as its first 200.
    String sql = "UPDATE g_fcimessages SET msginfo_status = ?, msginfo_errormessage = SUBSTR(?, 1, 200), refdoss = ? WHERE ref_mess_fci = ?";
    try {
      pstmt = transaction().prepareStatement(sql);
      pstmt.setString(1, status);
      pstmt.setString(2, errorMessage);
      pstmt.setString(3, refdoss);
      pstmt.setString(4, refmsg);
      // Only more than one updated row raises SQLException. There is no catch here, so database
      // errors propagate unchanged and the finally just closes the statement.
      if (pstmt.executeUpdate() > 1) {
        throw new SQLException("More than 1 message updated for refmess " + refmsg);
      }
      logger.info("Message " + refmsg + " status set to " + status);
    } finally {
      jdbc.close(pstmt);
    }
  }
  
  @Override
  public String toString() {
    // Used in every log line of this class; it puts the class name in front of properties().
    return "FCIMessage" + properties();
  }
}
