/*
 * Checks the three create overloads of Attente and setMode. Without a mode the row gets typencour
 * SE and refresultat SE, with typentite d and a limit date. A given mode, even with a null fourth
 * argument, lands in refresultat. setMode on an unknown entity throws SQLException instead of
 * returning 0.
 */
package imx.bo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.SQLException;

import org.junit.Test;

public class AttenteTest extends StandInTestCase {

    @Test
    public void createFillsTheDefaultsAndSetModeRewritesTheMode() throws Exception {
        assertEquals(1, Attente.create("D1", "P1"));
        assertEquals(1, Attente.create("D2", "P2", "MANUEL"));
        assertEquals(1, Attente.create("D3", "P3", "MANUEL", null));
        assertEquals("P1|SE|SE", one("SELECT catperso||'|'||typencour||'|'||refresultat FROM t_attente"
                + " WHERE refentite = 'D1' AND typentite = 'd' AND dtlimite_dt IS NOT NULL"));
        assertEquals("SE|MANUEL", one("SELECT typencour||'|'||refresultat FROM t_attente WHERE refentite = 'D2'"));
        assertEquals("SE|MANUEL", one("SELECT typencour||'|'||refresultat FROM t_attente WHERE refentite = 'D3'"));

        assertEquals(1, Attente.setMode("D1", "AUTO"));
        assertEquals("AUTO", one("SELECT refresultat FROM t_attente WHERE refentite = 'D1'"));
        try {
            Attente.setMode("NONE", "AUTO");
            fail();
        } catch (SQLException expected) {
        }
    }
}
