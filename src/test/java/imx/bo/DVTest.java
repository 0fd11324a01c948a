/*
 * Checks DV lookups on v_domaine, grouped by type and abrev. Each test starts with two pays rows,
 * BELGIQUE carrying values in abrev1 to abrev4. It also adds two MOYENPAIMT rows sharing the abrev
 * VIR with no 2 and 1, which makes single-row lookups on VIR ambiguous.
 */
package imx.bo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class DVTest extends StandInTestCase {

    /**
     * Creates one domain row through DV.createNew, storing no as an Integer.
     */
    private static DV create(String type, String abrev, String valeur, int no) throws SQLException {
        Map props = new HashMap();
        props.put("type", type);
        props.put("abrev", abrev);
        props.put("valeur", valeur);
        props.put("no", Integer.valueOf(no));
        return DV.createNew(props);
    }

    @Before
    public void data() throws Exception {
        create("pays", "BELGIQUE", "Belgium", 1);
        create("pays", "FRANCE", "France", 2);
        create("MOYENPAIMT", "VIR", "virement", 2);
        create("MOYENPAIMT", "VIR", "virement sepa", 1);
        exec("UPDATE v_domaine SET abrev1 = 'B1', abrev2 = 'B2', abrev3 = 'BE', abrev4 = 'B4' WHERE abrev = 'BELGIQUE'");
    }

    @Test
    public void createNewNeedsTypeAndAbrev() throws Exception {
        // Missing abrev makes createNew throw IllegalArgumentException before writing, and the
        // table keeps its four rows.
        Map props = new HashMap();
        props.put("type", "pays");
        try {
            DV.createNew(props);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        assertEquals(4, count("v_domaine"));
    }

    @Test
    public void findOneFindFirstAndFindAll() throws Exception {
        assertEquals("Belgium", DV.findOne("pays", "BELGIQUE").getProperty("valeur"));
        // For a missing abrev findOne still returns a DV, whose properties are null.
        assertNull(DV.findOne("pays", "NONE").getProperty("valeur"));
        // Passing a column set loads only those columns, so the result holds one property.
        DV subset = DV.findOne("pays", "BELGIQUE", Collections.singleton("abrev3"));
        assertEquals("BE", subset.getProperty("abrev3"));
        assertEquals(1, subset.properties().size());
        try {
            DV.findOne("MOYENPAIMT", "VIR");
            fail();
        } catch (TooManyRowsException expected) {
        }
        // The last argument orders the matches: no ascending picks no 1, virement sepa, and no
        // DESC picks no 2, virement.
        assertEquals("virement sepa", DV.findFirst("MOYENPAIMT", "VIR", "no").getProperty("valeur"));
        assertEquals("virement", DV.findFirst("MOYENPAIMT", "VIR", "no DESC").getProperty("valeur"));
        assertEquals(2, DV.findAll("MOYENPAIMT", "VIR").size());
        assertEquals(2, DV.findAllForType("pays", null).size());
        assertEquals("Belgium", DV.getValue("pays", "BELGIQUE"));
        assertEquals("2", DV.getField("pays", "FRANCE", "no"));
        assertNull(DV.getValue("pays", "NONE"));
    }

    @Test
    public void abreviationsAreFoundByValueAndField() throws Exception {
        // Values match regardless of case, as FRANCE finds France and VIREMENT finds virement.
        assertEquals("FRANCE", DV.findAbrevForValue("pays", "FRANCE"));
        assertEquals("VIR", DV.findAbrevForValue("MOYENPAIMT", "VIREMENT"));
        assertEquals("FRANCE", DV.findAbrevForField("pays", "no", "2"));
        assertEquals("FRANCE", DV.matchAbrev("pays", "FRANCE"));
        // matchAbrev returns null for an unknown abrev, whereas findAbrevForValue and
        // findAbrevForField throw SQLException when nothing matches.
        assertNull(DV.matchAbrev("pays", "SPAIN"));
        try {
            DV.findAbrevForValue("pays", "Spain");
            fail();
        } catch (SQLException expected) {
        }
        try {
            DV.findAbrevForField("pays", "valeur", "Spain");
            fail();
        } catch (SQLException expected) {
        }
    }

    @Test
    public void abrevColumnsAreEncodedAndDecoded() throws Exception {
        // encodeAbrevN maps a value of column abrevN back to the row's abrev, and decodeToAbrevN
        // goes the other way; FRANCE has none of these columns set, so decoding it gives null.
        assertEquals("BELGIQUE", DV.encodeAbrev1("pays", "B1"));
        assertEquals("BELGIQUE", DV.encodeAbrev2("pays", "B2"));
        assertEquals("BELGIQUE", DV.encodeAbrev3("pays", "BE"));
        assertEquals("BELGIQUE", DV.encodeAbrev4("pays", "B4"));
        assertNull(DV.encodeAbrev3("pays", "FR"));
        assertEquals("B1", DV.decodeToAbrev1("pays", "BELGIQUE"));
        assertEquals("B2", DV.decodeToAbrev2("pays", "BELGIQUE"));
        assertEquals("BE", DV.decodeToAbrev3("pays", "BELGIQUE"));
        assertEquals("B4", DV.decodeToAbrev4("pays", "BELGIQUE"));
        assertNull(DV.decodeToAbrev4("pays", "FRANCE"));
    }
}
