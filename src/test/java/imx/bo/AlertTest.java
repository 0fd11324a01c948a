/*
 * Checks Alert: se alerts kept in t_elements, non-se alerts kept in t_attente, and the choice of
 * who receives them. Each test starts with a typencour domain row for RELANCE with a 5 day limit,
 * dossier D1 managed by GEST1 and dossier D2 with no manager.
 */
package imx.bo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.SQLException;

import org.junit.Before;
import org.junit.Test;

public class AlertTest extends StandInTestCase {

    @Before
    public void data() throws Exception {
        exec("INSERT INTO v_domaine (type, abrev, valeur, jrlimite) VALUES ('typencour', 'REL', 'RELANCE', 5)");
        exec("INSERT INTO g_dossier (refdoss, categdoss, rangmt) VALUES ('D1', 'COMPTE', 'GEST1')");
        exec("INSERT INTO g_dossier (refdoss, categdoss) VALUES ('D2', 'COMPTE')");
    }

    @Test
    public void createAlertSEReturnsTheCountAndSkipsADuplicate() throws Exception {
        assertEquals(1, Alert.createAlertSE("RELANCE", "D1"));
        // The recipient is the dossier's rangmt, and the 5 day gap between dtsaisie_dt and
        // dtlimite_dt comes from jrlimite on the domain row.
        assertEquals("GEST1|TESTER|se|o|5", one("SELECT refperso||'|'||createur||'|'||typeelem||'|'||actif"
                + "||'|'||DATEDIFF('DAY', dtsaisie_dt, dtlimite_dt) FROM t_elements WHERE refdoss = 'D1'"));
        // With the flag false a second alert of the same text on D1 is not created and 0 is
        // returned, whereas the overload naming recipient P9 still adds a row.
        assertEquals(0, Alert.createAlertSE("RELANCE", "D1", false));
        assertEquals(1, count("t_elements"));
        assertEquals(1, Alert.createAlertSE("RELANCE", "P9", "D1"));
        assertEquals(1, count("t_elements WHERE refperso = 'P9'"));
    }

    @Test
    public void createAlertSEWithoutDomainRowFails() throws Exception {
        // Without a typencour row for the text the call throws SQLException and writes nothing.
        try {
            Alert.createAlertSE("UNKNOWN", "D1");
            fail();
        } catch (SQLException expected) {
        }
        assertEquals(0, count("t_elements"));
    }

    @Test
    public void activeSEAlertsAreCountedByPatternAndRemoved() throws Exception {
        // The two-argument overload does not skip duplicates, so two active rows and one inactive
        // row exist; counting sees 2, and removal handles all 3, turning them into rows of
        // typeelem an with abrev se rather than deleting them.
        Alert.createAlertSE("RELANCE", "D1");
        Alert.createAlertSE("RELANCE", "D1");
        exec("INSERT INTO t_elements (refelem, refdoss, typeelem, libelle, actif) VALUES ('X', 'D1', 'se', 'RELANCE 2', 'n')");
        assertTrue(Alert.isAlertSEAlreadyActive("REL%", "D1"));
        assertEquals(2, Alert.getCountAlertSEAlreadyActive("REL%", "D1"));
        assertFalse(Alert.isAlertSEAlreadyActive("REL%", "D2"));

        assertEquals(3, Alert.removeAlertSE("REL%", "D1"));
        assertEquals(3, count("t_elements WHERE typeelem = 'an' AND abrev = 'se'"));
        assertEquals(0, Alert.getCountAlertSEAlreadyActive("REL%", "D1"));
    }

    @Test
    public void nonSEAlertsAreCreatedOnceAndRemoved() throws Exception {
        Alert.createAlertNONSE("LIMIT", "GEST1", "E1", Alert.TYPE_INDIVIDU);
        assertTrue(Alert.isAlertNONSEPresent("LIMIT", "E1", Alert.TYPE_INDIVIDU));
        // A second non-se alert for the same type and entity adds no row and keeps the first
        // recipient GEST1.
        Alert.createAlertNONSE("LIMIT", "GEST2", "E1", Alert.TYPE_INDIVIDU);
        assertEquals("GEST1", one("SELECT catperso FROM t_attente WHERE typencour = 'LIMIT' AND refentite = 'E1'"));
        assertEquals(1, count("t_attente"));

        assertEquals(1, Alert.removeAlertNONSE("LIMIT", "E1", Alert.TYPE_INDIVIDU));
        assertFalse(Alert.isAlertNONSEPresent("LIMIT", "E1", Alert.TYPE_INDIVIDU));
    }

    @Test
    public void recipientsComeFromTheCycleTheDossierAndTheAgenda() throws Exception {
        // Rows are inserted out of order, yet handlers cycle by no, giving P1 then P2; D2 has no
        // rangmt, so it falls back to the cycle, which wraps round to P1.
        exec("INSERT INTO v_domaine (type, abrev, valeur, no) VALUES ('RECIPIENT_CYCLE', 'RELANCE', 'P2', 2)");
        exec("INSERT INTO v_domaine (type, abrev, valeur, no) VALUES ('RECIPIENT_CYCLE', 'RELANCE', 'P1', 1)");
        assertEquals("P1", Alert.getCycledAlertHandler("RELANCE"));
        assertEquals("P2", Alert.getCycledAlertHandler("RELANCE"));
        assertEquals("GEST1", Alert.decideSEAlertRecipient("D1", "RELANCE"));
        assertEquals("P1", Alert.decideSEAlertRecipient("D2", "RELANCE"));

        assertEquals("GEST1", Alert.decideNONSEAlertRecipient("D1", "LIMIT", "I"));
        // Non-se recipients are the dossier's rangmt until a DV_AGENDA_NON_SE row for the type
        // exists; that row's value then wins.
        exec("INSERT INTO v_domaine (type, abrev, valeur) VALUES ('DV_AGENDA_NON_SE', 'LIMIT', 'AGENDA1')");
        assertEquals("AGENDA1", Alert.decideNONSEAlertRecipient("D1", "LIMIT", "I"));
    }
}
