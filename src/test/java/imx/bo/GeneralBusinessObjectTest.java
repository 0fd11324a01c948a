/*
 * Checks that a GeneralBusinessObject built with two empty sets still takes a result-set row's
 * columns as properties: loading the nom column of row I1 makes getProperty("nom") return ACME.
 */
package imx.bo;

import static org.junit.Assert.assertEquals;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashSet;

import org.junit.Test;

public class GeneralBusinessObjectTest extends StandInTestCase {

    @Test
    public void anObjectWithoutPropertiesLoadsARow() throws Exception {
        exec("INSERT INTO g_individu (refindividu, nom) VALUES ('I1', 'ACME')");
        GeneralBusinessObject bo = new GeneralBusinessObject(new HashSet(), new HashSet());
        try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery("SELECT nom FROM g_individu")) {
            rs.next();
            bo.loadByResultSet(rs);
        }
        // The value stays readable after the result set and statement are closed.
        assertEquals("ACME", bo.getProperty("nom"));
    }
}
