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
 * This class represents business Object for table g_ifgmessages.
 */
public class IFGMessage extends GeneralBusinessObject {

    /**
     * logger instance.
     */
    private static Logger logger = Logger.getLogger(IFGMessage.class);
    /**
     * Incomplete message status tag.
     */
    public static final String STATUS_INCOMPLETE = "1";
    /**
     * Ready to send message status tag.
     */
    public static final String STATUS_READYTOSEND = "2";
    /**
     * Sent trough message status tag.
     */
    public static final String STATUS_SENT = "3";
    /**
     * Recived message status tag.
     */
    public static final String STATUS_RECIEVED = "4";
    /**
     * Retrieved by initiator message status tag.
     */
    public static final String STATUS_RETRIEVED = "5";
    /**
     * In error state message status tag.
     */
    public static final String STATUS_ERROR = "6";
    /**
     * At hold state message status tag.
     */
    public static final String STATUS_ONHOLD = "7";
    /**
     * In process message status tag.
     */
    public static final String STATUS_INPROCESS = "99";
    /**
     * CLASS variable holding set of mandatory fields.
     *
     * @see IFGMessage
     */
    private static Set mands = null;
    /**
     * CLASS variable holding set of Valid fields.
     *
     * @see IFGMessage
     */
    private static Set valids = null;

    static {
        // construct the mand and valids
        mands = new HashSet();
        valids = new HashSet();

        mands.add("ref_mess_ifg");
        mands.add("refdoss");
        mands.add("messagetype");

        valids.add("ref_mess_ifg");
        valids.add("refdoss");
        valids.add("messagetype");
        valids.add("msgdate");
    }

    /**
     * Usual constructor with no parameter values. <code> Create method </code> should be used for creating
     * of instances realy inserted inside db.
     *
     * @see createNew
     * @see findByRef
     */
    public IFGMessage() {
        this(new HashMap());
    }

    /**
     * Constructor accepting the properties as a Map
     */
    public IFGMessage(Map props) {
        super(mands, valids);
        setProperties(props);
    }


    /**
     * Creates new instance of the IFG message and inserts the new data in the database. By defauld the
     * creator is set with the user from the runtime context and creation date is set with the current
     * system time. In addition object is checked for all the mandotory fields. A succesifull creation is
     * logged.
     *
     * @param props initialisation set of parameters.
     *
     * @return the new instance with all the properties set.
     *
     * @throws SQLException on any sql executions causing exceptions
     */
    public static IFGMessage createNew(Map props) throws SQLException {
        IFGMessage result = new IFGMessage(props);

        if (null == result.getProperty("ref_mess_ifg")) {
            result.setProperty("ref_mess_ifg", getSequeceNextval("ifgmess"));
        }

        if (null == result.getProperty("creator")) {
            result.setProperty("creator", runner());
        }

        if (prm.isEmpty(result.getProperty("dt_creation"))) {
            result.setProperty("dt_creation", "%I%SYSDATE");
        }

        if (prm.isEmpty(result.getProperty("msgdate"))) {
            result.setProperty("msgdate", "%I%SYSDATE");
        }

        if (!result.isAllMandatorySet()) {
            throw new IllegalArgumentException(
                    "Not all manditory fields are given values in IFGMessage.createNew");
        }

        PreparedStatement pstmt = null;
        try {
            String sql = result.prepareInsertSQL("g_ifgmessages");
            pstmt = result.prepareInsertStatement(sql);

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
     * Returns the message found by ref_mess_ifg and messagetype or <code> null </code> if non is found
     *
     * @param refmsg the message reference
     * @param msgType message type
     *
     * @return the message found by ref_mess_ifg and messagetype or <code> null </code> if non is found
     *
     * @throws SQLException
     */
    public static IFGMessage findByRef(String refmsg, String msgType) throws SQLException {
        IFGMessage result = new IFGMessage();

        String sql = new StringBuffer()
                .append("SELECT ")
                .append("       ref_mess_ifg")
                .append("     , refdoss")
                .append("     , messagetype")
                .append("     , TO_CHAR(msgdate, 'yyyy-mm-dd') msgdate")
                .append("     , TO_CHAR(dt_creation, 'yyyy-mm-dd') dt_creation")
                .append("     , TO_CHAR(dt_export, 'yyyy-mm-dd') dt_export")
                .append("     , creator")
                .append("     , msgsubtype")
                .append("     , msgfunction")
                .append("     , msgid")
                .append("     , TO_CHAR(msgtimestamp, 'yyyy-mm-dd\"T\"hh24:mi:ss') msgtimestamp")
                .append("     , msgsenderqual")
                .append("     , msgsenderid")
                .append("     , msgreceiverqual")
                .append("     , msgreceiverid")
                .append("     , msgauthor")
                .append("     , agreemrefnbr")
                .append("     , TO_CHAR(agreemdate, 'yyyy-mm-dd') agreemdate")
                .append("     , commentcont")
                .append("     , TO_CHAR(acctopeningfee, 'FM999990.00') acctopeningfee")
                .append("     , TO_CHAR(carfee, 'FM999990.00') carfee")
                .append("     , commissionccy")
                .append("     , TO_CHAR(commissiontotalamt, 'FM999999999990.00') commissiontotalamt")
                .append("     , TO_CHAR(creditamt, 'FM999990.00') creditamt")
                .append("     , TO_CHAR(debitamt, 'FM999990.00') debitamt")
                .append("     , TO_CHAR(disputefee, 'FM999990.00') disputefee")
                .append("     , TO_CHAR(invoiceamt, 'FM9999990.00') invoiceamt")
                .append("     , TO_CHAR(invoicepct, 'FM990.09') invoicepct")
                .append("     , TO_CHAR(nnffee, 'FM999990.00') nnffee")
                .append("     , fg_std_rates")
                .append("     , TO_CHAR(clren_eur, 'FM9999999999990.009') clren_eur")
                .append("     , commcalcby")
                .append("     , debtorname")
                .append("     , street")
                .append("     , streetcont")
                .append("     , city")
                .append("     , postalnbr")
                .append("     , country")
                .append("     , currentdebtorid")
                .append("     , debtorid")
                .append("     , debtorshortname")
                .append("     , ef_id")
                .append("     , ef_name")
                .append("     , errorid")
                .append("     , errortext")
                .append("     , officialid")
                .append("     , additionalinfo")
                .append("     , idqual")
                .append("     , idnbr")
                .append("     , if_id")
                .append("     , if_name")
                .append("     , invoiceccy")
                .append("     , TO_CHAR(ledgerdate, 'yyyy-mm-dd') ledgerdate")
                .append("     , tradetype")
                .append("     , docccy")
                .append("     , TO_CHAR(doctotalamt, 'FM9999999999990.00') doctotalamt")
                .append("     , TO_CHAR(doctotaldeductions, 'FM9999999999990.00') doctotaldeductions")
                .append("     , TO_CHAR(docnetamt, 'FM9999999999990.00') docnetamt")
                .append("     , docbatchnbr")
                .append("     , doctotalnbr")
                .append("     , factoringtype")
                .append("     , supplierfinanced")
                .append("     , supplierbusiness")
                .append("     , supplierid")
                .append("     , suppliershortname")
                .append("     , suppliername")
                .append("     , suppliernamecont")
                .append("     , icomment")
                .append("     , transfnbr")
                .append("     , sstreet")
                .append("     , sstreetcont")
                .append("     , scity")
                .append("     , spostalnbr")
                .append("     , scountry")
                .append("     , message_direction")
                .append("  FROM g_ifgmessages ")
                .append(" WHERE ref_mess_ifg = ?")
                .append("   AND messagetype = ?")
                .toString();


        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            pstmt = transaction().prepareStatement(sql);

            pstmt.setString(1, refmsg);
            pstmt.setString(2, msgType);
            rs = pstmt.executeQuery();
            if (rs.next()) {
                result.loadByResultSet(rs);
                if (rs.next()) {
                    throw new TooManyRowsException(new StringBuffer(
                            "More than 1 ifg_message(").append(msgType).append(") returned for refmsg = ")
                            .append(refmsg).toString());
                }

            } else {
                result = null;
            }
        } catch (SQLException e) {
            // calling methods must do more visable handling of this
            logger.error("--oo while searching for " + refmsg + " got: " + e.getMessage());
            throw new SQLException("while searching for " + refmsg + " got: " + e.getMessage());
        } finally {
            jdbc.close(rs);
            jdbc.close(pstmt);
        }
        if (prm.isEmpty(result)) {
            logger.info("Message " + refmsg + "(" + msgType + ") NOT FOUND");
        } else {
            logger.info("for " + refmsg + "(" + msgType + ") found -> " + result);
        }
        return result;
    }

    /**
     * Set the message status for given message
     */
    public static void setStatus(String refmsg, String refdoss, String status, String errMessage)
            throws SQLException {
        PreparedStatement pstmt = null;

        String sql = "UPDATE g_ifgmessages SET message_status = ?, errortext = ?, refdoss = ? " +
                "WHERE ref_mess_ifg = ?";
        try {
            pstmt = transaction().prepareStatement(sql);
            pstmt.setString(1, status);
            pstmt.setString(2, errMessage);
            pstmt.setString(3, refdoss);
            pstmt.setString(4, refmsg);
            if (pstmt.executeUpdate() > 1) {
                throw new SQLException("More than 1 message updated for refmess " + refmsg);
            }

        } finally {
            jdbc.close(pstmt);
        }
        logger.info("Message " + refmsg + " status set to " + status);
    }

    /**
     * for messages that do not belong to no doss obtains a new ID for use
     */
    public static Long getNextMessageId() throws SQLException {
        return getSequeceNextval("ifgmess");
    }

    /**
     * Returns all the properties assiciated with the object.
     *
     * @return all the properties assiciated with the object.
     */
    @Override
    public String toString() {
        return "IFGMessage" + properties();
    }
}
