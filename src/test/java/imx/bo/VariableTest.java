/*
 * Creates a variable, reads it back by its generated ten-character reftexte, and checks that an
 * empty map is refused.
 */
package imx.bo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class VariableTest extends StandInTestCase {

    @Test
    public void createNewThenFindByRef() throws Exception {
        Map props = new HashMap();
        props.put("variable", "MONTANT");
        String reftexte = Variable.createNew(props).getProperty("reftexte");
        assertEquals(10, reftexte.length());
        Variable found = Variable.findByRef(reftexte);
        // numero is expected to be 1 for the first variable, though the map gave none.
        assertEquals("MONTANT|1", found.getProperty("variable") + "|" + found.getProperty("numero"));
        assertNull(Variable.findByRef("NONE"));

        try {
            Variable.createNew(new HashMap());
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // Only the first variable was written; the rejected empty map added no row.
        assertEquals(1, count("g_variable"));
    }
}
