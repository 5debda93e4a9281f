/*
 * Gathers static helpers used across the app. They write a daily log file under external storage
 * with level filtering and 30-day cleanup, format dates and times in several fixed layouts, load
 * downsampled bitmaps in two passes and create image files, and turn a Location into EXIF-style
 * rational GPS strings. Logging flows from writeLog to getLogFilePath and then writeLogLine, and
 * logException feeds stack traces into that path at level 4.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import jp.or.lorvonia.gifu.snowremovesupport.AppConstants;
import jp.or.lorvonia.gifu.snowremovesupport.R;

public class SrsUtil {
    /**
     * An inner, non-static class, so creating one needs an enclosing SrsUtil instance. It holds
     * the rational degree/minute/second strings and the N/S/E/W references that toGpsCoordinates
     * fills in.
     */
    public class GpsCoordinates {
        public String longitudeRef;
        public String longitude;
        public String latitude;
        public String latitudeRef;
        public void setLatitude(String latitude) {
            this.latitude = latitude;
        }

        public void setLatitudeRef(String latitudeRef) {
            this.latitudeRef = latitudeRef;
        }

        public void setLongitude(String longitude) {
            this.longitude = longitude;
        }

        public void setLongitudeRef(String longitudeRef) {
            this.longitudeRef = longitudeRef;
        }
    }

    /**
     * ログレベルの番号と文字列のマッピング
     */
    private static final HashMap<Integer,String> LOG_LEVELS = new HashMap<Integer,String>() {{
        // Levels outside 1 to 4 map to null, which String.format prints as "null". writeLog drops
        // levels below 2, so the DEBUG entry is never written.
        this.put(1,"[DEBUG]");
        this.put(2,"[INFO]");
        this.put(3,"[WARN]");
        this.put(4,"[ERROR]");
    }};

    /**
     * ログ行を書き込むメソッド
     * @param filePath
     * @param tag
     * @param message
     * @param level
     * @return
     */
    private static boolean writeLogLine(String filePath, String tag, String message, int level) {
        String dateTime = getCurrentTime();
        // A written line looks like "09:05:03 [ERROR] tag message" followed by CRLF; the date
        // appears only in the file name.
        dateTime = String.format("%s %s %s %s\r\n",dateTime, LOG_LEVELS.get(level), tag, message);
        // Append mode keeps earlier lines of the day's file, and the file is created if absent.
        // The writer is closed whether or not the write succeeds.
        try (Writer fileWriter = new FileWriter(new File(filePath), true)) {
            fileWriter.write(dateTime);
            return true;
        }catch (Exception e) {
            e.printStackTrace();
            // writeLog ignores this false result, so a failed write shows up only in the printed
            // stack trace.
            return false;
        }
    }

    /**
     * bitmapオプションにどれくらいダウンサンプリングするかを指定する
     * 大きい画像のダウンサンプリングに利用する
     * いったん画像のサイズだけをデコードし、その結果に基づいて
     * 読み込みなおすときのオプションにダウンサンプリング率をセットするために利用する。
     * @param options
     * @param requestedWidth
     * @param requestedHeight
     * @return
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int requestedWidth, int requestedHeight) {
        // Uses the outWidth/outHeight from a bounds-only decode and keeps doubling while both
        // halved sides, divided by the factor, stay at least the requested size. For example
        // 4000x3000 with a request of 1000x750: factor 1 passes (1500, 2000), factor 2 passes
        // (750, 1000), and factor 4 fails (375), so the result is 4. The result is always a power
        // of two, and 1 when the image already fits.
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > requestedHeight || width > requestedWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= requestedHeight
                    && (halfWidth / inSampleSize) >= requestedWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    // Calendarオブジェクトから日付文字列に変換する
    public static String formatIsoDateTime(Calendar c) {
        // Calendar.MONTH is zero-based, hence the +1; Locale.JAPAN fixes ASCII digits in the
        // zero-padded fields.
        String dateTime = String.format(Locale.JAPAN,"%04d-%02d-%02dT%02d:%02d:%02d",
                c.get(Calendar.YEAR),
                c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DATE),
                c.get(Calendar.HOUR_OF_DAY),
                c.get(Calendar.MINUTE),
                c.get(Calendar.SECOND)
        );
        return dateTime;
    }

    /**
     * ログファイルのパスを返す
     * @return
     * @throws IOException
     */
    private static String getLogFilePath() throws IOException {
        String logFilePath;
        String logFileName;
        Calendar now = Calendar.getInstance();
        // One file per calendar day: every line written on the same day is appended to the same
        // file.
        logFileName = "app-" + new SimpleDateFormat("yyyy-MM-dd").format(now.getTime()) + ".txt";
        logFilePath = Environment.getExternalStorageDirectory() + "/snow_remove_support/logs/" + logFileName;
        File logFile = new File(logFilePath);
        // The directory and an empty file are created only when the directory is missing;
        // otherwise the appending FileWriter in writeLogLine creates the day's file itself.
        if(!logFile.getParentFile().exists()) {
            logFile.getParentFile().mkdirs();
            logFile.createNewFile();
        }
        return logFilePath;
    }

    // 分以下切り捨て
    public static String truncateToMinute(String dateTimeString) {
        try {
            // Cuts "YYYY-MM-DDTHH:MM:SS" down to its first 16 characters, "YYYY-MM-DD HH:MM".
            // Shorter input makes substring throw and is returned unchanged, and null is returned
            // as null.
            return dateTimeString.replace("T", " ").substring(0, 16);
        }catch(Exception e) {
            return dateTimeString;
        }
    }

    // 現在時刻からファイル名作成
    public static File createImageFile(Context context) throws IOException {
        // ファイル名の作成
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // createTempFile inserts a generated number between this prefix and ".jpg", so two calls
        // within the same second still get different files.
        String imageFileName = "JPEG_" + timeStamp + "_";

        // 保存フォルダの指定
        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if(!storageDir.exists()){
            storageDir.mkdirs();
        }

        // ファイルの作成
        File imageFile = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        return imageFile;
    }

    // サンプリングしたBitmapをロードする
    public static Bitmap loadSampledBitmap(Context context, Uri imageUri, int desiredWidth, int desiredHeight) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();

        // 画像サイズだけ読み込む
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this decode only fills options.outWidth/outHeight and
        // returns no bitmap.
        InputStream inputStream = context.getContentResolver().openInputStream(imageUri);
        Bitmap bitmap = BitmapFactory.decodeStream(inputStream,null,options);
        inputStream.close();

        // 読み込み時のインサンプリングサイズを設定
        options.inSampleSize = SrsUtil.calculateInSampleSize(options, desiredWidth, desiredHeight);
        options.inJustDecodeBounds = false;
        // A fresh stream is opened because the first one was read and closed.
        inputStream = context.getContentResolver().openInputStream(imageUri);
        bitmap = BitmapFactory.decodeStream(inputStream,null,options);
        inputStream.close();
        return bitmap;
    }

    /**
     * Deletes every file in the log directory last modified more than 30 days before now. If the
     * directory is missing, listFiles gives null; the loop then throws, and the exception is
     * caught and logged.
     */
    public static void deleteOldLogs() {
        Date limitDate = new Date();
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -30);
        limitDate.setTime(cal.getTimeInMillis());
        try {
            File[] files = new File(Environment.getExternalStorageDirectory() + "/snow_remove_support/logs/").listFiles();
            for(File file : files) {
                Date fileLastModified = new Date( file.lastModified());
                if (fileLastModified.before(limitDate)) {
                    file.delete();
                }
            }
        }catch (Exception e) {
            Log.e("SRSUtil", "ログファイル削除エラー : " + e.toString());
            SrsUtil.logException("SRSUtil", e);
        }
    }

    public static int getAccuracyMeters(Location location) {
        float floatAcc = location.getAccuracy();
        // Values strictly between 0 and 1 become 1 so that a nonzero accuracy never reads as 0.
        // Other values are truncated, for example 7.9 gives 7 and 0 stays 0.
        if(0.0f < floatAcc && floatAcc < 1.0f) {
            return 1;
        }else {
            return (int)location.getAccuracy();
        }
    }


    /**
     * Returns the date one month before now as "yyyy-MM-dd", but never earlier than the first day
     * of AppConstants.FISCAL_YEAR_START_MONTH in fiscalYear. When the shifted date falls before
     * that day, that day is returned instead.
     */
    public static String getStartDate(int fiscalYear) {
        LocalDateTime now = LocalDateTime.now();
        now = now.minusMonths(1L);
        LocalDateTime lastFiscalYearFirstDay = LocalDateTime.of(fiscalYear, AppConstants.FISCAL_YEAR_START_MONTH, 1, 0, 0);
        DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        if(now.isBefore(lastFiscalYearFirstDay)) {
            return df.format(lastFiscalYearFirstDay);
        }else{
            return df.format(now);
        }
    }


    public static String getToday() {
        LocalDateTime now = LocalDateTime.now();
        DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        return df.format(now);
    }

    /**
     * Same layout as formatIsoDateTime, applied to the current time.
     */
    public static String getCurrentDateTime() {
        Calendar now = Calendar.getInstance();
        String strResult = String.format(Locale.JAPAN,"%04d-%02d-%02dT%02d:%02d:%02d",
                now.get(Calendar.YEAR),
                now.get(Calendar.MONTH) + 1,
                now.get(Calendar.DATE),
                now.get(Calendar.HOUR_OF_DAY),
                now.get(Calendar.MINUTE),
                now.get(Calendar.SECOND)
        );
        return strResult;
    }

    /**
     * Uses colons in the date part, matching the EXIF DateTime layout "YYYY:MM:DD HH:MM:SS".
     */
    public static String getExifDateTime() {
        Calendar now = Calendar.getInstance();
        String strResult = String.format(Locale.JAPAN,"%04d:%02d:%02d %02d:%02d:%02d",
                now.get(Calendar.YEAR),
                now.get(Calendar.MONTH) + 1,
                now.get(Calendar.DATE),
                now.get(Calendar.HOUR_OF_DAY),
                now.get(Calendar.MINUTE),
                now.get(Calendar.SECOND)
        );
        return strResult;
    }

    /**
     * Time of day only; writeLogLine puts it at the start of each log line.
     */
    public static String getCurrentTime() {
        Calendar now = Calendar.getInstance();
        String strResult = String.format(Locale.JAPAN,"%02d:%02d:%02d",
                now.get(Calendar.HOUR_OF_DAY),
                now.get(Calendar.MINUTE),
                now.get(Calendar.SECOND)
        );
        return strResult;
    }

    // InputStreamを読み込んでテキスト化するメソッド
    public static String readText(InputStream inputStream) throws IOException{
        StringBuilder text = new StringBuilder(); // テキスト読み込みバッファ
        BufferedReader reader = null; // テキストリーダ

        try {
            // テキストを読み込み
            reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                text.append(line + "\n");
            }
        }finally {
            if( reader != null ){
                reader.close(); // テキストリーダを閉じる
            }
        }

        return text.toString();
    }

    // ドロワブルの石画像の画面幅に対する倍率を返すメソッド
    public static float getStoneScale(Context context) {
        // Returns the ratio of screen width to the decoded stone bitmap's width in pixels, for
        // example a 1080 screen and a 540 image give 2.0.
        Bitmap stoneBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.stone);
        int imageWidth = stoneBitmap.getWidth();
        Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int screenWidth;
        int sdkVersion  = Build.VERSION.SDK_INT;
        // Display.getSize exists only from API 13, so older devices fall back to getWidth.
        if(sdkVersion < Build.VERSION_CODES.HONEYCOMB_MR2) {
            screenWidth = display.getWidth();
        }else{
            // API Level 13 以上で実行時
            Point size = new Point();
            display.getSize(size);
            screenWidth = size.x;
        }
        float scale = (float)screenWidth / imageWidth;
        return scale;
    }

    // 例外をログ出力するメソッド
    public static void logException(String tag, Exception e) {
        // The stack trace is captured into a string and written at level 4 (ERROR), which passes
        // writeLog's level filter.
        StringWriter stackTraceWriter = new StringWriter();
        PrintWriter stackTracePrintWriter = new PrintWriter(stackTraceWriter);
        e.printStackTrace(stackTracePrintWriter);
        stackTracePrintWriter.flush();
        // エラーログで書き込む
        writeLog(tag, stackTraceWriter.toString(),4);
    }


    public static void logDebug(String tag, String message) {
        // Level 0 is below writeLog's threshold of 2, so this call writes nothing.
        writeLog(tag, message,0);
    }
    /**
     * ログレベルを指定してログを書き込む
     * @param level
     */
    public static void writeLog(String tag, String message, int level) {
        // INFO未満のログは書き込まない
        if(level < 2) {
            return;
        }
        String logFileName = "";
        try {
            // If the path cannot be prepared, the error goes to logcat only and the write is still
            // attempted.
            logFileName = getLogFilePath();
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("SRSUtil", "ログファイルを作成できません。" + e.toString() );
        }
        writeLogLine(logFileName, tag, message, level);
    }

    /**
     * Location.convert with FORMAT_SECONDS gives "D:M:S.fraction", and a leading minus on the
     * degrees selects W or S. Degrees and minutes become "x/1". Seconds with a fraction become an
     * integer over a power of ten: "12.345" has 3 decimals, so the numerator is 12345, then "/1"
     * plus three zeros gives "12345/1000". A full longitude looks like "139/1,45/1,12345/1000".
     */
    public GpsCoordinates toGpsCoordinates(Location location) {
        GpsCoordinates val = new GpsCoordinates();
        String[] degreeStrArray = Location.convert(location.getLongitude(), Location.FORMAT_SECONDS).split(":");
        StringBuilder gpsTempStr = new StringBuilder();
        if(degreeStrArray[0].contains("-")) {
            val.setLongitudeRef("W");
        }
        else {
            val.setLongitudeRef("E");
        }
        gpsTempStr.append(degreeStrArray[0].replace("-", ""));
        gpsTempStr.append("/1,");
        gpsTempStr.append(degreeStrArray[1]);
        gpsTempStr.append("/1,");
        int idx = degreeStrArray[2].indexOf('.');
        if(idx == -1) {
            gpsTempStr.append(degreeStrArray[2]);
            gpsTempStr.append("/1");
        }else {
            int denomLen = degreeStrArray[2].substring(idx + 1).length();
            double degree = Double.parseDouble(degreeStrArray[2]);
            int numerator = (int)(degree * Math.pow(10, denomLen));
            gpsTempStr.append(String.valueOf(numerator));
            gpsTempStr.append("/1");
            for (int i = 0 ; i < denomLen ; i = i + 1) {
                gpsTempStr.append("0");
            }
        }
        val.setLongitude(gpsTempStr.toString());
        // Latitude repeats the longitude steps, with the sign choosing S or N.
        degreeStrArray = Location.convert(location.getLatitude(), Location.FORMAT_SECONDS).split(":");
        gpsTempStr = new StringBuilder();
        if(degreeStrArray[0].contains("-")) {
            val.setLatitudeRef("S");
        }
        else {
            val.setLatitudeRef("N");
        }
        gpsTempStr.append(degreeStrArray[0].replace("-", ""));
        gpsTempStr.append("/1,");
        gpsTempStr.append(degreeStrArray[1]);
        gpsTempStr.append("/1,");
        idx = degreeStrArray[2].indexOf('.');
        if(idx == -1) {
            gpsTempStr.append(degreeStrArray[2]);
            gpsTempStr.append("/1");
        }else {
            int denomLen = degreeStrArray[2].substring(idx + 1).length();
            double degree = Double.parseDouble(degreeStrArray[2]);
            int numerator = (int)(degree * Math.pow(10, denomLen));
            gpsTempStr.append(String.valueOf(numerator));
            gpsTempStr.append("/1");
            for (int i = 0 ; i < denomLen ; i = i + 1) {
                gpsTempStr.append("0");
            }
        }
        val.setLatitude(gpsTempStr.toString());
        return val;
    }
}
