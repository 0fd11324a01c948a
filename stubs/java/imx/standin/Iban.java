package imx.standin;

import java.math.BigInteger;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import org.h2.tools.SimpleResultSet;

/**
 * Stand-in for the PL/SQL package iban: the ISO 13616 check and building, and the split of a BBAN
 * into bank code, branch code and account number for a few countries.
 */
public class Iban {

    /** Lengths of the bank and branch codes at the start of the BBAN, by country. */
    private static final Map<String, int[]> LAYOUTS = new HashMap<String, int[]>();
    static {
        LAYOUTS.put("BE", new int[] {3, 0});
        LAYOUTS.put("DE", new int[] {8, 0});
        LAYOUTS.put("FR", new int[] {5, 5});
        LAYOUTS.put("NL", new int[] {4, 0});
    }

    private Iban() {
    }

    public static String isIBAN(Connection conn, String text) {
        String iban = strip(text);
        boolean valid = iban.matches("[A-Z]{2}[0-9]{2}[A-Z0-9]{1,30}")
                && mod97(iban.substring(4) + iban.substring(0, 4)) == 1;
        return valid ? "TRUE" : "FALSE";
    }

    public static String toIBAN(Connection conn, String bban, String country, String strip) {
        String account = strip(bban);
        String iban = country + String.format("%02d", 98 - mod97(account + country + "00")) + account;
        return "FALSE".equals(strip) ? iban.replaceAll("(.{4})(?!$)", "$1 ") : iban;
    }

    /**
     * One row: the flag, the input, and the country, bank code, branch code and account number
     * that fill the OUT parameters 3 to 6.
     */
    public static ResultSet parseIBAN(Connection conn, String text, String country, String bank,
            String branch, String account) throws SQLException {
        SimpleResultSet rs = new SimpleResultSet();
        for (String column : new String[] {"FLAG", "INPUT", "COUNTRY", "BANK", "BRANCH", "ACCOUNT"}) {
            rs.addColumn(column, Types.VARCHAR, 50, 0);
        }
        if (conn.getMetaData().getURL().equals("jdbc:columnlist:connection")) {
            return rs;
        }
        String iban = strip(text);
        int[] layout = iban.length() > 4 ? LAYOUTS.get(iban.substring(0, 2)) : null;
        if (layout == null || "FALSE".equals(isIBAN(conn, iban))) {
            rs.addRow("FALSE", text, null, null, null, null);
        } else {
            String bban = iban.substring(4);
            rs.addRow("TRUE", text, iban.substring(0, 2), bban.substring(0, layout[0]),
                    layout[1] == 0 ? null : bban.substring(layout[0], layout[0] + layout[1]),
                    bban.substring(layout[0] + layout[1]));
        }
        return rs;
    }

    private static String strip(String text) {
        return text.replaceAll("[\\s.\\-]", "").toUpperCase();
    }

    private static int mod97(String text) {
        StringBuilder digits = new StringBuilder();
        for (char c : text.toCharArray()) {
            digits.append(Character.getNumericValue(c));
        }
        return new BigInteger(digits.toString()).mod(BigInteger.valueOf(97)).intValue();
    }
}
