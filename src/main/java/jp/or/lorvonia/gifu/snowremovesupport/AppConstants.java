/*
 * Central constants for the app: the month a fiscal year starts, relative Web API paths, HTTP
 * status codes, numeric mode values, the filter items with their display labels, and the Android
 * permission names the app lists. Everything is static, so callers read these values directly from
 * the class and never create an instance.
 */
package jp.or.lorvonia.gifu.snowremovesupport;

import java.time.Month;

public class AppConstants {
    public final static Month FISCAL_YEAR_START_MONTH = Month.OCTOBER;

    // partial url of Web API to call to
    public static String FISCAL_YEAR_PATH = "/api/configurations/fiscal-year/";
    public static String LOGIN_PATH = "/api/auth/login/";
    public static String WORK_MASTER_PATH = "/api/works/master/";
    public static String WORKS_PATH = "/api/works/";
    public static String REMOVER_LOCATIONS_PATH = "/api/removerlocations/";
    public static String DISPATCHED_WORKS_PATH = "/api/works/dispatched/";
    public static String RETURNED_WORKS_PATH = "/api/works/returned/";
    public static String WORK_LIST_PATH = "/api/work_list/";
    /**
     * The %s is filled with String.format, so formatting with "12" gives "/api/works/12/".
     */
    public static String WORK_PATH_FORMAT = "/api/works/%s/";

    // HTTP response codes
    public static int HTTP_OK = 200;
    public static int HTTP_CREATED = 201;
    public static int HTTP_NO_CONTENT = 204;
    public static int HTTP_UNAUTHORIZED = 401;
    public static int HTTP_NOT_FOUND = 404;

    public static int MODE_NONE = 0;
    public static int MODE_FIRST = 1;
    public static int MODE_SECOND = 2;
    public static int MODE_THIRD = 3;
    public static int MODE_NINTH = 9;

    /**
     * Each constant pairs a Japanese display label, returned by getLabel, with a numeric code from
     * 1 to 4 in declaration order.
     */
    public enum FilterItem {
        DATE_FROM("作業日（自）", 1),
        DATE_TO("作業日（至）", 2),
        WORKER("作業者", 3),
        REMOVER("除雪機械", 4);

        private final String label;
        private final int code;

        FilterItem(String label, int code) {
            this.label = label;
            this.code = code;
        }

        public String getLabel() {
            return label;
        }
    }
    /**
     * These are Android manifest permission names for camera, writing external storage and coarse
     * location.
     */
    public final static String[] REQUIRED_PERMISSIONS = new String[] {
        "android.permission.CAMERA"
        ,"android.permission.WRITE_EXTERNAL_STORAGE"
        ,"android.permission.ACCESS_COARSE_LOCATION"
    };
 }
