/*
 * Creates an information record, reads it back by its generated reference and checks the stamped
 * fields, then checks that a map lacking encodeur is refused.
 */
package imx.bo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class InformationTest extends StandInTestCase {

    @Test
    public void createNewAndFindByRef() throws Exception {
        Map props = new HashMap();
        props.put("refemetteur", "I1");
        props.put("encodeur", "AGENT");
        props.put("libelinfo", "note");
        String refinfo = Information.createNew(props).getProperty("refinfo");
        // The generated refinfo has ten characters, and createNew fills createur with the runner
        // and sets dtsaisie_dt.
        assertEquals(10, refinfo.length());
        Information found = Information.findByRef(refinfo);
        assertEquals("note|TESTER", found.getProperty("libelinfo") + "|" + found.getProperty("createur"));
        assertEquals(1, count("g_information WHERE dtsaisie_dt IS NOT NULL"));
        assertNull(Information.findByRef("NONE"));

        // With refinfo and encodeur gone, createNew rejects the map with IllegalArgumentException.
        props.remove("refinfo");
        props.remove("encodeur");
        try {
            Information.createNew(props);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
