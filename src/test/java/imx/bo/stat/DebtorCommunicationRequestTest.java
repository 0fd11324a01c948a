/*
 * Tests DebtorCommunicationRequest against t_di_req: creating a request, loading it by refreq or
 * by party and request type, and updating it. It also follows the search cycle started by
 * Individu.initiateDebtorSearch and attaches provider references. Loads and updates that find no
 * row are expected to raise NoDataFoundException.
 */
package imx.bo.stat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import imx.bo.Individu;
import imx.bo.NoDataFoundException;
import imx.bo.StandInTestCase;

import java.sql.Timestamp;

import org.junit.Test;

public class DebtorCommunicationRequestTest extends StandInTestCase {

    /**
     * Builds a string of n copies of c, used to exceed the text column limits.
     */
    private static String repeat(char c, int n) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < n; i++) {
            text.append(c);
        }
        return text.toString();
    }

    @Test
    public void createLoadAndUpdateKeepTheTextsShort() throws Exception {
        DebtorCommunicationRequest request = new DebtorCommunicationRequest();
        request.setRefReq(42);
        request.setTypeReq("SEARCH");
        request.setRefIndividu("I1");
        request.setStatus(DebtorCommunicationRequest.STATUS_UNPROCESSED);
        request.setCreaionDate(new Timestamp(System.currentTimeMillis()));
        request.create(conn);

        // loadByReference takes refreq as a String, and loadByPK finds the same request by party
        // and type.
        DebtorCommunicationRequest loaded = DebtorCommunicationRequest.loadByReference("42", conn);
        assertEquals("I1", loaded.getRefIndividu());
        assertEquals(42, DebtorCommunicationRequest.loadByPK("I1", "SEARCH", conn).getRefReq());

        // update is expected to cut response_code to 50 and response_message to 200 characters, so
        // 60 and 250 come back as lengths 50 and 200.
        loaded.setResponseCode(repeat('c', 60));
        loaded.setResponseMessage(repeat('m', 250));
        loaded.setSendCount(2);
        loaded.update(conn);
        assertEquals("50|200|2", one("SELECT LENGTH(response_code)||'|'||LENGTH(response_message)||'|'||send_count"
                + " FROM t_di_req WHERE refreq = 42"));

        try {
            DebtorCommunicationRequest.loadByReference("43", conn);
            fail();
        } catch (NoDataFoundException expected) {
        }
        try {
            DebtorCommunicationRequest.loadByPK("I1", "OTHER", conn);
            fail();
        } catch (NoDataFoundException expected) {
        }
        // update finds its row by refreq, so 43 matches none and throws.
        loaded.setRefReq(43);
        try {
            loaded.update(conn);
            fail();
        } catch (NoDataFoundException expected) {
        }
    }

    @Test
    public void aDebtorSearchIsRequestedRunAndCompleted() throws Exception {
        // The search starts unprocessed, with status 0 and no sends, and stores the contract C1 as
        // its policy id.
        Individu.initiateDebtorSearch("I1", "C1");
        DebtorCommunicationRequest request = DebtorCommunicationRequest.loadByPK("I1", "SEARCH", conn);
        assertEquals("C1|0|0", request.getPolicyId() + "|" + request.getStatus() + "|" + request.getSendCount());

        // The first run sends the request and returns 1, and a second run finds no unprocessed
        // request and returns 0. With forceRun 1 it sends again, leaving status 1 and a send count
        // of 2.
        assertEquals(1, DebtorCommunicationRequest.runDebtorSearchProcess("DNB", "I1", "P1", "F1", 1, 0, conn));
        assertEquals(0, DebtorCommunicationRequest.runDebtorSearchProcess("DNB", "I1", "P1", "F1", 1, 0, conn));
        assertEquals(1, DebtorCommunicationRequest.runDebtorSearchProcess("DNB", "I1", "P1", "F1", 1, 1, conn));
        request = DebtorCommunicationRequest.loadByReference(String.valueOf(request.getRefReq()), conn);
        assertEquals("1|2", request.getStatus() + "|" + request.getSendCount());

        // Completion sets status 99 and fills response_dt on the party's request.
        assertEquals(1, DebtorCommunicationRequest.debtorSearchComplete("DNB", "I1", conn));
        assertEquals("99|1", one("SELECT status||'|'||COUNT(response_dt) FROM t_di_req GROUP BY status"));
    }

    @Test
    public void providerReferencesAreAttachedAndUpdated() throws Exception {
        // The provider reference is stored for the party, so getExternalReference finds it under
        // type DNB.
        DebtorCommunicationRequest.attachDebtorID(DebtorCommunicationRequest.PROVIDER_DNB, "I1", "DUNS1", conn);
        assertEquals("DUNS1", Individu.getExternalReference("I1", "DNB", null, null));
        // updateFromProviderData is checked only through the comma-joined arguments it records in
        // standin_calls.
        DebtorCommunicationRequest.updateFromProviderData("DNB", "I1", "DUNS1", conn);
        assertEquals("DNB,I1,DUNS1", one("SELECT args FROM standin_calls WHERE name = 'updateFromProviderData'"));
    }
}
