/*
 * Queues work messages by inserting rows into msg_queue, where buff carries an '@'-separated
 * command string built by the factory methods. Each factory funnels into the four-argument create,
 * with DEFAULT_PRIORITY and runner() supplying priority and login when they are omitted. msgseq
 * comes from msg_seq.NEXTVAL and the timestamp from SYSDATE. The private constructor means the
 * class is used only through its static methods.
 */
package imx.bo;

import imx.util.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;

import org.apache.log4j.Logger;

/***
* Create message that go into msg_queue.
*/
public class QueueMessage extends GeneralBusinessObject {
	/** Standard logger.*/
	private static final Logger logger
		= Logger.getLogger(QueueMessage.class);
	/***
	* The priority value to be used by default.
	*/
	public static int DEFAULT_PRIORITY = 8;

    private static final String createSQL;
    static {
    	createSQL = new StringBuffer()
			.append("INSERT INTO msg_queue (")
			.append("         buff")
			.append("       , refdoss")
			.append("       , prty")
			.append("       , msgseq")
			.append("       , login")
			.append("       , datetr_dt)")
			.append("     VALUES (")
			.append("         ?")
			.append("       , ?")
			.append("       , ?")
			.append("       , msg_seq.NEXTVAL")
			.append("       , ?")
			.append("       , SYSDATE)")
			.toString()
		;
	}

	private QueueMessage() {
		super(new HashSet(), new HashSet());
	}

	public static int createApeal(
		String refdoss
	)
	throws SQLException {
		return create(
			refdoss,
			"pilote@" + refdoss + "@SE@/dev/bkg@99"
		);
	}

	public static int createFinancial(
		String refdoss
	)
	throws SQLException {
		return create(
			refdoss,
			"ecrit@" + refdoss + "@fin"
		);
	}


    public static int createLetter(
    	String letter
      , String refdoss
    )
    throws SQLException {
    	return createLetter(letter, refdoss, new String[0]);
    }

    public static int createLetter(
    	String letter
      , String refdoss
      , String ... additionalParams
    )
    throws SQLException {
    	// For letter L1 and refdoss D7 with one extra parameter x, the result is
    	// "edite@L1@D7@00@/dev/bkg@<today as dd/MM/yyyy>@x@99". A new SimpleDateFormat is created
    	// on each call, so the formatter is never shared between threads.
    	StringBuilder edite = new StringBuilder()
    		.append("edite@").append(letter)
    		.append("@").append(refdoss).append("@00")
    		.append("@/dev/bkg")
    		.append("@").append(
    			new SimpleDateFormat("dd/MM/yyyy").format(new Date()))
    	;

    	for (int i = 0; i < additionalParams.length; i++) {
    		edite.append('@');
    		edite.append(additionalParams[i]);
    	}

    	edite.append("@99");

    	return create(refdoss, edite.toString());
    }



    public static int createLetter1(
    	String letter
      , String refdoss
      , String ... additionalParams
    )
    throws SQLException {
    	// Same layout as createLetter, but with the prefix "edite1".
    	StringBuilder edite = new StringBuilder()
    		.append("edite1@").append(letter)
    		.append("@").append(refdoss).append("@00")
    		.append("@/dev/bkg")
    		.append("@").append(
    			new SimpleDateFormat("dd/MM/yyyy").format(new Date()))
    	;

    	for (int i = 0; i < additionalParams.length; i++) {
    		edite.append('@');
    		edite.append(additionalParams[i]);
    	}

    	edite.append("@99");

    	return create(refdoss, edite.toString());
    }

	public static int createCheckCession(
		String refpieceCession
	  , String refdoss
	)
	throws SQLException {
		// The message ends with @ after the cession piece reference.
		return create(refdoss, "chkcess@" + refpieceCession + "@");
	}


	public static int create(String refdoss, String message)
	throws SQLException {
		// DEFAULT_PRIORITY is a public non-final field read at each call, so changing it affects
		// every later message queued without an explicit priority.
		return create(refdoss, message, DEFAULT_PRIORITY);
	}

	public static int create(String refdoss, String message, int prty)
	throws SQLException {
		return create(refdoss, message, prty, runner());
	}

	public static int create(
		String refdoss
	  , String message
	  , int prty
	  , String login
	)
	throws SQLException {
		logger.info("Going to queue the message: "
			+ message);

		PreparedStatement pstmt = null;
		int result = 0;
		try {
			pstmt = transaction().prepareStatement(createSQL);

			pstmt.setString(1, message);
			pstmt.setString(2, refdoss);
			pstmt.setInt   (3, prty);
			pstmt.setString(4, login);

			// The method either returns 1 or throws, so callers always see 1 on success.
			if ((result = pstmt.executeUpdate()) != 1) {
				throw new SQLException("failed to queue the message.");
			}

		} finally {
			jdbc.close(pstmt);
		}

		logger.info(message + " inserted in the queue for dossier "
			+ refdoss + " with priority " + prty);

		return result;
	} // create

} // class QueueMessage
