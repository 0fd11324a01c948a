/*
 * Checks ContestDetails rows in g_vencontest keyed by refcontest and refelem. A missing refelem
 * fails creation with IllegalArgumentException, and a missing row fails update with SQLException
 * but is ignored by delete.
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

public class ContestDetailsTest extends StandInTestCase {

    private static Map detail(String refcontest, String refelem) {
        Map props = new HashMap();
        props.put("refcontest", refcontest);
        props.put("refelem", refelem);
        return props;
    }

    @Test
    public void detailsAreCreatedFoundUpdatedAndDeleted() throws Exception {
        Map props = detail("C1", "E1");
        props.put("montant", Double.valueOf(12.5));
        ContestDetails.create(props);
        ContestDetails.create(detail("C1", "E2"));
        // The Double 12.5 stored as montant comes back from getProperty as the string 12.5.
        assertEquals("12.5", ContestDetails.findByPK("C1", "E1").getProperty("montant"));
        assertNull(ContestDetails.findByPK("C1", "E9"));
        try {
            ContestDetails.create(new HashMap(Collections.singletonMap("refcontest", "C2")));
            fail();
        } catch (IllegalArgumentException expected) {
        }

        props.put("raison_fci", "R1");
        // update returns the number of rows written, here 1.
        assertEquals(1, ContestDetails.update(props));
        assertEquals("R1", one("SELECT raison_fci FROM g_vencontest WHERE refelem = 'E1'"));
        try {
            props.put("refelem", "E9");
            ContestDetails.update(props);
            fail();
        } catch (SQLException expected) {
        }

        ContestDetails.delete("C1", "E9");
        ContestDetails.delete("C1", "E1");
        assertEquals(1, count("g_vencontest"));
        // deleteAll removes what remains for C1, here the E2 row.
        ContestDetails.deleteAll("C1");
        assertEquals(0, count("g_vencontest"));
    }
}
