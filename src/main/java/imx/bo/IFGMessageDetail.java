/*
 * Maps rows of table g_ifgmessagesdet to property-map objects. createNew fills in a missing key
 * from a sequence, checks the mandatory columns and inserts one row. findByRef loads one row by
 * its detail key, and listByMessage loads every detail row of one parent message by ref_mess_ifg.
 * All three work through the inherited property map and statements from transaction(), and they
 * close their statements and result sets in finally blocks. The key sets are filled once at class
 * load and shared by every instance.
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

public class IFGMessageDetail extends GeneralBusinessObject {

  private static Logger logger = Logger.getLogger(IFGMessageDetail.class);

  /**
   * Column names that must hold a value before insert; every constructor hands this set and valids
   * to the superclass, and createNew checks it through isAllMandatorySet.
   */
  private static Set mands = new HashSet();
  /**
   * The allowed column set given to the superclass; here it holds the same three names as mands.
   */
  private static Set valids = new HashSet();

  static {
    mands.add("ref_messdet_ifg");
    mands.add("ref_mess_ifg");
    mands.add("detail_type");

    valids.add("ref_messdet_ifg");
    valids.add("ref_mess_ifg");
    valids.add("detail_type");
  }

  public IFGMessageDetail() {
    // Starts from an empty map, the form findByRef and listByMessage use before loading a row into
    // it.
    this(new HashMap());
  }

  public IFGMessageDetail(Map props) {
    super(mands, valids);
    setProperties(props);
  }

  // Requires : none.
  // Effects : creates a new instance of this BO with the given attributes.
  // If given attributes are not enough to create an entry in the database,
  // an IllegalArgumentException is thrown.
  public static IFGMessageDetail createNew(Map props) throws SQLException {
    IFGMessageDetail result = new IFGMessageDetail(props);

    // if no messdet key, generate one here
    if (result.getProperty("ref_messdet_ifg") == null) {
      // Only the detail key gets a default, so ref_mess_ifg and detail_type must still come from
      // the caller or the mandatory check below throws.
      result.setProperty("ref_messdet_ifg", getSequeceNextval("ifgmessdet"));
    }

    if (!result.isAllMandatorySet()) {
      // check if all mandatory fields are set
      // if not - exception!!!
      throw new IllegalArgumentException("Not all manditory fields are given values in IFGMessageDetail.createNew");
    }

    // perform all that is needed for insert
    PreparedStatement pstmt = null;
    try {
      String sql = result.prepareInsertSQL("g_ifgmessagesdet");
      logger.debug("sql = " + sql);
      pstmt = result.prepareInsertStatement(sql);
      // Any update count other than one, zero included, is turned into an SQLException.
      int r = pstmt.executeUpdate();
      if (r != 1) {
        throw new SQLException("More than 1 row inserted!!!");
      }
    } catch (SQLException e) {
      logger.error("--oo FAILED to create " + result);
      // The failure is logged with the object's properties and rethrown unchanged, and the finally
      // block closes the statement either way.
      throw e;
    } finally {
      jdbc.close(pstmt);
    }

    // return newly created instance
    logger.info("|BO Created|-> " + result);
    // The caller gets the same object built from props, plus the key if one was generated.
    return result;
  }

  // Required : none
  // Effect : Looks for an instance of such BO with the given ref
  // returns that instance. null if not found.
  // If more, than exception of class TooManyRowsException is raised.
  public static IFGMessageDetail findByRef(String refmsg) throws SQLException {
    IFGMessageDetail result = new IFGMessageDetail();

    String sql = "SELECT * FROM g_ifgmessagesdet WHERE ref_messdet_ifg = ?";
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    try {
      pstmt = transaction().prepareStatement(sql);
      pstmt.setString(1, refmsg);

      rs = pstmt.executeQuery();
      // The first row is loaded into result, and a second row for the same key raises
      // TooManyRowsException, so the key must match at most one row.
      if (rs.next()) {
        result.loadByResultSet(rs);

        if (rs.next()) {
          throw new TooManyRowsException(new StringBuffer(
                  "More than ifgmessage detail").append(" returned for ")
                  .append("refmsgdet = ").append(refmsg).toString());
        }
      }
      // no rows fetched
      else {
        // When no row matches, the method returns null rather than an empty object.
        result = null;
      }
    } catch (SQLException e) {
      logger.error("--oo while searching for " + refmsg + " got: "
              + e.getMessage());
      // The thrown exception is a new one that keeps only the message text of the caught one.
      throw new SQLException("while searching for " + refmsg + " got: "
              + e.getMessage());
    } finally {
      jdbc.close(rs);
      jdbc.close(pstmt);
    }

    // A null result is logged as not found.
    if (prm.isEmpty(result)) {
      logger.info("IFGMessageDetail " + refmsg + ") NOT FOUND");
    } else {
      logger.info("for " + refmsg + ") found -> " + result);
    }

    return result;
  }

  /**
   * Returns the details of one message in no set order, since the query has no ORDER BY; the list
   * is empty when nothing matches.
   */
  public static List listByMessage(String refmsg) throws SQLException {
    List result = new ArrayList();

    // The database turns amounts and dates into text: the FM prefix drops padding, so
    // 'FM999999999990.00' renders 1234.5 as 1234.50 and 0.5 as 0.50, and dates come out as
    // yyyy-mm-dd. Each alias repeats the column name, so every result column keeps its table name.
    // WHERE 1 = 1 lets the AND condition follow a fixed prefix.
    String sql = new StringBuffer()
            .append("SELECT ").append("       ref_messdet_ifg")
            .append("     , ref_mess_ifg").append("     , detail_type")
            .append("     , detailqual").append("     , turnoverccy")
            .append(
                    "     , TO_CHAR(turnoverlastyearamt, 'FM999999999990.00') turnoverlastyearamt")
            .append(
                    "     , TO_CHAR(turnoverexpectamt, 'FM999999999990.00') turnoverexpectamt")
            .append("     , invoicesnbr").append("     , debtornbr")
            .append("     , netpaymentterms").append("     , discountper1")
            .append(
                    "     , TO_CHAR(discountpct1, 'FM990.09') discountpct1")
            .append("     , discountper2")
            .append(
                    "     , TO_CHAR(discountpct2, 'FM990.09') discountpct2")
            .append("     , valuedating").append("     , car_nbr")
            .append("     , ccy")
            .append(
                    "     , TO_CHAR(reqamt, 'FM99999999990.00') reqamt")
            .append(
                    "     , TO_CHAR(issueddate, 'yyyy-mm-dd') issueddate")
            .append("     , paymentterms").append("     , conditions")
            .append("     , remindnbr").append("     , banknameandaddress")
            .append("     , branchname").append("     , iban")
            .append("     , TO_CHAR(ansdate, 'yyyy-mm-dd') ansdate")
            .append(
                    "     , TO_CHAR(approvedamt, 'FM99999999990.00') approvedamt")
            .append(
                    "     , TO_CHAR(expirydate, 'yyyy-mm-dd') expirydate")
            .append("     , rejectioncode1").append("     , rejectioncode2")
            .append("     , approvalcode").append("     , cancode1")
            .append("     , cancode2").append("     , text").append(
                    "     , TO_CHAR(outstandingamt, 'FM999999999990.00') outstandingamt").append(
                    "     , disputecode").append(
                    "     , TO_CHAR(amt, 'FM999999999990.00') amt")
            .append("     , instructioncode").append(
                    "     , TO_CHAR(balancedate, 'yyyy-mm-dd') balancedate").append(
                    "     , TO_CHAR(endofmonthoutstandingamt, 'FM999999999990.00') endofmonthoutstandingamt").append("     , TO_CHAR(days0130amt, 'FM9999999990.00') days0130amt").append("     , TO_CHAR(days3160amt, 'FM9999999990.00') days3160amt").append("     , TO_CHAR(days6190amt, 'FM9999999990.00') days6190amt").append("     , TO_CHAR(daysgt90amt, 'FM9999999990.00') daysgt90amt").append("     , debtorid").append("     , debtorshortname").append("     , docnbr").append("     , TO_CHAR(docdate, 'yyyy-mm-dd') docdate").append("     , TO_CHAR(docamt, 'FM999999999990.00') docamt").append("     , TO_CHAR(docduedate, 'yyyy-mm-dd') docduedate").append("     , multipleduesind").append("     , TO_CHAR(netamt, 'FM999999999990.00') netamt").append("     , TO_CHAR(firstdeductionamt, 'FM999999999990.00') firstdeductionamt").append("     , firstdeductioncode").append("     , TO_CHAR(seconddeductionamt, 'FM9999999990.00') seconddeductionamt").append("     , seconddeductioncode").append("     , TO_CHAR(thirddeductionamt, 'FM9999999990.00') thirddeductionamt").append("     , thirddeductioncode").append("     , invoicenbr").append("     , accountpaymntnbr").append("     , creditnotenbr").append("     , variationcounter").append("     , totalvariations").append("     , textcode").append("     , commentsthisline").append("     , docpaytype").append("     , multipleduesnbr").append("  FROM g_ifgmessagesdet").append(" WHERE 1 = 1").append("   AND ref_mess_ifg = ?").toString();

    logger.info("Trying to get a list of IFGMessageDetail for " + refmsg);

    PreparedStatement pstmt = null;
    ResultSet rs = null;
    try {
      // The debug line shows the SQL with the bind value written in, while the statement itself
      // still uses the placeholder.
      logger.debug(str.substituteSQLBindings(sql,
              new Object[]{refmsg}));

      pstmt = transaction().prepareStatement(sql);
      pstmt.setString(1, refmsg);

      rs = pstmt.executeQuery();

      // get all rows
      for (; rs.next(); ) {
        // Each row gets a fresh object, so no properties carry over between entries.
        IFGMessageDetail m = new IFGMessageDetail();
        m.loadByResultSet(rs);
        result.add(m);
      }
    } catch (SQLException e) {
      logger.error("--oo while searching for " + "details" + " of " + refmsg
              + " got: " + e.getMessage());
      throw new SQLException("while searching for " + "details" + " of "
              + refmsg + " got: " + e.getMessage());
    } finally {
      jdbc.close(rs);
      jdbc.close(pstmt);
    }

    logger.info(result.size() + " IFGMessageDetail-s found for " + refmsg);
    return result;
  }

  public String toString() {
    return "IFGMessageDetail" + properties();
  }
}
