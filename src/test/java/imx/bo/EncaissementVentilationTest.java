/*
 * Tests EncaissementVentilation. createNew writes an allocation of payment E1 to element F1,
 * listByEncaissement reads it back, a missing refdoss is rejected, and anullate annuls the payment
 * row itself.
 */
package imx.bo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class EncaissementVentilationTest extends StandInTestCase {

    @Test
    public void createNewListAndAnullate() throws Exception {
        Map props = new HashMap();
        props.put("refencaiss", "E1");
        props.put("refdoss", "D1");
        props.put("refelemfi", "F1");
        EncaissementVentilation.createNew(props);
        List ventilations = EncaissementVentilation.listByEncaissement("E1");
        assertEquals(1, ventilations.size());
        // Both interface and createur are filled with TESTER.
        assertEquals("TESTER|TESTER|F1", ((EncaissementVentilation) ventilations.get(0)).getProperty("interface") + "|"
                + ((EncaissementVentilation) ventilations.get(0)).getProperty("createur") + "|"
                + ((EncaissementVentilation) ventilations.get(0)).getProperty("refelemfi"));
        // An unknown payment gives an empty list, not null.
        assertEquals(0, EncaissementVentilation.listByEncaissement("E2").size());

        // Without refdoss, createNew throws IllegalArgumentException.
        props.remove("refdoss");
        try {
            EncaissementVentilation.createNew(props);
            fail();
        } catch (IllegalArgumentException expected) {
        }

        exec("INSERT INTO g_encaissement (refencaiss, typencaiss, refdoss) VALUES ('E1', 'e_saencaiss', 'D1')");
        List<Statement> made = keepStatements();
        // With true, the call stamps both dtannul_dt and dtimpaye_dt on the g_encaissement row,
        // returns 1 and closes its statements.
        assertEquals(1, EncaissementVentilation.anullate("D1", "E1", "e_saencaiss", true));
        assertClosed(made);
        assertEquals("1|1", one("SELECT COUNT(dtannul_dt)||'|'||COUNT(dtimpaye_dt) FROM g_encaissement"));
    }
}
