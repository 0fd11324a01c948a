/*
 * Inserts a manual operation, finds it again by its rowid, and checks that a map missing reference
 * is refused.
 */
package imx.bo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class OpManuelTest extends StandInTestCase {

    @Test
    public void createNewAndFindByRowid() throws Exception {
        Map props = new HashMap();
        props.put("operation", "REVERSE");
        props.put("reference", "E1");
        props.put("str1", "why");
        OpManuel.createNew(props);
        // findByRef takes a rowid, so the test reads the new row's rowid by its reference; an
        // unknown rowid like 999 gives null.
        String rowid = one("SELECT rowid FROM t_opmanuel WHERE reference = 'E1'");
        assertEquals("REVERSE|why", OpManuel.findByRef(rowid).getProperty("operation") + "|"
                + OpManuel.findByRef(rowid).getProperty("str1"));
        assertNull(OpManuel.findByRef("999"));

        // Without reference, createNew throws IllegalArgumentException.
        props.remove("reference");
        try {
            OpManuel.createNew(props);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
