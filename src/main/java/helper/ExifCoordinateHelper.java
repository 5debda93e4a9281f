/*
 * Converts a signed decimal coordinate into an EXIF degree/minute/second string plus a separate
 * N/S or E/W reference. The sign is dropped from the string, so both parts must be written
 * together.
 */
package helper;

/**
 * 緯度経度(度)とEXIFのGPSタグ値との変換を行います。
 */
public class ExifCoordinateHelper {

    /**
     * 度をEXIFの有理数表記「度/1,分/1,秒×1000/1000」に変換します(符号は参照値で表します)。
     * 例: 35.51 → "35/1,30/1,36000/1000"
     */
    public static String toDmsString(double degrees) {
        // 1/1000秒単位で丸めてから度・分・秒に分けるので、秒が60になる繰り上がりは起きない
        long milliSeconds = Math.round(Math.abs(degrees) * 3600000d);
        long deg = milliSeconds / 3600000L;
        // Tracing 35.51: 127836000 ms gives 35 degrees, 2130 % 60 = 30 minutes, and 36000
        // thousandths of a second remain.
        long min = (milliSeconds / 60000L) % 60L;
        long sec = milliSeconds % 60000L;
        return deg + "/1," + min + "/1," + sec + "/1000";
    }

    /**
     * 緯度の参照値を返します(北緯 "N"、南緯 "S")。
     */
    public static String latitudeRef(double latitude) {
        // Zero counts as north here and as east in longitudeRef.
        return latitude >= 0 ? "N" : "S";
    }

    /**
     * 経度の参照値を返します(東経 "E"、西経 "W")。
     */
    public static String longitudeRef(double longitude) {
        return longitude >= 0 ? "E" : "W";
    }
}
