/*
 * Checks Dossier against contract C1, in EUR, managed by GEST1 and numbered BE12345, with its
 * decomptes DC1 in EUR and DC2 in USD. Individus I1 and I2 are bound as debtor DB and client CL.
 * Tests cover creation, lookups raising NoDataFoundException or TooManyRowsException, binding and
 * resolving intervenants both ways, inheriting a factor contract's parameters, and comptes.
 */
package imx.bo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

public class DossierTest extends StandInTestCase {

    @Before
    public void data() throws Exception {
        exec("INSERT INTO g_individu (refindividu, nom) VALUES ('I1', 'DEBTOR')");
        exec("INSERT INTO g_individu (refindividu, nom) VALUES ('I2', 'CLIENT')");
        exec("INSERT INTO g_dossier (refdoss, categdoss, ancrefdoss, devise, rangmt) VALUES ('C1', 'CONTRAT', 'BE12345', 'EUR', 'GEST1')");
        exec("INSERT INTO g_dossier (refdoss, categdoss, reflot, devise) VALUES ('DC1', 'DECOMPTE', 'C1', 'EUR')");
        exec("INSERT INTO g_dossier (refdoss, categdoss, reflot, devise) VALUES ('DC2', 'DECOMPTE', 'C1', 'USD')");
    }

    @Test
    public void createNewDrawsARefdossAndQueuesTheAttente() throws Exception {
        // With the flag true, createNew draws a 10 character refdoss and queues an attente for the
        // rangmt, with typentite d and mode SE.
        String refdoss = Dossier.createNew(map("categdoss", "CONTRAT", "rangmt", "GEST9"), true).getProperty("refdoss");
        assertEquals(10, refdoss.length());
        assertEquals("CONTRAT|TESTER|1", one("SELECT categdoss||'|'||createur||'|'||COUNT(dt_dt_dt) FROM g_dossier"
                + " WHERE refdoss = ? GROUP BY categdoss, createur", refdoss));
        assertEquals("GEST9|d|SE|SE", one("SELECT catperso||'|'||typentite||'|'||typencour||'|'||refresultat"
                + " FROM t_attente WHERE refentite = ?", refdoss));
        assertEquals("CONTRAT", Dossier.findByRef(refdoss).getProperty("categdoss"));
        assertNull(Dossier.findByRef("NONE"));

        // A given refdoss is kept, and the one-argument overload queues no attente, so t_attente
        // still holds one row.
        Dossier.createNew(map("refdoss", "GIVEN", "categdoss", "COMPTE"));
        assertEquals(1, count("g_dossier WHERE refdoss = 'GIVEN'"));
        assertEquals(1, count("t_attente"));
    }

    @Test
    public void dossierLookupsAndTheirMissingDossier() throws Exception {
        // findGestionaire follows rangmt GEST1 to its g_personnel row and returns that row's
        // refindividu, P100.
        exec("INSERT INTO g_personnel (refperso, refindividu) VALUES ('GEST1', 'P100')");
        assertTrue(Dossier.exists("C1"));
        assertTrue(Dossier.exists("C1", "CONTRAT%"));
        // The second argument is a LIKE pattern on categdoss, so CONTRAT% matches C1 and COMPTE%
        // does not.
        assertFalse(Dossier.exists("C1", "COMPTE%"));
        assertFalse(Dossier.exists("NONE"));
        assertEquals("EUR", Dossier.getCurrency("C1"));
        assertEquals("GEST1", Dossier.getAM("C1"));
        assertEquals("P100", Dossier.findGestionaire("C1"));
        assertEquals("3", Dossier.findGestionaire("DC1"));
        try {
            // Unlike findByRef, which returns null, getCurrency and getAM throw
            // NoDataFoundException for an unknown dossier.
            Dossier.getCurrency("NONE");
            fail();
        } catch (NoDataFoundException expected) {
        }
        try {
            Dossier.getAM("NONE");
            fail();
        } catch (NoDataFoundException expected) {
        }
    }

    @Test
    public void lockTakesTheRowOrFailsForAnUnknownDossier() throws Exception {
        // Each lock overload returns true for an existing dossier, and an unknown one throws
        // NoDataFoundException.
        assertTrue(Dossier.lock("C1", true));
        assertTrue(Dossier.lock("C1", false));
        assertTrue(Dossier.lock("C1", 3, 10));
        try {
            Dossier.lock("NONE", false);
            fail();
        } catch (NoDataFoundException expected) {
        }
    }

    @Test
    public void intervenantsAreBoundAndResolvedBothWays() throws Exception {
        // The TC role points at an individu with no g_individu row and is not stored. That leaves
        // 3 rows, two on DC1 and one on DC2, and stored rows copy the individu's nom.
        Dossier.bindIntervenants(map("DB", "I1", "CL", "I2", "TC", "UNKNOWN"), "DC1");
        new Dossier(map("refdoss", "DC2")).bindIntervenants(map("DB", "I1"));
        assertEquals(3, count("t_intervenants"));
        assertEquals("DEBTOR", one("SELECT nom FROM t_intervenants WHERE refdoss = 'DC1' AND reftype = 'DB'"));
        assertEquals(map("DB", "I1", "CL", "I2"), Dossier.getIntervenants("DC1"));
        // A dossier without intervenants yields null, not an empty map.
        assertNull(Dossier.getIntervenants("C1"));

        // resolveByIntervenants takes individu to role and the Reversed form role to individu.
        // Every pair must match, so I2 as DB finds nothing, and I1 as DB alone matches both
        // decomptes and throws.
        assertEquals("DC1", Dossier.resolveByIntervenants(map("I1", "DB", "I2", "CL"), "DECOMPTE%"));
        assertEquals("DC1", Dossier.resolveByIntervenantsReversed(map("DB", "I1", "CL", "I2"), "DECOMPTE%"));
        assertNull(Dossier.resolveByIntervenants(map("I2", "DB"), "DECOMPTE%"));
        // Adding contract C1 and currency USD narrows I1 as DB to DC2.
        assertEquals("DC2", Dossier.resolveByIntervenantsReflotCurrency(map("I1", "DB"), "C1", "USD", "DECOMPTE%"));
        try {
            Dossier.resolveByIntervenants(map("I1", "DB"), "DECOMPTE%");
            fail();
        } catch (TooManyRowsException expected) {
        }
        try {
            Dossier.resolveByIntervenantsReversed(map("DB", "I1"), "DECOMPTE%");
            fail();
        } catch (TooManyRowsException expected) {
        }

        // The multiple forms return a set of Dossier objects with refdoss and devise loaded,
        // instead of throwing on several matches.
        assertEquals(2, Dossier.resolveMultipleByIntervenants(map("I1", "DB"), "DECOMPTE%").size());
        Set found = Dossier.resolveMultipleByIntervenantsReversed(map("CL", "I2"), "DECOMPTE%");
        assertEquals(1, found.size());
        assertEquals("DC1|EUR", ((Dossier) found.iterator().next()).getProperty("refdoss") + "|"
                + ((Dossier) found.iterator().next()).getProperty("devise"));
    }

    @Test
    public void bindIntervenantsReversedTakesTheRoleFromTheValue() throws Exception {
        // Each key is an individu and each value its role, the shape resolveByIntervenants reads,
        // so the same map finds DC2 again.
        Map matrix = map("I1", "DB", "I2", "CL");
        Dossier.bindIntervenantsReversed(matrix, "DC2");
        assertEquals("I1", one("SELECT refindividu FROM t_intervenants WHERE refdoss = 'DC2' AND reftype = 'DB'"));
        assertEquals("DC2", Dossier.resolveByIntervenants(matrix, "DECOMPTE%"));
    }

    @Test
    public void getIntervenantFindsOneOfARole() throws Exception {
        Dossier.bindIntervenants(map("DB", "I1", "CL", "I2"), "DC1");
        // An extra CL row for I3 makes role CL ambiguous on DC1, while TC has no row and gives
        // null; the three-argument form takes a refdoss pattern and a category.
        exec("INSERT INTO t_intervenants (refdoss, reftype, refindividu) VALUES ('DC1', 'CL', 'I3')");
        assertEquals("I1", Dossier.getIntervenant("DB", "DC1"));
        assertEquals("I1", Dossier.getIntervenant("DB", "DC%", "DECOMPTE"));
        assertNull(Dossier.getIntervenant("TC", "DC1"));
        try {
            Dossier.getIntervenant("CL", "DC1");
            fail();
        } catch (TooManyRowsException expected) {
        }
        try {
            Dossier.getIntervenant("CL", "DC1", "DECOMPTE%");
            fail();
        } catch (TooManyRowsException expected) {
        }
    }

    @Test
    public void resolveByContractNumberTriesTheBEPrefixFirst() throws Exception {
        exec("INSERT INTO g_dossier (refdoss, categdoss, ancrefdoss) VALUES ('C2', 'CONTRAT IMP', 'NL12345')");
        exec("INSERT INTO g_dossier (refdoss, categdoss, ancrefdoss) VALUES ('C3', 'CONTRAT', 'NL54321')");
        exec("INSERT INTO g_dossier (refdoss, categdoss, ancrefdoss) VALUES ('C4', 'CONTRAT', 'XX54321')");
        // 12345 is first tried with the BE prefix and finds C1; NL12345 is taken as given and
        // finds C2, whose category CONTRAT IMP still qualifies.
        assertEquals("C1", Dossier.resolveByContractNumber("12345"));
        assertEquals("C2", Dossier.resolveByContractNumber("NL12345"));
        assertNull(Dossier.resolveByContractNumber("99999"));
        try {
            // With no BE54321, both NL54321 and XX54321 qualify, so the lookup throws.
            Dossier.resolveByContractNumber("54321");
            fail();
        } catch (TooManyRowsException expected) {
        }
    }

    @Test
    public void scaleAndCollectionParamsAreInheritedFromTheFactorContract() throws Exception {
        // FC is F1's factor contract piece for gpiobjet ST. Its two SCALE_SCREEN pieces are copied
        // to C1 under refstock PC, with new refpiece values and their amounts and rates kept. The
        // OTHER piece is not copied.
        exec("INSERT INTO g_piece (refpiece, refdoss, typpiece, gpiobjet) VALUES ('FC', 'F1', 'FACTOR-CONTRAT', 'ST')");
        exec("INSERT INTO g_piece (refpiece, refdoss, typpiece, refstock, mt01, tx25) VALUES ('S1', 'F1', 'SCALE_SCREEN', 'FC', 100, 2)");
        exec("INSERT INTO g_piece (refpiece, refdoss, typpiece, refstock, mt01) VALUES ('S2', 'F1', 'SCALE_SCREEN', 'FC', 200)");
        exec("INSERT INTO g_piece (refpiece, refdoss, typpiece, refstock, mt01) VALUES ('S3', 'F1', 'OTHER', 'FC', 300)");
        Dossier.inheritScaleParams("PC", "C1", "F1", "ST");
        assertEquals(2, count("g_piece WHERE refdoss = 'C1' AND refstock = 'PC' AND typpiece = 'SCALE_SCREEN'"
                + " AND refpiece NOT IN ('S1', 'S2')"));
        assertEquals("2", one("SELECT tx25 FROM g_piece WHERE refdoss = 'C1' AND mt01 = 100"));

        // Three ppp rows of type filiere_fact for FC, numbered 0 to 2, plus one row with another
        // cle_param that is not inherited.
        for (int no = 0; no < 3; no++) {
            exec("INSERT INTO g_indivparam (refindividu, no, cle_param, type, str1, str9) VALUES ('FC', ?, 'ppp', 'filiere_fact', ?, ?)",
                    no, "S" + no, "D" + no);
        }
        exec("INSERT INTO g_indivparam (refindividu, no, cle_param, type) VALUES ('FC', 1, 'other', 'filiere_fact')");
        Dossier.inheritCollectionParams("PC", "F1", "ST");
        // The three ppp rows arrive under PC with type filiere and their str1, while str9 comes
        // through for no 2 but not for no 0.
        assertEquals("S0|null", one("SELECT str1||'|'||NVL(str9, 'null') FROM g_indivparam WHERE refindividu = 'PC' AND no = 0"));
        assertEquals("S2|D2", one("SELECT str1||'|'||str9 FROM g_indivparam WHERE refindividu = 'PC' AND no = 2"));
        assertEquals(3, count("g_indivparam WHERE refindividu = 'PC' AND type = 'filiere' AND cle_param = 'ppp'"));
    }

    @Test
    public void comptesAreCreatedAndFoundThroughTheBackOffice() throws Exception {
        // createCompte makes a COMPTE under the decompte in the given currency and binds the
        // debtor as DB and the client as CL.
        String compte = Dossier.createCompte("DC1", "I1", "I2", "EUR", false);
        String other = Dossier.createCompte("DC2", "I1", "I2", "USD", true);
        assertEquals("COMPTE|DC1|EUR|TESTER", one("SELECT categdoss||'|'||reflot||'|'||devise||'|'||createur"
                + " FROM g_dossier WHERE refdoss = ?", compte));
        assertEquals(map("DB", "I1", "CL", "I2"), Dossier.getIntervenants(other));

        // findCompteInDecompte and findCompteInDecomopte give the same compte. findCompteInContrat
        // searches the contract's decomptes and finds the USD compte under DC2.
        // findFirstCompteForDB returns the lower refdoss.
        assertEquals(compte, Dossier.findCompteInDecompte("DC1", "I1", "EUR"));
        assertEquals(compte, Dossier.findCompteInDecomopte("DC1", "I1", "EUR"));
        assertNull(Dossier.findCompteInDecompte("DC1", "I2", "EUR"));
        assertEquals(compte, Dossier.findCompteInDecompte("DC1", "EUR", "I1", "DB", "I2", "CL", null, null, true, false));
        assertNull(Dossier.findCompteInDecompte("DC1", "EUR", "I2", "DB", null, null, null, null, false, false));
        assertEquals(other, Dossier.findCompteInContrat("C1", "I1", "USD"));
        assertEquals(compte.compareTo(other) < 0 ? compte : other, Dossier.findFirstCompteForDB("C1", "I1"));

        // A second compte in DC1 with the same DB makes DB-only lookups ambiguous. With the last
        // flag true null comes back, with it false an SQLException is thrown, and naming CL I3
        // picks the second compte.
        String second = Dossier.createCompte("DC1", "I1", "I3", "EUR", false);
        assertNull(Dossier.findCompteInDecompte("DC1", "EUR", "I1", "DB", null, null, null, null, true, true));
        try {
            Dossier.findCompteInDecompte("DC1", "EUR", "I1", "DB", null, null, null, null, true, false);
            fail();
        } catch (java.sql.SQLException expected) {
        }
        assertEquals(second, Dossier.findCompteInDecompte("DC1", "EUR", "I1", "DB", "I3", "CL", null, null, true, false));

        assertFalse(Dossier.isComteInCTX(compte));
        // A g_elemfi row with flag_ctx O on the compte makes isComteInCTX true.
        exec("INSERT INTO g_elemfi (refelem, refdoss, flag_ctx) VALUES ('E1', ?, 'O')", compte);
        assertTrue(Dossier.isComteInCTX(compte));
    }

    @Test
    public void decomptesOfAContract() throws Exception {
        // C1's default decompte is DC1, a decompte itself has none, and with the flag true an
        // unknown currency falls back to that default.
        assertEquals("DC1", Dossier.getDefaultDecompte("C1"));
        assertNull(Dossier.getDefaultDecompte("DC1"));
        assertEquals("BE12345", Dossier.getContractNumber("C1"));
        assertEquals("DC2", Dossier.resolveDecomptByCurrency("C1", "USD"));
        assertNull(Dossier.resolveDecomptByCurrency("C1", "GBP"));
        assertEquals("DC1", Dossier.resolveDecomptByCurrency("C1", "GBP", true));
        // DC3, though its category is DECOMPTE IMP, is a second USD decompte of C1, so the
        // currency lookup becomes ambiguous.
        exec("INSERT INTO g_dossier (refdoss, categdoss, reflot, devise) VALUES ('DC3', 'DECOMPTE IMP', 'C1', 'USD')");
        try {
            Dossier.resolveDecomptByCurrency("C1", "USD");
            fail();
        } catch (TooManyRowsException expected) {
        }

        // archiveDecompte returns 1 for a decompte and 0 for the contract, and the back-office
        // call is recorded with DC1 as argument.
        assertEquals(1, Dossier.archiveDecompte("DC1"));
        assertEquals(0, Dossier.archiveDecompte("C1"));
        assertEquals("DC1", one("SELECT args FROM standin_calls WHERE name = 'archive_decompt'"));
    }
}
