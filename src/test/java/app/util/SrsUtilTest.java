/*
 * Checks SrsUtil's date formats, the start date of a search range, and the conversion of a
 * Location into the degree, minute and second rational strings used for GPS metadata, including
 * their conversion back with GeoUtil.
 */
package app.util;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import java.time.LocalDate;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SrsUtilTest {
    @Test
    public void datesUseApiFormatsAndTheFiscalYearStart() {
        Calendar c = Calendar.getInstance();
        c.set(2024, Calendar.JANUARY, 5, 7, 8, 9);
        assertEquals("2024-01-05T07:08:09", SrsUtil.formatIsoDateTime(c));
        // truncateToMinute drops the seconds and replaces the T separator with a space.
        assertEquals("2024-01-05 07:08", SrsUtil.truncateToMinute("2024-01-05T07:08:09"));

        LocalDate today = LocalDate.now();
        assertEquals(today.toString(), SrsUtil.getToday());
        // A month back, but not before October 1st of the fiscal year.
        assertEquals(today.minusMonths(1).toString(), SrsUtil.getStartDate(2000));
        // For a long-past fiscal year, the date one month back is the later of the two dates and
        // wins. For next year's fiscal year, its first day is later and wins.
        int future = today.getYear() + 1;
        assertEquals(future + "-10-01", SrsUtil.getStartDate(future));
    }

    @Test
    public void gpsCoordinatesKeepValuesAndHemispheresApart() {
        Location north = new Location("gps");
        // The 36.5 seconds become 365/10, so seconds keep one decimal as tenths while degrees and
        // minutes are whole numbers over one.
        north.setLatitude(35 + 7 / 60.0 + 36.5 / 3600);
        north.setLongitude(-(136 + 45 / 60.0));
        // The sign is taken out of the numbers: the negative longitude gives positive components,
        // with W as the reference.
        SrsUtil.GpsCoordinates gps = new SrsUtil().toGpsCoordinates(north);
        assertEquals("35/1,7/1,365/10", gps.latitude);
        assertEquals("N", gps.latitudeRef);
        assertEquals("136/1,45/1,0/1", gps.longitude);
        assertEquals("W", gps.longitudeRef);
        // Parsing back gives 35 + 7/60 + 36.5/3600 = 35.126806, which is within 1e-5 of the
        // expected value.
        assertEquals(35.12681, GeoUtil.parseDmsToDegrees(gps.latitude), 1e-5);

        Location south = new Location("gps");
        south.setLatitude(-10.5);
        south.setLongitude(20.25);
        gps = new SrsUtil().toGpsCoordinates(south);
        // The value -10.5 splits into 10 degrees, 30 minutes and 0 seconds, with the sign carried
        // only by S.
        assertEquals("10/1,30/1,0/1", gps.latitude);
        assertEquals("S", gps.latitudeRef);
        assertEquals("E", gps.longitudeRef);
    }
}
