package imx.standin;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Stand-in for the PL/SQL package newref, which hands out new references.
 */
public class Newref {

    private Newref() {
    }

    /**
     * newref.f_get_new_reference: a new unique reference of 10 characters, the type's first letter
     * followed by the next value of the sequence newref_seq.
     */
    public static String f_get_new_reference(Connection conn, String type) throws SQLException {
        Statement stmt = conn.createStatement();
        try {
            ResultSet rs = stmt.executeQuery("SELECT newref_seq.NEXTVAL FROM dual");
            rs.next();
            return String.format("%s%09d", type.substring(0, 1).toUpperCase(), rs.getLong(1));
        } finally {
            stmt.close();
        }
    }
}
