/*
 * Tests Encaissement payments in g_encaissement: creation with defaults, lookups by amount, by
 * invoice and by external reference, and annulment with or without an unpaid date. Rows are seeded
 * through payment(), and every seeded payment is of type e_saencaiss on dossier D1 for 100.5.
 */
package imx.bo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class EncaissementTest extends StandInTestCase {

    /**
     * Inserts a payment with the given traite status, received date (yyyy-mm-dd) and refext.
     */
    private void payment(String ref, String traite, String received, String refext) throws SQLException {
        exec("INSERT INTO g_encaissement (refencaiss, typencaiss, refdoss, montant_mvt, traite, dtencaiss_dt, refext)"
                + " VALUES (?, 'e_saencaiss', 'D1', 100.5, ?, TO_DATE(?, 'yyyy-mm-dd'), ?)", ref, traite, received, refext);
    }

    @Test
    public void createNewFillsItsDefaultsAndNeedsAType() throws Exception {
        Map props = new HashMap();
        props.put("typencaiss", Encaissement.TYPE_SAENCAISS);
        props.put("montant_mvt", Double.valueOf(12.5));
        String ref = Encaissement.createNew(props).getProperty("refencaiss");
        // The generated key is 10 characters long; the creator is TESTER and dtjour_dt is set.
        assertEquals(10, ref.length());
        assertEquals("12.5|TESTER|1", one("SELECT montant_mvt||'|'||createur||'|'||COUNT(dtjour_dt) FROM g_encaissement"
                + " WHERE refencaiss = ? GROUP BY montant_mvt, createur", ref));
        assertEquals("12.5", Encaissement.findByPK(ref, Encaissement.TYPE_SAENCAISS).getProperty("montant_mvt"));
        // Looking the key up under the other payment type gives null.
        assertNull(Encaissement.findByPK(ref, Encaissement.TYPE_SADECAISS));

        // Without typencaiss, createNew throws and writes nothing.
        props.remove("typencaiss");
        props.remove("refencaiss");
        try {
            Encaissement.createNew(props);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        assertEquals(1, count("g_encaissement"));
    }

    @Test
    public void findByValueTakesTheLatestOpenPayment() throws Exception {
        // E3 has traite 9 and E4 is annulled, which leaves E1 and E2. findByValue returns E2, the
        // later of the two by received date. 100.5f is exact in binary, so it equals the stored
        // 100.5, while 100 matches nothing.
        payment("E1", "0", "2026-01-01", "FAC1");
        payment("E2", "0", "2026-02-01", null);
        payment("E3", "9", "2026-03-01", null);
        payment("E4", "0", "2026-04-01", null);
        exec("UPDATE g_encaissement SET dtannul_dt = SYSDATE WHERE refencaiss = 'E4'");
        assertEquals("E2", Encaissement.findByValue("D1", Encaissement.TYPE_SAENCAISS, 100.5f).getProperty("refencaiss"));
        assertNull(Encaissement.findByValue("D1", Encaissement.TYPE_SAENCAISS, 100f));
        // FAC1 is E1's refext, and both the invoice lookup and the external-reference lookup
        // resolve to E1.
        assertEquals("E1", Encaissement.findByFacture("FAC1").getProperty("refencaiss"));
        assertEquals("E1", Encaissement.findByExternalRef("FAC1").getProperty("refencaiss"));
        assertNull(Encaissement.findByExternalRef("FAC2"));
    }

    @Test
    public void anullateStampsTheUnpaidDateOnlyWhenUnpaid() throws Exception {
        payment("E1", "0", "2026-01-01", null);
        payment("E2", "0", "2026-01-01", null);
        List<Statement> made = keepStatements();
        // Each call returns 1 updated row; only the call with true also stamps dtimpaye_dt.
        assertEquals(1, Encaissement.anullate("D1", "E1", Encaissement.TYPE_SAENCAISS, false));
        assertEquals(1, Encaissement.anullate("D1", "E2", Encaissement.TYPE_SAENCAISS, true));
        assertEquals("1|0", one("SELECT COUNT(dtannul_dt)||'|'||COUNT(dtimpaye_dt) FROM g_encaissement WHERE refencaiss = 'E1'"));
        assertEquals("1|1", one("SELECT COUNT(dtannul_dt)||'|'||COUNT(dtimpaye_dt) FROM g_encaissement WHERE refencaiss = 'E2'"));
        try {
            // Annulling E1 under dossier D2, which is not its dossier, throws SQLException.
            Encaissement.anullate("D2", "E1", Encaissement.TYPE_SAENCAISS, false);
            fail();
        } catch (SQLException expected) {
        }
        // Every statement opened by anullate, including those of the failing call, must be closed.
        assertClosed(made);
    }
}
