/*
 * Checks the lifecycle of ContestDetailsPmt rows keyed by refcontest and refencaiss. Creating
 * without refencaiss throws IllegalArgumentException and updating a missing key throws
 * SQLException. Deleting a missing key does nothing, and deleteAll clears the remaining rows of a
 * refcontest.
 */
package imx.bo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ContestDetailsPmtTest extends StandInTestCase {

    /**
     * Builds a mutable property map holding just the two key columns, to which tests add the other
     * fields.
     */
    private static Map detail(String refcontest, String refencaiss) {
        Map props = new HashMap();
        props.put("refcontest", refcontest);
        props.put("refencaiss", refencaiss);
        return props;
    }

    @Test
    public void detailsAreCreatedFoundUpdatedAndDeleted() throws Exception {
        Map props = detail("C1", "E1");
        props.put("raison_domestique", "RD");
        ContestDetailsPmt.create(props);
        ContestDetailsPmt.create(detail("C1", "E2"));
        assertEquals("RD", ContestDetailsPmt.findByPK("C1", "E1").getProperty("raison_domestique"));
        assertNull(ContestDetailsPmt.findByPK("C1", "E9"));
        try {
            ContestDetailsPmt.create(new HashMap(Collections.singletonMap("refcontest", "C2")));
            fail();
        } catch (IllegalArgumentException expected) {
        }

        props.put("raison_fci", "R1");
        ContestDetailsPmt.update(props);
        assertEquals("R1", one("SELECT raison_fci FROM g_vencontest_pmt WHERE refencaiss = 'E1'"));
        try {
            // The same map is reused with a key that has no row, so update has nothing to change
            // and fails.
            props.put("refencaiss", "E9");
            ContestDetailsPmt.update(props);
            fail();
        } catch (SQLException expected) {
        }

        ContestDetailsPmt.delete("C1", "E9");
        ContestDetailsPmt.delete("C1", "E1");
        assertEquals(1, count("g_vencontest_pmt"));
        ContestDetailsPmt.deleteAll("C1");
        assertEquals(0, count("g_vencontest_pmt"));
    }
}
