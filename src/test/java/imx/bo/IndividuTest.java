/*
 * Exercises Individu over the g_individu and t_individu tables: creating and updating a party,
 * classifying it, storing and resolving external references by type and qualifiers, finding
 * parties by principal key or legal id, and matching by name, town and country. Each test seeds
 * rows with plain SQL through exec, calls Individu, then checks the rows or the returned values.
 * Several cases expect TooManyRowsException or SQLException when a lookup that needs one row finds
 * more than one.
 */
package imx.bo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class IndividuTest extends StandInTestCase {

    /**
     * Inserts a bare party row with only the columns that the matching test compares.
     */
    private void individu(String refindividu, String nom, String ville, String pays) throws SQLException {
        exec("INSERT INTO g_individu (refindividu, nom, ville, pays) VALUES (?, ?, ?, ?)", refindividu, nom, ville, pays);
    }

    @Test
    public void createNewUpdateAndRead() throws Exception {
        // createNew is expected to generate a ten-character refindividu, copy pays into
        // pays_immat, set dt_creation_dt and record the runner as createur.
        String refindividu = Individu.createNew(map("nom", "ACME", "pays", "BE")).getProperty("refindividu");
        assertEquals(10, refindividu.length());
        assertEquals("ACME|BE|BE|TESTER", one("SELECT nom||'|'||pays||'|'||pays_immat||'|'||createur"
                + " FROM g_individu WHERE refindividu = ? AND dt_creation_dt IS NOT NULL", refindividu));

        // Updating with an empty nom leaves the stored ACME unchanged, as checked below, while
        // ville becomes GENT.
        Individu.update(map("refindividu", refindividu, "ville", "GENT", "nom", ""), false);
        Individu found = Individu.findByPK(refindividu);
        assertEquals("GENT", found.getProperty("ville"));
        assertEquals("ACME", found.getProperty("nom"));
        // Keys of the form column%P%expression supply an SQL expression for the value. The key is
        // expected to match UPPER of the lowercased reference, and the single value AB fills both
        // placeholders of ? || ?, giving ABAB.
        Individu.update(map("refindividu%P%UPPER(?)", refindividu.toLowerCase(), "nom%P%? || ?", "AB"), false);
        assertEquals("ABAB", Individu.findByPK(refindividu).getProperty("nom"));
        assertEquals("BE", Individu.getCountry(refindividu));
        assertTrue(Individu.exists(refindividu));
        // For an unknown reference, findByPK and getCountry give null and exists gives false,
        // rather than throwing.
        assertNull(Individu.findByPK("NONE"));
        assertFalse(Individu.exists("NONE"));
        assertNull(Individu.getCountry("NONE"));
    }

    @Test
    public void kindsOfIndividu() throws Exception {
        // The two rows differ only in str86 and in the case of typautre, which is enough to split
        // the answers of isTemporary and isFactor.
        exec("INSERT INTO g_individu (refindividu, str86, typautre) VALUES ('I1', 'tmp', 'F')");
        exec("INSERT INTO g_individu (refindividu, typautre) VALUES ('I2', 'f')");
        assertTrue(Individu.isTemporary("I1"));
        assertFalse(Individu.isTemporary("I2"));
        assertTrue(Individu.isFactor("I1"));
        assertFalse(Individu.isFactor("I2"));
        // isEtude needs no row: INT00000 is expected to count and I1 not.
        assertTrue(Individu.isEtude("INT00000"));
        assertFalse(Individu.isEtude("I1"));
        // Unlike the lookups in the first test, isTemporary throws NoDataFoundException for an
        // unknown reference.
        try {
            Individu.isTemporary("NONE");
            fail();
        } catch (NoDataFoundException expected) {
        }
        // For supported types, decodeRefType and encodeRefType undo each other. An unsupported
        // code decodes to null, and the lowercase name vat encodes to EXTTYPE_UNSUPPORTED, so
        // names are matched with their exact case.
        assertEquals("VAT", Individu.decodeRefType(Individu.EXTTYPE_VAT));
        assertNull(Individu.decodeRefType(Individu.EXTTYPE_UNSUPPORTED));
        assertEquals(Individu.EXTTYPE_SIR, Individu.encodeRefType("SIR"));
        assertEquals(Individu.EXTTYPE_UNSUPPORTED, Individu.encodeRefType("vat"));
    }

    @Test
    public void externalReferencesAreCreatedAndResolved() throws Exception {
        // Each create reports one inserted row. The second reference carries two more qualifiers,
        // F2 and X, which the resolve calls below filter on.
        assertEquals(1, Individu.createExternalReference("I1", "FCI_BUYER", "Ab1"));
        assertEquals(1, Individu.createExternalReference("I2", "FCI_BUYER", "Ab1", "F2", "X"));
        // Writes srefext directly so that getSExternalReference has a value to return below.
        exec("UPDATE t_individu SET srefext = 'S1' WHERE refindividu = 'I1'");
        // Ab1 with F2 matches only I2, because I1's reference carries no F2.
        assertEquals("I2", Individu.resolveByExternalReference("FCI_BUYER", "Ab1", "F2"));
        // With false the match is expected to ignore case, so AB1 finds Ab1; without the flag the
        // same lookup on the next line finds nothing.
        assertEquals("I2", Individu.resolveByExternalReference("FCI_BUYER", "AB1", "F2", false));
        assertNull(Individu.resolveByExternalReference("FCI_BUYER", "AB1", "F2"));
        // A null or empty middle qualifier is left out of the match, so X alone finds I2, in
        // either case of ab1 when false is passed.
        assertEquals("I2", Individu.resolveByExternalReference("FCI_BUYER", "Ab1", null, "X"));
        assertEquals("I2", Individu.resolveByExternalReference("FCI_BUYER", "ab1", "", "X", false));
        // A differing qualifier, Y against X, gives null.
        assertNull(Individu.resolveByExternalReference("FCI_BUYER", "Ab1", "F2", "Y"));
        // The extended form takes qualifiers by column name from a map, and the empty refext2 does
        // not narrow the match.
        assertEquals("I2", Individu.resolveByExternalReferenceExtended("FCI_BUYER", "Ab1", map("refext3", "X", "refext2", "")));
        try {
            // Without qualifiers, Ab1 matches both I1 and I2, so the single-row resolve throws
            // TooManyRowsException.
            Individu.resolveByExternalReference("FCI_BUYER", "Ab1", null);
            fail();
        } catch (TooManyRowsException expected) {
        }

        // getExternalReference reads the value for a party, type and qualifier; a qualifier the
        // party lacks, F3, gives null.
        assertEquals("Ab1", Individu.getExternalReference("I2", "FCI_BUYER", "F2", null));
        assertNull(Individu.getExternalReference("I2", "FCI_BUYER", "F3", null));
        // The S variant returns srefext, which the UPDATE above set to S1.
        assertEquals("S1", Individu.getSExternalReference("I1", "FCI_BUYER", null, null));
        // resolveExternalReference returns I1's only FCI_BUYER value. Once a second value, Ab2, is
        // added, it throws TooManyRowsException instead of picking one.
        assertEquals("Ab1", Individu.resolveExternalReference("I1", "FCI_BUYER"));
        Individu.createExternalReference("I1", "FCI_BUYER", "Ab2", "F3", null);
        try {
            Individu.resolveExternalReference("I1", "FCI_BUYER");
            fail();
        } catch (TooManyRowsException expected) {
        }
    }

    @Test
    public void externalReferencesAreUpdatedAndRemoved() throws Exception {
        // Both parties get R1 under IFG_BUYER, told apart only by the qualifiers A and B.
        Individu.createExternalReference("I1", "IFG_BUYER", "R1", "A", null);
        Individu.createExternalReference("I2", "IFG_BUYER", "R1", "B", null);
        // Qualifier A narrows the update to I1's row, which the next line reads back as R9.
        assertEquals(1, Individu.updateExternalReference("IFG_BUYER", "R1", "R9", "A", null));
        assertEquals("R9", Individu.getExternalReference("I1", "IFG_BUYER", null, null));
        try {
            // Updating an old value that matches no row is expected to throw TooManyRowsException.
            Individu.updateExternalReference("IFG_BUYER", "NONE", "R8", null, null);
            fail();
        } catch (TooManyRowsException expected) {
        }
        // Without qualifiers, the removal deletes the one remaining R1 row, I2's, and a repeat
        // finds nothing. I1's R9 row is the one left in t_individu.
        assertEquals(1, Individu.removeExternalReference("IFG_BUYER", "R1", null, null));
        assertEquals(0, Individu.removeExternalReference("IFG_BUYER", "R1", null, null));
        assertEquals(1, count("t_individu"));
    }

    @Test
    public void principalAndLegalIds() throws Exception {
        // I1 and I2 share siret 0123 but differ in country and tva; I3 shares principal key P2
        // with I2.
        exec("INSERT INTO g_individu (refindividu, cle_cl, siret, tva, pays) VALUES ('I1', 'P1', '0123', 'BE0123', 'BE')");
        exec("INSERT INTO g_individu (refindividu, cle_cl, siret, pays) VALUES ('I2', 'P2', '0123', 'FR')");
        exec("INSERT INTO g_individu (refindividu, cle_cl) VALUES ('I3', 'P2')");
        // One row for P1 resolves and no row for P9 gives null, but the two rows for P2 make
        // resolvePrincipal throw SQLException.
        assertEquals("I1", Individu.resolvePrincipal("P1"));
        assertNull(Individu.resolvePrincipal("P9"));
        try {
            Individu.resolvePrincipal("P2");
            fail();
        } catch (SQLException expected) {
        }
        // SIR and NRC both find siret 0123 here: I1 in BE and I2 in FR, so the country narrows the
        // match.
        assertEquals("I1", Individu.resolveByLegalID("0123", Individu.EXTTYPE_SIR, "BE"));
        assertEquals("I2", Individu.resolveByLegalID("0123", Individu.EXTTYPE_NRC, "FR"));
        // VAT looks at tva, where I1 holds BE0123, so the bare 0123 finds nothing.
        assertEquals("I1", Individu.resolveByLegalID("BE0123", Individu.EXTTYPE_VAT, "BE"));
        assertNull(Individu.resolveByLegalID("0123", Individu.EXTTYPE_VAT, "BE"));
        try {
            // An FIS lookup on these rows is expected to end in SQLException.
            Individu.resolveByLegalID("0123", Individu.EXTTYPE_FIS, "BE");
            fail();
        } catch (SQLException expected) {
        }
        // With I2 moved to BE, siret 0123 matches two BE rows, so the SIR lookup throws.
        exec("UPDATE g_individu SET pays = 'BE' WHERE refindividu = 'I2'");
        try {
            Individu.resolveByLegalID("0123", Individu.EXTTYPE_SIR, "BE");
            fail();
        } catch (SQLException expected) {
        }
    }

    @Test
    public void resolveByLegalIDOfTheClientsDebtors() throws Exception {
        // DB1 holds the number as siret and DB2 as tva. Both are debtors of client CL2 in account
        // K2, while CL1's account K1 has only DB1.
        exec("INSERT INTO g_individu (refindividu, siret) VALUES ('DB1', '0123')");
        exec("INSERT INTO g_individu (refindividu, tva) VALUES ('DB2', '0123')");
        exec("INSERT INTO g_dossier (refdoss, categdoss) VALUES ('K1', 'COMPTE')");
        exec("INSERT INTO g_dossier (refdoss, categdoss) VALUES ('K2', 'COMPTE')");
        exec("INSERT INTO t_intervenants (refdoss, reftype, refindividu) VALUES ('K1', 'CL', 'CL1')");
        exec("INSERT INTO t_intervenants (refdoss, reftype, refindividu) VALUES ('K1', 'DB', 'DB1')");
        exec("INSERT INTO t_intervenants (refdoss, reftype, refindividu) VALUES ('K2', 'CL', 'CL2')");
        exec("INSERT INTO t_intervenants (refdoss, reftype, refindividu) VALUES ('K2', 'DB', 'DB1')");
        exec("INSERT INTO t_intervenants (refdoss, reftype, refindividu) VALUES ('K2', 'DB', 'DB2')");
        // Wraps the connection so that every statement the library prepares is kept. assertClosed
        // then checks that each one was closed, including on the throwing path.
        List<Statement> made = keepStatements();
        // The two-argument form searches only the client's debtors. CL1 yields DB1 and an unknown
        // client yields null, while CL2 has two matches because the number appears in both siret
        // and tva.
        assertEquals("DB1", Individu.resolveByLegalID("0123", "CL1"));
        assertNull(Individu.resolveByLegalID("0123", "CL9"));
        try {
            Individu.resolveByLegalID("0123", "CL2");
            fail();
        } catch (TooManyRowsException expected) {
        }
        assertClosed(made);
    }

    @Test
    public void matchingIndividus() throws Exception {
        // Four parties: two named ACME in BE in different towns, another name in GENT BE, and a
        // nameless one in GENT FR.
        individu("I1", "ACME", "GENT", "BE");
        individu("I2", "ACME", "BRUGGE", "BE");
        individu("I3", "OTHER", "GENT", "BE");
        individu("I4", null, "GENT", "FR");
        // findMatching returns a single match, treats % as a wildcard and ignores case, so oth%
        // finds OTHER. It gives null when several rows match or the country is null.
        assertEquals("I1", Individu.findMatching("ACME", "GENT", "BE").getProperty("refindividu"));
        assertEquals("I3", Individu.findMatching("oth%", null, "BE").getProperty("refindividu"));
        assertNull(Individu.findMatching("ACME", null, "BE"));
        assertNull(Individu.findMatching("ACME", "GENT", null));

        // listMatching returns every match: both ACME rows in BE, and both BE parties in gent
        // whatever its case.
        assertEquals(2, Individu.listMatching("ACME", null, "BE").size());
        assertEquals(2, Individu.listMatching(null, "gent", "BE").size());

        // An empty nom is expected to match only a missing name. So of the three GENT rows, found
        // whatever the case of gent, only the nameless I4 remains; an empty map matches all four
        // rows.
        List<Individu> found = Individu.selectMatching(map("ville", "gent", "nom", ""));
        assertEquals(1, found.size());
        assertEquals("I4", found.get(0).getProperty("refindividu"));
        assertEquals(4, Individu.selectMatching(new HashMap<String, String>()).size());
    }
}
