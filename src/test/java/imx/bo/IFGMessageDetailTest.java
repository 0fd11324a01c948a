/*
 * Tests IFGMessageDetail rows in g_ifgmessagesdet. The first detail created gets key "1",
 * findByRef reads it back, and listByMessage returns details with formatted amounts.
 */
package imx.bo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class IFGMessageDetailTest extends StandInTestCase {

    @Test
    public void createFindAndListDetails() throws Exception {
        Map props = new HashMap();
        props.put("ref_mess_ifg", "5");
        props.put("detail_type", "DEB");
        String ref = IFGMessageDetail.createNew(props).getProperty("ref_messdet_ifg");
        assertEquals("1", ref);
        assertEquals("DEB", IFGMessageDetail.findByRef(ref).getProperty("detail_type"));
        assertNull(IFGMessageDetail.findByRef("99"));

        // reqamt 250.5 must be read back as "250.50", and text is unchanged.
        exec("UPDATE g_ifgmessagesdet SET reqamt = 250.5, text = 'note'");
        List details = IFGMessageDetail.listByMessage("5");
        assertEquals(1, details.size());
        assertEquals("250.50|note", ((IFGMessageDetail) details.get(0)).getProperty("reqamt") + "|"
                + ((IFGMessageDetail) details.get(0)).getProperty("text"));
        // An unknown message gives an empty list, not null.
        assertEquals(0, IFGMessageDetail.listByMessage("6").size());
    }
}
