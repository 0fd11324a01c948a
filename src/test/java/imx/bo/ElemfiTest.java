/*
 * Tests Elemfi, the financial elements stored in g_elemfi: creation with defaults, lookups by
 * reference and by client reference, context flags, invoice balance and portfolio matching. Tests
 * seed g_elemfi, g_ventilenc, g_dossier, g_piece and t_intervenants directly, then call Elemfi's
 * static methods. When a reference appears on more than one row, exists answers false and the
 * finders throw TooManyRowsException.
 */
package imx.bo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import imx.bo.Elemfi.FiMatchStatus;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ElemfiTest extends StandInTestCase {

    /**
     * Inserts an invoice with montant_mvt = amount and montant_dos = -amount, issued 2026-01-15
     * against piece P1, plus one g_ventilenc row that allocates matched from payment E to it. For
     * example, amount 150 with matched 100 leaves an open balance of 50.
     */
    private void fi(String refelem, String refext, String refdoss, double amount, double matched) throws SQLException {
        exec("INSERT INTO g_elemfi (refelem, type, refext, refdoss, refpiece2, actif, montant_dos, montant_mvt, dt_emis_dt)"
                + " VALUES (?, 'FACTURE', ?, ?, 'P1', 'O', ?, ?, TO_DATE('2026-01-15', 'yyyy-mm-dd'))",
                refelem, refext, refdoss, -amount, amount);
        exec("INSERT INTO g_ventilenc (refencaiss, refdoss, refelemfi, montant_mvt) VALUES ('E', ?, ?, ?)", refdoss, refelem, matched);
    }

    @Test
    public void createNewFillsItsDefaultsAndNeedsAnAmount() throws Exception {
        Map props = new HashMap();
        props.put("type", Elemfi.TYPE_FACTURE);
        props.put("devise_mvt", "EUR");
        props.put("montant_mvt", Double.valueOf(99.5));
        String refelem = Elemfi.createNew(props).getProperty("refelem");
        // The generated refelem is 10 characters long.
        assertEquals(10, refelem.length());
        // interface defaults to 1, the creator is TESTER and dt_creation_dt is set.
        assertEquals("1|TESTER|1", one("SELECT interface||'|'||createur||'|'||COUNT(dt_creation_dt) FROM g_elemfi"
                + " WHERE refelem = ? GROUP BY interface, createur", refelem));
        // findByRef returns the amount as the string "99.5".
        assertEquals("99.5", Elemfi.findByRef(refelem).getProperty("montant_mvt"));
        assertEquals("EUR", Elemfi.findByRef(refelem, Elemfi.TYPE_FACTURE).getProperty("devise_mvt"));
        // A type that doesn't match, or an unknown reference, gives null rather than an exception.
        assertNull(Elemfi.findByRef(refelem, Elemfi.TYPE_CREDIT_NOTE));
        assertNull(Elemfi.findByRef("NONE"));
        assertTrue(Elemfi.exists(refelem, Elemfi.TYPE_FACTURE));

        // Without montant_mvt, createNew throws IllegalArgumentException and writes nothing, as
        // the count below confirms.
        props.remove("refelem");
        props.remove("montant_mvt");
        try {
            Elemfi.createNew(props);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        assertEquals(1, count("g_elemfi"));
    }

    @Test
    public void aRepeatedReferenceIsNoElement() throws Exception {
        // Two rows share refelem F1, so exists reports false just as it does for the absent F2,
        // while both forms of findByRef throw.
        exec("INSERT INTO g_elemfi (refelem, type) VALUES ('F1', 'FACTURE')");
        exec("INSERT INTO g_elemfi (refelem, type) VALUES ('F1', 'FACTURE')");
        assertFalse(Elemfi.exists("F1", "FACTURE"));
        assertFalse(Elemfi.exists("F2", "FACTURE"));
        try {
            Elemfi.findByRef("F1");
            fail();
        } catch (TooManyRowsException expected) {
        }
        try {
            Elemfi.findByRef("F1", "FACTURE");
            fail();
        } catch (TooManyRowsException expected) {
        }
    }

    @Test
    public void ctxFlags() throws Exception {
        // flag_ctx O, C and P map to isInCTX, isInPreCTXIndemnified and isInPreCTXNotIndemnified
        // respectively, and each row sets exactly one of the three.
        exec("INSERT INTO g_elemfi (refelem, type, flag_ctx) VALUES ('F1', 'FACTURE', 'O')");
        exec("INSERT INTO g_elemfi (refelem, type, flag_ctx) VALUES ('F2', 'FACTURE', 'C')");
        exec("INSERT INTO g_elemfi (refelem, type, flag_ctx) VALUES ('F3', 'FACTURE', 'P')");
        Elemfi f1 = Elemfi.findByRef("F1");
        Elemfi f2 = Elemfi.findByRef("F2");
        Elemfi f3 = Elemfi.findByRef("F3");
        assertTrue(f1.isInCTX() && !f1.isInPreCTXIndemnified() && !f1.isInPreCTXNotIndemnified());
        assertTrue(!f2.isInCTX() && f2.isInPreCTXIndemnified() && !f2.isInPreCTXNotIndemnified());
        assertTrue(!f3.isInCTX() && !f3.isInPreCTXIndemnified() && f3.isInPreCTXNotIndemnified());
    }

    @Test
    public void findByClientReferenceLooksInTheClientsComptes() throws Exception {
        // CL1 is the CL party on account K1 and the TC party on K2; CL2 is the CL party on K2,
        // whose category is COMPTE IMP.
        exec("INSERT INTO g_dossier (refdoss, categdoss) VALUES ('K1', 'COMPTE')");
        exec("INSERT INTO g_dossier (refdoss, categdoss) VALUES ('K2', 'COMPTE IMP')");
        exec("INSERT INTO t_intervenants (refdoss, reftype, refindividu) VALUES ('K1', 'CL', 'CL1')");
        exec("INSERT INTO t_intervenants (refdoss, reftype, refindividu) VALUES ('K2', 'TC', 'CL1')");
        exec("INSERT INTO t_intervenants (refdoss, reftype, refindividu) VALUES ('K2', 'CL', 'CL2')");
        exec("INSERT INTO g_elemfi (refelem, refext, refdoss) VALUES ('F1', 'R1', 'K1')");
        exec("INSERT INTO g_elemfi (refelem, refext, refdoss) VALUES ('F2', 'R2', 'K2')");
        exec("INSERT INTO g_elemfi (refelem, refext, refdoss, dtannul_dt) VALUES ('F3', 'R3', 'K1', SYSDATE)");
        exec("INSERT INTO g_elemfi (refelem, refext, refdoss) VALUES ('F4', 'R2', 'K1')");
        // R1 sits on K1 and resolves to F1. R2 gives null for CL2 and more than one element for
        // CL1, which throws.
        assertEquals("F1", Elemfi.findByClientReference("CL1", "R1"));
        assertNull(Elemfi.findByClientReference("CL2", "R2"));
        // R3 exists only on an element with dtannul_dt set, and the lookup returns null.
        assertNull(Elemfi.findByClientReference("CL1", "R3"));
        try {
            Elemfi.findByClientReference("CL1", "R2");
            fail();
        } catch (TooManyRowsException expected) {
        }
    }

    @Test
    public void backOfficeCallsOnAnInvoice() throws Exception {
        fi("F1", "R1", "K1", 150, 100);
        assertEquals("R1", Elemfi.getRefext("F1", "FACTURE"));
        // 150 invoiced minus 100 allocated leaves 50.
        assertEquals(50.0, Elemfi.getInvoiceOpenBalance("F1"), 0.001);
        // Without the flag, retroceed returns null and records a retrocederFI call with args
        // "F1,K1"; with the flag it throws UnsupportedOperationException.
        assertNull(Elemfi.retroceed("F1", "K1", false));
        assertEquals("F1,K1", one("SELECT args FROM standin_calls WHERE name = 'retrocederFI'"));
        try {
            Elemfi.retroceed("F1", "K1", true);
            fail();
        } catch (UnsupportedOperationException expected) {
        }
    }

    @Test
    public void portfolioInvoicesAreListedAndResolved() throws Exception {
        // DC1 is the DECOMPTE dossier of portfolio C1, and accounts K1 and K2 point to DC1 through
        // reflot.
        exec("INSERT INTO g_dossier (refdoss, categdoss, reflot) VALUES ('DC1', 'DECOMPTE', 'C1')");
        exec("INSERT INTO g_dossier (refdoss, categdoss, reflot) VALUES ('K1', 'COMPTE', 'DC1')");
        exec("INSERT INTO g_dossier (refdoss, categdoss, reflot) VALUES ('K2', 'COMPTE', 'DC1')");
        exec("INSERT INTO g_piece (refpiece, typpiece, st09) VALUES ('P1', 'FACTURE', 'FIN')");
        fi("F1", "00123", "K1", 150, 100);
        fi("F2", "123", "K2", 200, 200);
        fi("F3", "A123", "K1", 300, 0);
        fi("F4", "555", "K1", 300, 0);
        // Searching "0123" finds three elements, with refext 00123, 123 and A123, but not 555. An
        // empty reference returns null, not an empty list.
        List<Elemfi> list = Elemfi.listFiByClientReference("C1", "0123");
        assertEquals(3, list.size());
        assertNull(Elemfi.listFiByClientReference("C1", ""));
        Elemfi f1 = list.stream().filter(fi -> fi.getProperty("refelem").equals("F1")).findFirst().get();
        // Listed elements carry their DECOMPTE dossier and an issue date formatted yyyy-MM-dd.
        assertEquals("DC1|2026-01-15", f1.getProperty("refdoss_dcmpt") + "|" + f1.getProperty("dt_emis_dt"));
        // F1 still has 50 open, so it is outstanding; F2 is fully allocated (200 of 200), so it is
        // not.
        assertTrue(f1.isOutstanding());
        assertFalse(list.stream().filter(fi -> fi.getProperty("refelem").equals("F2")).findFirst().get().isOutstanding());

        // Reference 123, type FACTURE, outstanding status and the issue date select F1, even
        // though the contract K9 belongs to none of the candidates.
        assertEquals("F1", Elemfi.findPortfolioFiByClientReferenceInContract(list, "123", "FACTURE",
                FiMatchStatus.OUTSTANDING, "2026-01-15", null, "K9").getProperty("refelem"));
        // With no other filter, contract K2 picks F2 among the 123 matches.
        assertEquals("F2", Elemfi.findPortfolioFiByClientReferenceInContract(list, "123", null,
                FiMatchStatus.IRRELEVANT, null, null, "K2").getProperty("refelem"));
        // Reference 999 matches nothing, so the amount 300 selects F3, the only listed element of
        // 300. Requiring MATCHED status then gives null, because F3 has nothing allocated.
        assertEquals("F3", Elemfi.findPortfolioFiByClientReferenceInContract(list, "999", null,
                FiMatchStatus.IRRELEVANT, null, Double.valueOf(300), "K9").getProperty("refelem"));
        assertNull(Elemfi.findPortfolioFiByClientReferenceInContract(list, "999", null,
                FiMatchStatus.MATCHED, null, Double.valueOf(300), "K9"));
        try {
            // Reference 123 with the foreign contract K9 and no other filter leaves more than one
            // candidate, which throws.
            Elemfi.findPortfolioFiByClientReferenceInContract(list, "123", null, FiMatchStatus.IRRELEVANT, null, null, "K9");
            fail();
        } catch (TooManyRowsException expected) {
        }
    }
}
