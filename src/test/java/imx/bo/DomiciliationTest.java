/*
 * Checks Domiciliation bank accounts per individu and its IBAN helpers. These validate, build,
 * format and parse IBANs, the parse also mapping the country code to a pays domain abrev.
 */
package imx.bo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class DomiciliationTest extends StandInTestCase {

    private static Map account(String refindividu, String iban) {
        Map props = new HashMap();
        props.put("refindividu", refindividu);
        props.put("numiban", iban);
        return props;
    }

    @Test
    public void createNewNumbersTheAccountsOfAnIndividu() throws Exception {
        // num_compte counts accounts per individu from 1: I1 gets 1 and 2, and I2 again gets 1 for
        // the same IBAN; new rows are in state A with the runner as creator.
        Domiciliation.createNew(account("I1", "BE68539007547034"));
        Domiciliation.createNew(account("I1", "BE71096123456769"));
        Domiciliation.createNew(account("I2", "BE68539007547034"));
        assertEquals("1|A|TESTER", one("SELECT num_compte||'|'||etat||'|'||createur FROM g_domiciliation"
                + " WHERE refindividu = 'I1' AND numiban = 'BE68539007547034' AND dtcreat_dt IS NOT NULL"));
        assertEquals("2", one("SELECT num_compte FROM g_domiciliation WHERE numiban = 'BE71096123456769'"));
        assertEquals("1", one("SELECT num_compte FROM g_domiciliation WHERE refindividu = 'I2'"));

        List accounts = Domiciliation.listByIndividu("I1");
        assertEquals(2, accounts.size());
        assertEquals("A", ((Domiciliation) accounts.get(0)).getProperty("etat"));
    }

    @Test
    public void findByIBANNeedsAnIBANAndReturnsNullWhenNoneMatches() throws Exception {
        Domiciliation.createNew(account("I1", "BE68539007547034"));
        assertEquals("I1", Domiciliation.findByIBAN("BE68539007547034", "I1").getProperty("refindividu"));
        // The lookup needs both IBAN and individu, so the same IBAN under I2 gives null, and an
        // empty IBAN is rejected with IllegalArgumentException.
        assertNull(Domiciliation.findByIBAN("BE68539007547034", "I2"));
        try {
            Domiciliation.findByIBAN("", "I1");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void ibansAreCheckedBuiltAndParsed() throws Exception {
        // Spaces, dashes and dots are ignored, while changing the check digits from 68 to 69 makes
        // the check fail.
        assertTrue(Domiciliation.isIBAN("BE68 5390-0754.7034"));
        assertFalse(Domiciliation.isIBAN("BE69539007547034"));
        // toIBAN computes the check digits for country and account; with false the result is
        // grouped in fours separated by spaces.
        assertEquals("BE68539007547034", Domiciliation.toIBAN("539007547034", "BE"));
        assertEquals("FR14 2004 1010 0505 0001 3M02 606",
                Domiciliation.toIBAN("20041010050500013M02606", "FR", false));
        // stripPunctuation drops spaces, dashes and dots and keeps letters and digits.
        assertEquals("FR763000600001", Domiciliation.stripPunctuation("FR76 3000-6000.01"));

        // parseIBAN finds the country through the pays row whose abrev3 is FR. It then splits the
        // account into the 5 character bank code 20041, the 5 character branch code 01005 and the
        // rest. FR15 fails the check and yields an empty map.
        exec("INSERT INTO v_domaine (type, abrev, abrev3) VALUES ('pays', 'FRANCE', 'FR')");
        Map parsed = Domiciliation.parseIBAN("FR14 2004 1010 0505 0001 3M02 606");
        assertEquals("FRANCE", parsed.get("pays"));
        assertEquals("20041", parsed.get("codbanque"));
        assertEquals("01005", parsed.get("codguichet"));
        assertEquals("0500013M02606", parsed.get("nocompte"));
        assertEquals("FR1420041010050500013M02606", parsed.get("numiban"));
        assertTrue(Domiciliation.parseIBAN("FR15 2004 1010 0505 0001 3M02 606").isEmpty());
    }
}
