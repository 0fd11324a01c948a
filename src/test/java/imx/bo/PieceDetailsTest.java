/*
 * Covers PieceDetails on g_piecedet: inserting detail rows keyed by refpiece and type, inserting
 * from a map whose keys become column names, updating by key or by chosen columns, and archiving a
 * type by renaming it. Several cases count rows afterwards to show that a refused call wrote
 * nothing.
 */
package imx.bo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class PieceDetailsTest extends StandInTestCase {

    /**
     * Builds the map for one detail; a null value still leaves its key in the map, which is why
     * the type case below removes it.
     */
    private static Map detail(String refpiece, String type, String typedoc) {
        Map props = new HashMap();
        props.put("refpiece", refpiece);
        props.put("type", type);
        props.put("typedoc", typedoc);
        return props;
    }

    @Test
    public void createNewNeedsAType() throws Exception {
        PieceDetails.createNew(detail("P1", "MEDIA", "PDF"));
        assertEquals("PDF", one("SELECT typedoc FROM g_piecedet WHERE refpiece = 'P1' AND type = 'MEDIA'"));
        Map props = detail("P1", null, "PDF");
        props.remove("type");
        try {
            PieceDetails.createNew(props);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // The refused call left the first row in place and added none.
        assertEquals(1, count("g_piecedet"));
    }

    @Test
    public void insertDetailTakesTheKeysAsColumns() throws Exception {
        Map detail = new HashMap();
        detail.put("typedoc", "XML");
        detail.put("refdoss", "D1");
        // Each map key becomes a column, with refpiece and type taken from the arguments.
        assertEquals(1, PieceDetails.insertDetail(detail, "P1", "CHKLST"));
        assertEquals("XML|D1", one("SELECT typedoc||'|'||refdoss FROM g_piecedet WHERE refpiece = 'P1' AND type = 'CHKLST'"));
        // A key that is not a plain column name, here one carrying SQL text, makes insertDetail
        // throw IllegalArgumentException, and the count shows that nothing was inserted.
        detail.put("refdoss) VALUES ('x'", "y");
        try {
            PieceDetails.insertDetail(detail, "P2", "CHKLST");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        assertEquals(1, count("g_piecedet"));
    }

    @Test
    public void updateByKeysOrByRestrictionsAndArchive() throws Exception {
        PieceDetails.createNew(detail("P1", "MEDIA", "PDF"));
        PieceDetails.createNew(detail("P1", "CHKLST", "PDF"));
        // Without a column set, update finds the row by refpiece and type and sets typedoc from
        // the map.
        assertEquals(1, PieceDetails.update(detail("P1", "MEDIA", "DOC")));
        assertEquals("DOC", one("SELECT typedoc FROM g_piecedet WHERE type = 'MEDIA'"));
        // The given set names the columns to match on: typedoc DOC selects only the former MEDIA
        // row, whose type becomes MEDIA.NEW.
        assertEquals(1, PieceDetails.update(Collections.singleton("typedoc"), detail("P1", "MEDIA.NEW", "DOC")));
        assertEquals(1, count("g_piecedet WHERE type = 'MEDIA.NEW'"));

        // Archiving appends .ARCHIVE to the type, so a second call finds no CHKLST row and returns
        // 0.
        assertEquals(1, PieceDetails.archiveDetails("P1", "CHKLST"));
        assertEquals(1, count("g_piecedet WHERE type = 'CHKLST.ARCHIVE'"));
        assertEquals(0, PieceDetails.archiveDetails("P1", "CHKLST"));
    }
}
