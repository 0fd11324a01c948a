/*
 * Tests Element's creation, notification, message and annulment calls against a database. Each
 * test writes rows through Element's static methods, then reads t_elements with one SQL query that
 * joins several columns with '|', so a single string comparison checks them all. A v_domaine row
 * is inserted before every test, and the listed and notification paths take their label and delay
 * from it.
 */
package imx.bo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class ElementTest extends StandInTestCase {

    /**
     * Runs before each test. The domain row has value ALERT1 and jrlimite 3, which is where the
     * expected 3-day gap in the queries below comes from.
     */
    @Before
    public void data() throws Exception {
        exec("INSERT INTO v_domaine (type, abrev, valeur, jrlimite) VALUES ('typencour', 'A1', 'ALERT1', 3)");
    }

    @Test
    public void createListedTakesTheLibelleAndDelayFromTheDomain() throws Exception {
        Map other = new HashMap();
        other.put("refdoss", "D1");
        // Statements opened from here on are recorded, so assertClosed can check that createListed
        // closed every one it used.
        List<Statement> made = keepStatements();
        Element element = Element.createListed(Element.TYPE_SE, "ALERT1", other);
        assertClosed(made);
        // Expected values are libelle ALERT1, type se, actif o, creator TESTER, and 3 days between
        // dtsaisie_dt and dtlimite_dt, which is the domain's jrlimite.
        assertEquals("ALERT1|se|o|TESTER|3", one("SELECT libelle||'|'||typeelem||'|'||actif||'|'||createur"
                + "||'|'||DATEDIFF('DAY', dtsaisie_dt, dtlimite_dt) FROM t_elements WHERE refelem = ? AND refdoss = 'D1'",
                element.getProperty("refelem")));
    }

    @Test
    public void notificationsAndMessagesReturnTheirCount() throws Exception {
        // Each call returns the number of rows it wrote, 1 here.
        assertEquals(1, Element.newNotification("ALERT1", "P1", "D1"));
        assertEquals("se|P1|TESTER|3", one("SELECT typeelem||'|'||refperso||'|'||createur"
                + "||'|'||DATEDIFF('DAY', dtsaisie_dt, dtlimite_dt) FROM t_elements WHERE libelle = 'ALERT1'"));
        assertEquals(1, Element.newMessage("M1", "Subject", "someone", "D1"));
        // The dtassoc_dt IS NOT NULL filter means the message row must have been given an
        // association date.
        assertEquals("ms|Subject|someone|TESTER", one("SELECT typeelem||'|'||libelle||'|'||nom||'|'||createur"
                + " FROM t_elements WHERE refelem = 'M1' AND dtassoc_dt IS NOT NULL"));
    }

    @Test
    public void createNewNeedsASupportedType() throws Exception {
        Map props = new HashMap();
        props.put("typeelem", "in");
        props.put("libelle", "INFO");
        props.put("refdoss", "D1");
        String refelem = Element.createNew(props).getProperty("refelem");
        // A COUNT(dtassoc_dt) of 1 shows the 'in' row was stamped with an association date.
        assertEquals("in|o|TESTER|1", one("SELECT typeelem||'|'||actif||'|'||createur||'|'||COUNT(dtassoc_dt)"
                + " FROM t_elements WHERE refelem = ? GROUP BY typeelem, actif, createur", refelem));

        // An unsupported type 'xx' and, below, a missing typeelem both throw
        // IllegalArgumentException.
        props.put("typeelem", "xx");
        try {
            Element.createNew(props);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        props.remove("typeelem");
        try {
            Element.createNew(props);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // Only the first, valid row exists, so the rejected calls wrote nothing.
        assertEquals(1, count("t_elements"));
    }

    @Test
    public void createAndAnullate() throws Exception {
        Map other = new HashMap();
        other.put("refdoss", "D1");
        String refelem = Element.create(Element.TYPE_PR, "PIECE", other).getProperty("refelem");
        assertEquals("pr|PIECE|o", one("SELECT typeelem||'|'||libelle||'|'||actif FROM t_elements WHERE refelem = ?", refelem));

        // Annulment turns the row into type 'an', keeps the former type pr in abrev and stamps
        // dtannul_dt.
        Element.anullate(refelem, Element.TYPE_PR);
        assertEquals("an|pr|1", one("SELECT typeelem||'|'||abrev||'|'||COUNT(dtannul_dt) FROM t_elements"
                + " WHERE refelem = ? GROUP BY typeelem, abrev", refelem));
        // Annulling the same element a second time throws SQLException.
        try {
            Element.anullate(refelem, Element.TYPE_PR);
            fail();
        } catch (SQLException expected) {
        }
    }
}
