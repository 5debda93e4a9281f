/*
 * After master data is set up for one user id, checks what CarLookup reads: the user record,
 * removers listed and found by id, work class names, code lists, and caution spots with position
 * and image; a second setup for another user id gives a different user mode.
 */
package app.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import app.model.LabelCode;
import app.model.MapSpot;
import app.model.RemoverInfo;
import app.model.WorkNote;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.Databases;

@RunWith(RobolectricTestRunner.class)
public class CarLookupTest {

    /**
     * Joins code and label with no gap and entries with one space, e.g. codes 1 and 2 labelled 晴れ
     * and 曇り give 1晴れ 2曇り.
     */
    private static String codes(ArrayList<LabelCode> list) {
        StringBuilder b = new StringBuilder();
        for (LabelCode c : list) b.append(c.code).append(c.label).append(' ');
        return b.toString().trim();
    }

    @Test
    public void masterDataFileServesRemoversUserCodesAndSpots() throws Exception {
        Databases.master("sato");
        try (CarLookup lookup = new CarLookup()) {
            WorkNote note = lookup.loadUser();
            assertEquals("sato", note.userId);
            assertEquals("佐藤 一郎", note.userName);
            assertEquals(9, note.mode);

            ArrayList<RemoverInfo> removers = lookup.loadRemovers();
            assertEquals(3, removers.size());
            RemoverInfo r = lookup.findRemover("R002");
            assertEquals("岐阜 800 さ 1002", r.carNumber);
            assertEquals("除雪グレーダ", r.typeName1);
            assertEquals("B", r.className);
            // An unknown remover id gives null rather than an empty record.
            assertNull(lookup.findRemover("R999"));

            assertArrayEquals(new String[]{"除雪", "散布"}, lookup.loadWorkClassNames());
            // The argument picks which code list comes back: 2 and 1 give different lists.
            assertEquals("8凍結防止 9凍結", codes(lookup.getSnowQualities(2)));
            assertEquals("1新雪 2圧雪 3シャーベット", codes(lookup.getSnowQualities(1)));
            assertEquals("1晴れ 2曇り 3雪 4雨", codes(lookup.getCodes("weathers")));

            ArrayList<MapSpot> spots = new ArrayList<>();
            lookup.loadCautionSpots(spots);
            assertEquals(3, spots.size());
            MapSpot s = spots.get(0);
            assertEquals("長良橋北詰", s.spotName);
            assertEquals(35.4345, s.latitude, 1e-9);
            assertEquals(136.7790, s.longitude, 1e-9);
            assertEquals(8, s.image.getWidth());
            assertFalse(s.enabled);
        }
        Databases.master("tanaka");
        // A new CarLookup is opened after the second setup, and it sees that user's mode 1.
        try (CarLookup lookup = new CarLookup()) {
            assertEquals(1, lookup.loadUser().mode);
        }
    }
}
