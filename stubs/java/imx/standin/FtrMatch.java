package imx.standin;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Stand-in for the PL/SQL package ftr_match: the amount matched against a financial element.
 */
public class FtrMatch {

    private FtrMatch() {
    }

    /** The sum of the g_ventilenc amounts on the element, 0 when there are none. */
    public static BigDecimal PartieLettreDette(Connection conn, String refelem, String type, String x)
            throws SQLException {
        return new BigDecimal(Sql.one(conn, "SELECT NVL(SUM(montant_mvt), 0) FROM g_ventilenc"
                + " WHERE refelemfi = ?", refelem));
    }
}
