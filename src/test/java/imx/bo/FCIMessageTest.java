/*
 * Tests FCIMessage rows in g_fcimessages. createNew numbers messages 1, 2 and so on, fills in
 * creator and creation date, and rejects a missing messagetype. findByRef formats values by their
 * kind, and setStatus records an error message and a dossier.
 */
package imx.bo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class FCIMessageTest extends StandInTestCase {

    /**
     * Builds the properties of a message on refdoss, leaving messagetype out when type is null.
     */
    private static Map message(String refdoss, String type) {
        Map props = new HashMap();
        props.put("refdoss", refdoss);
        if (type != null) {
            props.put("messagetype", type);
        }
        return props;
    }

    @Test
    public void createNewFillsKeyCreatorAndDate() throws Exception {
        assertEquals("1", FCIMessage.createNew(message("D1", "MSG01")).getProperty("ref_mess_fci"));
        assertEquals("2", FCIMessage.createNew(message("D1", "MSG02")).getProperty("ref_mess_fci"));
        assertEquals("TESTER|1", one("SELECT creator||'|'||COUNT(dt_creation) FROM g_fcimessages"
                + " WHERE ref_mess_fci = '1' GROUP BY creator"));
        try {
            FCIMessage.createNew(message("D1", null));
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // The rejected call wrote nothing, so only the two valid messages remain.
        assertEquals(2, count("g_fcimessages"));
    }

    @Test
    public void findByRefFormatsDatesAndAmounts() throws Exception {
        exec("INSERT INTO g_fcimessages (ref_mess_fci, refdoss, messagetype, msgdate, totamtinvoices, seldet_discount1perc)"
                + " VALUES ('7', 'D1', 'MSG01', TO_DATE('2026-03-04', 'yyyy-mm-dd'), 1234.5, 2.5)");
        FCIMessage found = FCIMessage.findByRef("7", "MSG01");
        assertEquals("2026-03-04", found.getProperty("msgdate"));
        // Amounts get two decimals (1234.5 becomes "1234.50"), while the percentage stays "2.5".
        assertEquals("1234.50", found.getProperty("totamtinvoices"));
        assertEquals("2.5", found.getProperty("seldet_discount1perc"));
        // The key must match together with the message type, otherwise the result is null.
        assertNull(FCIMessage.findByRef("7", "MSG02"));
    }

    @Test
    public void setStatusKeepsTwoHundredCharactersOfTheError() throws Exception {
        FCIMessage.createNew(message("D1", "MSG01"));
        StringBuilder error = new StringBuilder();
        // Builds a 250-character message of repeating digits 0 to 9.
        for (int i = 0; i < 250; i++) {
            error.append(i % 10);
        }
        // STATUS_ERROR is stored as 6, refdoss is replaced by D2, and the message is cut to 200
        // characters.
        FCIMessage.setStatus("1", "D2", FCIMessage.STATUS_ERROR, error.toString());
        assertEquals("6|D2|200", one("SELECT msginfo_status||'|'||refdoss||'|'||LENGTH(msginfo_errormessage)"
                + " FROM g_fcimessages WHERE ref_mess_fci = '1'"));
    }
}
