/*
 * Creates t_select rows from two arguments and from a map, finds one by rowid, and checks that a
 * map without client is refused.
 */
package imx.bo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class TSelectTest extends StandInTestCase {

    @Test
    public void createNewInBothFormsAndFindByRowid() throws Exception {
        TSelect.createNew("D1", "CL1");
        Map props = new HashMap();
        props.put("refdoss", "D2");
        props.put("client", "CL2");
        TSelect.createNew(props);
        // Lookup is by rowid, read back by refdoss. Both forms of createNew add a row, and an
        // unknown rowid gives null.
        String rowid = one("SELECT rowid FROM t_select WHERE refdoss = 'D2'");
        assertEquals("CL2", TSelect.findByRef(rowid).getProperty("client"));
        assertEquals(2, count("t_select"));
        assertNull(TSelect.findByRef("999"));

        try {
            // Without client, createNew throws IllegalArgumentException.
            props.remove("client");
            TSelect.createNew(props);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
