/*
 * Checks that Telephone.createNew inserts a number with its defaults, and that a map without
 * typetel is refused with no row written.
 */
package imx.bo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class TelephoneTest extends StandInTestCase {

    @Test
    public void createNewInsertsTheRowWithItsDefaults() throws Exception {
        Map props = new HashMap();
        props.put("refindividu", "I1");
        // TYPE_GSM is expected to be stored as GSM, which the query below filters on.
        props.put("typetel", Telephone.TYPE_GSM);
        props.put("numtel", "+32 475 00 00 00");
        Telephone.createNew(props);

        // createNew is expected to set createur to the runner and validite to O, and to fill
        // dtcreation_dt.
        assertEquals("+32 475 00 00 00|TESTER|O|1", one(
                "SELECT numtel||'|'||createur||'|'||validite||'|'||COUNT(dtcreation_dt) FROM g_telephone"
                        + " WHERE refindividu = 'I1' AND typetel = 'GSM' GROUP BY numtel, createur, validite"));
    }

    @Test
    public void createNewWithoutTypetelRunsNoSql() throws Exception {
        Map props = new HashMap();
        props.put("refindividu", "I1");
        try {
            Telephone.createNew(props);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // The count shows that nothing was inserted when the argument check failed.
        assertEquals(0, count("g_telephone"));
    }
}
