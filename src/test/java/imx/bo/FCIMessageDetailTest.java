/*
 * Tests FCIMessageDetail rows in g_fcimessagesdet. The first detail created gets key "1",
 * findByRef and listByMessage read it back, and listed amounts and dates come back formatted.
 */
package imx.bo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class FCIMessageDetailTest extends StandInTestCase {

    @Test
    public void createFindAndListDetails() throws Exception {
        Map props = new HashMap();
        props.put("ref_mess_fci", "7");
        props.put("detail_type", "INV");
        String ref = FCIMessageDetail.createNew(props).getProperty("ref_messdet_fci");
        assertEquals("1", ref);
        assertEquals("INV", FCIMessageDetail.findByRef(ref).getProperty("detail_type"));
        // An unknown key gives null.
        assertNull(FCIMessageDetail.findByRef("99"));

        // The amount 1500 must be read back as "1500.00" and docdate as yyyy-MM-dd.
        exec("UPDATE g_fcimessagesdet SET docamt = 1500, docdate = TO_DATE('2026-01-31', 'yyyy-mm-dd')");
        List details = FCIMessageDetail.listByMessage("7");
        assertEquals(1, details.size());
        assertEquals("1500.00", ((FCIMessageDetail) details.get(0)).getProperty("docamt"));
        assertEquals("2026-01-31", ((FCIMessageDetail) details.get(0)).getProperty("docdate"));
        // An unknown message gives an empty list.
        assertEquals(0, FCIMessageDetail.listByMessage("8").size());
    }
}
