/*
 * Checks IFGMessage against the database that StandInTestCase opens for each test: creating a
 * message from a property map, reading it back by reference and message type, changing its status,
 * and drawing message ids.
 */
package imx.bo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class IFGMessageTest extends StandInTestCase {

    @Test
    public void createFindAndSetStatus() throws Exception {
        Map props = new HashMap();
        props.put("refdoss", "D1");
        props.put("messagetype", "CA");
        // The fresh database gives the first message reference 1. The creator is expected to be
        // the runner, with both dt_creation and msgdate filled, so their counts add to 2.
        String ref = IFGMessage.createNew(props).getProperty("ref_mess_ifg");
        assertEquals("1", ref);
        assertEquals("TESTER|2", one("SELECT creator||'|'||(COUNT(dt_creation) + COUNT(msgdate))"
                + " FROM g_ifgmessages WHERE ref_mess_ifg = '1' GROUP BY creator"));

        // A fixed timestamp makes the result predictable: findByRef is expected to return it in
        // the form yyyy-MM-ddTHH:mm:ss.
        exec("UPDATE g_ifgmessages SET msgtimestamp = TO_DATE('2026-05-06 07:08:09', 'yyyy-mm-dd hh24:mi:ss')");
        assertEquals("2026-05-06T07:08:09", IFGMessage.findByRef(ref, "CA").getProperty("msgtimestamp"));
        assertNull(IFGMessage.findByRef(ref, "XX"));

        // setStatus also moves the message to dossier D2, and STATUS_SENT is expected to be stored
        // as 3.
        IFGMessage.setStatus(ref, "D2", IFGMessage.STATUS_SENT, "none");
        assertEquals("3|none|D2", one("SELECT message_status||'|'||errortext||'|'||refdoss FROM g_ifgmessages"));
    }

    @Test
    public void getNextMessageIdGrows() throws Exception {
        long first = IFGMessage.getNextMessageId();
        assertTrue(IFGMessage.getNextMessageId() > first);
    }
}
