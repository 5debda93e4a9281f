/*
 * Converts rational degree/minute/second strings into decimal degrees, and estimates the distance
 * in meters between two latitude/longitude pairs with a flat-earth approximation.
 */
package app.util;

public class GeoUtil {
    /**
     * Expects three comma-separated "numerator/denominator" parts. For example
     * "35/1,30/1,1800/100" gives 35 + 30/60 + 18/3600 = 35.505 degrees; a part without a slash
     * throws.
     */
    public static Float parseDmsToDegrees(String dms) {
        String[] dmsEach = dms.split(",", 3);
        String[] degreesStr = dmsEach[0].split("/", 2);
        Double degrees = new Double(degreesStr[0]) / new Double(degreesStr[1]);
        String[] minutesStr = dmsEach[1].split("/", 2);
        Double minutes = new Double(minutesStr[0]) / new Double(minutesStr[1]);
        String[] secondsStr = dmsEach[2].split("/", 2);
        Double seconds = new Double(secondsStr[0]) / new Double(secondsStr[1]);
        return new Float(degrees + minutes / 60 + seconds / 3600);
    }
    public static double distanceMeters(double restLat, double restLon, double deviceLat, double deviceLon) {
        // to radians
        double latRad = 0.01745329251994329576923690768489 * restLat;
        double lonRad = 0.01745329251994329576923690768489 * restLon;
        double devLatRad = 0.01745329251994329576923690768489 * deviceLat;
        double devLonRad = 0.01745329251994329576923690768489 * deviceLon;
        double EARTH_RADIUS = 6378137;
        double y =(latRad - devLatRad) * EARTH_RADIUS;
        double x = (lonRad -devLonRad) * EARTH_RADIUS * Math.cos(latRad);
        return Math.sqrt(x * x + y * y);
    }
}
