/*
 * Takes DebComResponseProps through st_response_prop on the test connection: create, load by
 * refindividu, and update. Loading or updating a party with no row is expected to raise
 * NoDataFoundException.
 */
package imx.bo.stat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import imx.bo.NoDataFoundException;
import imx.bo.StandInTestCase;

import org.junit.Test;

public class DebComResponsePropsTest extends StandInTestCase {

    @Test
    public void createLoadAndUpdate() throws Exception {
        DebComResponseProps props = new DebComResponseProps();
        props.setRefindividu("I1");
        props.setNameMatchLvl("HIGH");
        props.setBrInd("Y");
        props.create(conn);

        DebComResponseProps loaded = DebComResponseProps.loadByReference("I1", conn);
        assertEquals("HIGH|Y", loaded.getNameMatchLvl() + "|" + loaded.getBrInd());
        loaded.setOperationMade("5");
        loaded.update(conn);
        // The update writes operation_made and keeps name_match_lvl as created.
        assertEquals("5|HIGH", one("SELECT operation_made||'|'||name_match_lvl FROM st_response_prop"));

        try {
            DebComResponseProps.loadByReference("I2", conn);
            fail();
        } catch (NoDataFoundException expected) {
        }
        // update finds its row by refindividu, so after switching to I2 it matches nothing and
        // throws NoDataFoundException.
        loaded.setRefindividu("I2");
        try {
            loaded.update(conn);
            fail();
        } catch (NoDataFoundException expected) {
        }
    }
}
