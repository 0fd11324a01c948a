/*
 * Checks that IdFactory hands out ten-character references that differ between calls and between
 * the piece and financial element kinds.
 */
package imx.bo.stat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import imx.bo.StandInTestCase;

import org.junit.Test;

public class IdFactoryTest extends StandInTestCase {

    @Test
    public void getIdGivesANewReferencePerType() throws Exception {
        String piece = IdFactory.getPieceId();
        String elemfi = IdFactory.getFinancialElementId();
        assertEquals(10, piece.length());
        assertNotEquals(piece, elemfi);
        // Two piece ids in a row also differ, so each call draws a new value.
        assertNotEquals(piece, IdFactory.getPieceId());
    }

    @Test
    public void getDossierIdKeepsTenCharacters() throws Exception {
        String first = IdFactory.getDossierId();
        assertEquals(10, first.length());
        // Each dossier id is new and keeps exactly ten characters.
        assertNotEquals(first, IdFactory.getDossierId());
    }
}
