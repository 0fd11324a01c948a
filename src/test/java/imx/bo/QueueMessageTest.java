/*
 * Checks the text that each QueueMessage builder writes into msg_queue.buff, with fields joined by
 * @, and the priority, login and sequence that create stores.
 */
package imx.bo;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

public class QueueMessageTest extends StandInTestCase {

    /**
     * Reads the queued text for a dossier; each message goes to its own dossier, so the first-row
     * read is unambiguous.
     */
    private String buff(String refdoss) throws Exception {
        return one("SELECT buff FROM msg_queue WHERE refdoss = ?", refdoss);
    }

    @Test
    public void eachKindOfMessageIsQueued() throws Exception {
        // The letter messages embed the current date as dd/MM/yyyy, so the expected text is built
        // at run time.
        String today = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
        assertEquals(1, QueueMessage.createApeal("D1"));
        assertEquals(1, QueueMessage.createFinancial("D2"));
        assertEquals(1, QueueMessage.createLetter("L1", "D3"));
        assertEquals(1, QueueMessage.createLetter("L1", "D4", "x", "y"));
        assertEquals(1, QueueMessage.createLetter1("L2", "D5", "z"));
        assertEquals(1, QueueMessage.createCheckCession("P1", "D6"));
        // Parts such as /dev/bkg, 00 and the trailing 99 come from the builders; the extra letter
        // arguments appear before 99.
        assertEquals("pilote@D1@SE@/dev/bkg@99", buff("D1"));
        assertEquals("ecrit@D2@fin", buff("D2"));
        assertEquals("edite@L1@D3@00@/dev/bkg@" + today + "@99", buff("D3"));
        assertEquals("edite@L1@D4@00@/dev/bkg@" + today + "@x@y@99", buff("D4"));
        assertEquals("edite1@L2@D5@00@/dev/bkg@" + today + "@z@99", buff("D5"));
        assertEquals("chkcess@P1@", buff("D6"));
    }

    @Test
    public void createFillsPriorityLoginAndSequence() throws Exception {
        // Without priority and login, create is expected to use 8 and the runner and to fill
        // datetr_dt. The sequence starts at 1 and the second message gets 2.
        QueueMessage.create("D1", "first");
        QueueMessage.create("D2", "second", 3, "OTHER");
        assertEquals("1|8|TESTER|1", one("SELECT msgseq||'|'||prty||'|'||login||'|'||COUNT(datetr_dt)"
                + " FROM msg_queue WHERE refdoss = 'D1' GROUP BY msgseq, prty, login"));
        assertEquals("2|3|OTHER", one("SELECT msgseq||'|'||prty||'|'||login FROM msg_queue WHERE refdoss = 'D2'"));
    }
}
