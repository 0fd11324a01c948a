package imx.standin;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Stand-in for the PL/SQL package debCom, the debtor communication with information providers:
 * the requests in t_di_req and the provider references in t_individu. The exchange with the
 * provider itself is not there; updateFromProviderData is only recorded in standin_calls.
 */
public class DebCom {

    private DebCom() {
    }

    public static void attachDebtorID(Connection conn, String provider, String refindividu,
            String providerRef) throws SQLException {
        Sql.update(conn, "INSERT INTO t_individu (refindividu, societe, refext) VALUES (?, ?, ?)",
                refindividu, provider, providerRef);
    }

    /** A new unprocessed request of type SEARCH for the debtor under the contract. */
    public static void requestDebtorSearch(Connection conn, String refindividu, String contract)
            throws SQLException {
        Sql.update(conn, "INSERT INTO t_di_req (refreq, typereq, refindividu, policy_id, status,"
                + " creaion_dt, send_count) VALUES (di_req_seq.NEXTVAL, 'SEARCH', ?, ?, '0', SYSDATE, 0)",
                refindividu, contract);
    }

    /** Marks the debtor's unprocessed requests, or all of them when forceRun, as sent. */
    public static int runDebtorComProc(Connection conn, String provider, String refindividu,
            String refpiecePolice, String refindividuFac, int autoValidate, int forceRun)
            throws SQLException {
        return Sql.update(conn, "UPDATE t_di_req SET status = '1', send_dt = SYSDATE,"
                + " send_count = send_count + 1 WHERE refindividu = ? AND (status = '0' OR ? = 1)",
                refindividu, forceRun);
    }

    public static int debComProcComplete(Connection conn, String provider, String refindividu)
            throws SQLException {
        return Sql.update(conn, "UPDATE t_di_req SET status = '99', response_dt = SYSDATE"
                + " WHERE refindividu = ?", refindividu);
    }

    public static void updateFromProviderData(Connection conn, String provider, String refindividu,
            String providerRef) throws SQLException {
        Sql.record(conn, "updateFromProviderData", provider, refindividu, providerRef);
    }
}
