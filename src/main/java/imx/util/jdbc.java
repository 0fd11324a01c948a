package imx.util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

/**
 * JDBC helpers. The closing methods accept <code> null </code> and log an error instead of throwing it,
 * as they are called in finally blocks.
 */
public class jdbc {

    /**
     * Logger
     */
    private static Logger logger = Logger.getLogger(jdbc.class);

    private jdbc() {
    }

    /**
     * Closes the result set.
     *
     * @param rs result set to close, may be <code> null </code>.
     */
    public static void close(ResultSet rs) {
        if (rs != null) {
            try {
                rs.close();
            } catch (SQLException e) {
                logger.warn("Failed to close ResultSet", e);
            }
        }
    }

    /**
     * Closes the statement.
     *
     * @param stmt statement to close, may be <code> null </code>.
     */
    public static void close(Statement stmt) {
        if (stmt != null) {
            try {
                stmt.close();
            } catch (SQLException e) {
                logger.warn("Failed to close Statement", e);
            }
        }
    }
}
