/*
 * Checks that Infoind.createNew stamps a note with the runner and two dates, that listByIndividu
 * returns only that party's notes, and that a note without refindividu fails with SQLException.
 */
package imx.bo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class InfoindTest extends StandInTestCase {

    @Test
    public void createNewAndListByIndividu() throws Exception {
        Map props = new HashMap();
        props.put("refindividu", "I1");
        props.put("message", "HELLO");
        Infoind.createNew(props);
        // Both dtsaisie_dt and dt_creation_dt are expected to be filled, so their counts add to 2.
        assertEquals("TESTER|2", one("SELECT createur||'|'||(COUNT(dtsaisie_dt) + COUNT(dt_creation_dt))"
                + " FROM g_infoind WHERE refindividu = 'I1' GROUP BY createur"));

        List infos = Infoind.listByIndividu("I1");
        assertEquals(1, infos.size());
        assertEquals("HELLO", ((Infoind) infos.get(0)).getProperty("message"));
        assertEquals(0, Infoind.listByIndividu("I2").size());

        // Without refindividu, the failure comes from the database as SQLException rather than
        // from an argument check.
        props.remove("refindividu");
        try {
            Infoind.createNew(props);
            fail();
        } catch (SQLException expected) {
        }
    }
}
