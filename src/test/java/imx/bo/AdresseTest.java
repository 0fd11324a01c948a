/*
 * Checks Adresse on the database that StandInTestCase provides, where the runner is TESTER. It
 * covers creation with defaults and a required individu, listing by individu, updates limited to
 * one individu and address type, and the domain check of address types.
 */
package imx.bo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class AdresseTest extends StandInTestCase {

    @Test
    public void createNewFillsItsDefaultsAndNeedsARefindividu() throws Exception {
        Map props = new HashMap();
        props.put("refindividu", "I1");
        props.put("adr1", "RUE 1");
        Adresse.createNew(props);
        // The expected row shows str5 defaulting to D and createur and str4 both set to the
        // runner; COUNT counts only non-null values, so 2 means both date columns are filled.
        assertEquals("D|TESTER|TESTER|2", one("SELECT str5||'|'||createur||'|'||str4||'|'||"
                + "(COUNT(dtcrea_dt) + COUNT(dtmajadr_dt)) FROM g_adresse WHERE refindividu = 'I1' GROUP BY str5, createur, str4"));

        List addresses = Adresse.listByIndividu("I1");
        assertEquals(1, addresses.size());
        assertEquals("RUE 1", ((Adresse) addresses.get(0)).getProperty("adr1"));
        assertTrue(Adresse.listByIndividu("NONE").isEmpty());

        // Without refindividu createNew throws SQLException, and the following count of one shows
        // the failed call added no row.
        props.remove("refindividu");
        try {
            Adresse.createNew(props);
            fail();
        } catch (SQLException expected) {
        }
        assertEquals(1, count("g_adresse"));
    }

    @Test
    public void updateIsRestrictedByIndividuAndType() throws Exception {
        exec("INSERT INTO g_adresse (refindividu, str5, adr1, adr2) VALUES ('I1', 'D', 'OLD', 'KEEP')");
        exec("INSERT INTO g_adresse (refindividu, str5, adr1) VALUES ('I1', 'F', 'OTHER')");
        Map props = new HashMap();
        props.put("refindividu", "I1");
        props.put("str5", "D");
        props.put("adr1", "NEW");
        // With the flag false the empty adr2 is skipped and KEEP stays; with it true the same
        // empty value sets adr2 to NULL.
        props.put("adr2", "");
        assertEquals(1, Adresse.update(props, false));
        assertEquals("NEW|KEEP|TESTER", one("SELECT adr1||'|'||adr2||'|'||str4 FROM g_adresse WHERE str5 = 'D'"));
        assertEquals("OTHER", one("SELECT adr1 FROM g_adresse WHERE str5 = 'F'"));

        assertEquals(1, Adresse.update(props, true));
        assertEquals(1, count("g_adresse WHERE str5 = 'D' AND adr2 IS NULL"));

        // An address type with no row updates nothing and returns 0 instead of throwing.
        props.put("str5", "X");
        assertEquals(0, Adresse.update(props, false));
    }

    @Test
    public void isAddressTypeDefinedNeedsAbrevAndValeur() throws Exception {
        exec("INSERT INTO v_domaine (type, abrev, valeur) VALUES ('typadr', 'F', 'FACTURATION')");
        assertTrue(Adresse.isAddressTypeDefined("F", "FACTURATION"));
        assertFalse(Adresse.isAddressTypeDefined("F", "LIVRAISON"));
        assertFalse(Adresse.isAddressTypeDefined("D", "FACTURATION"));
    }
}
