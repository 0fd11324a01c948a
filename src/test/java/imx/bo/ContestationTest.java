/*
 * Checks Contestation: creation and update, and lookups by reference that reject ambiguous matches
 * with TooManyRowsException. It also covers settling a dispute and the back-office calls, which
 * the tests read back from standin_calls by name and arguments.
 */
package imx.bo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ContestationTest extends StandInTestCase {

    /**
     * type is left out when null, so the tests can call createNew and update without it.
     */
    private static Map contest(String refdoss, String type) {
        Map props = new HashMap();
        props.put("refdoss", refdoss);
        if (type != null) {
            props.put("type", type);
        }
        return props;
    }

    @Test
    public void createNewAndUpdate() throws Exception {
        // The first refcontest drawn is 1; the expected row shows createur and srcdermaj set to
        // the runner and both dates filled.
        assertEquals("1", Contestation.createNew(contest("D1", "QUALITY")).getProperty("refcontest"));
        assertEquals("D1|QUALITY|TESTER|TESTER|2", one("SELECT refdoss||'|'||type||'|'||createur||'|'||srcdermaj"
                + "||'|'||(COUNT(dtreception_dt) + COUNT(dt_maj_dt)) FROM g_contestation WHERE refcontest = '1'"
                + " GROUP BY refdoss, type, createur, srcdermaj"));
        try {
            Contestation.createNew(contest("D1", null));
            fail();
        } catch (IllegalArgumentException expected) {
        }

        Map props = contest("D1", "QUALITY");
        props.put("refcontest", "1");
        props.put("raison_texte", "damaged");
        Contestation.update(props);
        assertEquals("damaged", one("SELECT raison_texte FROM g_contestation WHERE refcontest = '1'"));
        props.remove("type");
        // With type removed, update throws SQLException, while createNew without type throws
        // IllegalArgumentException.
        try {
            Contestation.update(props);
            fail();
        } catch (SQLException expected) {
        }
    }

    @Test
    public void lookupsByReference() throws Exception {
        // refcontest 1 has one row and refcontest 2 has two, differing in refext and src_info;
        // exists is true for 1 but false for 2 and for the absent 3.
        exec("INSERT INTO g_contestation (refcontest, refdoss, refext, type, src_info) VALUES ('1', 'D1', 'X1', 'Q', 'FCI')");
        exec("INSERT INTO g_contestation (refcontest, refdoss, refext, type, src_info) VALUES ('2', 'D2', 'X1', 'Q', 'FCI')");
        exec("INSERT INTO g_contestation (refcontest, refdoss, refext, type, src_info) VALUES ('2', 'D2', 'X2', 'Q', 'IFG')");
        assertTrue(Contestation.exists("1"));
        assertFalse(Contestation.exists("2"));
        assertFalse(Contestation.exists("3"));
        assertEquals("1", Contestation.findInCompteByRefextAndType("D1", "X1", "Q"));
        assertNull(Contestation.findInCompteByRefextAndType("D1", "X2", "Q"));
        // Resolving by refext, type and src_info ignores the dossier. X1 with FCI therefore hits
        // the rows of both refcontest 1 and 2 and fails, while X2 with FCI matches nothing and
        // gives null.
        assertEquals("2", Contestation.resolveByRefextAndTypeAndSrcinfo("X2", "Q", "IFG"));
        assertNull(Contestation.resolveByRefextAndTypeAndSrcinfo("X2", "Q", "FCI"));
        try {
            Contestation.resolveByRefextAndTypeAndSrcinfo("X1", "Q", "FCI");
            fail();
        } catch (TooManyRowsException expected) {
        }
        // A second X1 row in D1 makes the lookup within D1 ambiguous as well.
        exec("INSERT INTO g_contestation (refcontest, refdoss, refext, type) VALUES ('4', 'D1', 'X1', 'Q')");
        try {
            Contestation.findInCompteByRefextAndType("D1", "X1", "Q");
            fail();
        } catch (TooManyRowsException expected) {
        }
    }

    @Test
    public void markSettledWritesTheResolution() throws Exception {
        exec("INSERT INTO g_contestation (refcontest, refdoss, type) VALUES ('1', 'D1', 'Q')");
        // The resolution date, second reason, instruction text and reason text each go to their
        // own column, as the expected concatenation shows.
        Contestation.markSettled("1", "2026-02-03", "R2", "credit note", "price");
        assertEquals("2026-02-03|R2|credit note|price", one("SELECT TO_CHAR(dtresolution_dt, 'yyyy-mm-dd')"
                + "||'|'||raison_resol2||'|'||instruction_texte||'|'||raison_texte FROM g_contestation"));
    }

    @Test
    public void backOfficeProcessingIsCalled() throws Exception {
        // The boolean of processContestation does not change what is recorded: each call logs its
        // three arguments joined by commas. recalculateFinancing with true throws
        // UnsupportedOperationException and, as the total of 3 shows, records nothing.
        Contestation.recalculateFinancing("K1", false);
        Contestation.processContestation("K1", "C1", "SETTLE", false);
        Contestation.processContestation("K2", "C2", "OPEN", true);
        assertEquals("K1", one("SELECT args FROM standin_calls WHERE name = 'dispute'"));
        assertEquals("K1,C1,SETTLE", one("SELECT MIN(args) FROM standin_calls WHERE name = 'fullDisputeProcessing'"));
        assertEquals("K2,C2,OPEN", one("SELECT MAX(args) FROM standin_calls WHERE name = 'fullDisputeProcessing'"));
        try {
            Contestation.recalculateFinancing("K1", true);
            fail();
        } catch (UnsupportedOperationException expected) {
        }
        assertEquals(3, count("standin_calls"));
    }
}
