/*
 * Checks the settings screen against values put into preferences before each test. The rows must
 * show those values with their units, and tapping a row opens that setting's dialog. Confirming a
 * valid entry stores the new value and refreshes the row. The current user's mode decides whether
 * the GPS rows appear. Invalid input raises an 入力エラー alert with a message per rule, while the
 * dialog stays open and nothing is stored.
 */
package jp.or.lorvonia.gifu.snowremovesupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import app.dialog.IntegerInputDialog;
import app.dialog.LevelSelectDialog;
import app.dialog.NumberInputDialog;
import app.dialog.UrlInputDialog;
import app.session.AppSession;
import testsupport.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The settings screen and its input dialogs' checks. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private SettingsActivity activity;

    /**
     * Runs before every test, so each starts from the same stored distance, stop threshold, power
     * requirement and URL that the assertions compare against.
     */
    @Before
    public void storedValues() {
        AppSession.putStringPref(context, "api_url", "http://127.0.0.1:8000/");
        AppSession.putIntPref(context, "alert_distance", 40);
        AppSession.putFloatPref(context, "location_stopped_threshold", 1.5f);
        AppSession.putIntPref(context, "location_power_requirement", 2);
    }

    @Test
    public void rowsShowTheStoredValuesAndEachDialogStoresANewOne() {
        // The mode is set before the screen is built, as in every test here; mode 9 is the one in
        // which the GPS power row is visible.
        AppSession.getInstance().currentUser.mode = 9;
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The stored 40 shows as 40m and 1.5 as 1.5m/s, and power requirement 2 shows as 中. The
        // release time row shows 2秒 although no value for it is stored here.
        assertEquals("40m", Screens.text(activity, R.id.tvSettingAlertDistanceValue));
        assertEquals("2秒", Screens.text(activity, R.id.tvSettingAlertReleaseTimeValue));
        assertEquals("1.5m/s", Screens.text(activity, R.id.tvSettingLocationStoppedThresholdValue));
        assertEquals("中", Screens.text(activity, R.id.tvSettingGpsPowValue));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llSettingGpsPow).getVisibility());

        IntegerInputDialog number = (IntegerInputDialog) tapRow(R.id.tvSettingRemoverSendSpanValue);
        // No send interval is stored in storedValues, so the 300 shown is what the dialog starts
        // from without one.
        assertEquals("300", number.numberInput.getText().toString());
        number.numberInput.setText("120");
        number.confirmButton.performClick();
        assertEquals(120, AppSession.getIntPref(context, "location_post_interval_seconds", 0));
        assertEquals("120秒", Screens.text(activity, R.id.tvSettingRemoverSendSpanValue));
        // a measuring interval returned as a result (request 11) is shown in its own row
        activity.onActivityResult(11, Activity.RESULT_OK, new Intent().putExtra("value", 5));
        // The result of request 11 with extra "value" 5 goes to location_interval_seconds and its
        // own row. The send interval row keeps its 120.
        assertEquals(5, AppSession.getIntPref(context, "location_interval_seconds", 0));
        assertEquals("5秒", Screens.text(activity, R.id.tvSettingSensorValue));
        assertEquals("120秒", Screens.text(activity, R.id.tvSettingRemoverSendSpanValue));

        NumberInputDialog decimal = (NumberInputDialog) tapRow(R.id.tvSettingLocationStoppedThresholdValue);
        decimal.numberInput.setText("2.25");
        decimal.confirmButton.performClick();
        // 2.25 is exact in float, so a zero delta is enough.
        assertEquals(2.25f, AppSession.getFloatPref(context, "location_stopped_threshold", 0f), 0f);
        assertEquals("2.25m/s", Screens.text(activity, R.id.tvSettingLocationStoppedThresholdValue));

        LevelSelectDialog level = (LevelSelectDialog) tapRow(R.id.tvSettingGpsAccValue);
        // Picking list position 0 stores level 1 and shows 低, so stored levels run one above list
        // positions.
        level.levelList.performItemClick(null, 0, 0);
        assertEquals(1, AppSession.getIntPref(context, "location_accuracy", 0));
        assertEquals("低", Screens.text(activity, R.id.tvSettingGpsAccValue));

        activity.findViewById(R.id.swSettingAlertEnableValue).performClick();
        // The getter's default is true, so false can only come from the switch tap having written
        // it.
        assertFalse(AppSession.getBooleanPref(context, "alert_enable", true));

        UrlInputDialog url = (UrlInputDialog) tapRow(R.id.tvSettingUrlValue);
        url.urlInput.setText("http://127.0.0.1:9000/");
        url.confirmButton.performClick();
        // Confirming the URL dialog alone leaves the stored URL unchanged; the new one is found
        // stored only after the cancel menu item has finished the screen.
        assertEquals("http://127.0.0.1:8000/", AppSession.getStringPref(context, "api_url", ""));
        shadowOf(activity).clickMenuItem(R.id.action_cancelview);
        assertTrue(activity.isFinishing());
        assertEquals("http://127.0.0.1:9000/", AppSession.getStringPref(context, "api_url", ""));
    }

    @Test
    public void gpsRowsShowOnlyInMode9() {
        // In mode 1 the sensor and GPS accuracy rows are gone, while ordinary rows such as the
        // alert distance stay visible.
        AppSession.getInstance().currentUser.mode = 1;
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.llSettingSensor).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.llSettingGpsAcc).getVisibility());
        assertEquals(View.VISIBLE, ((View) activity.findViewById(R.id.tvSettingAlertDistanceValue).getParent()).getVisibility());
    }

    @Test
    public void anEmptyOrOutOfRangeValueShowsTheInputErrorAndStoresNothing() {
        AppSession.getInstance().currentUser.mode = 9;
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        IntegerInputDialog number = (IntegerInputDialog) tapRow(R.id.tvSettingAlertDistanceValue);
        // The cases are empty input, a non-integer, one below 10 and one above 500; the bounds
        // themselves are not tried.
        rejected(number.numberInput, number.confirmButton, "", "注意喚起距離は入力必須です。");
        rejected(number.numberInput, number.confirmButton, "1.5", "整数を入力してください");
        rejected(number.numberInput, number.confirmButton, "9", "入力可能範囲は 10 から 500 です。");
        rejected(number.numberInput, number.confirmButton, "501", "入力可能範囲は 10 から 500 です。");
        // The input dialog stays open through every rejection, and both the stored 40 and its row
        // text are unchanged.
        assertTrue(number.isShowing());
        assertEquals(40, AppSession.getIntPref(context, "alert_distance", 0));
        assertEquals("40m", Screens.text(activity, R.id.tvSettingAlertDistanceValue));

        NumberInputDialog decimal = (NumberInputDialog) tapRow(R.id.tvSettingLocationStoppedThresholdValue);
        rejected(decimal.numberInput, decimal.confirmButton, "abc", "小数を入力してください");
        // A value above 10.0, and next one with three decimal places where at most two are
        // allowed.
        rejected(decimal.numberInput, decimal.confirmButton, "10.5", "0.0～10.0の範囲で入力してください");
        rejected(decimal.numberInput, decimal.confirmButton, "1.234", "小数点以下2桁以内で入力してください");
        assertEquals(1.5f, AppSession.getFloatPref(context, "location_stopped_threshold", 0f), 0f);

        UrlInputDialog url = (UrlInputDialog) tapRow(R.id.tvSettingUrlValue);
        rejected(url.urlInput, url.confirmButton, "", "除雪業務管理システムURLは入力必須です。");
        assertEquals("http://127.0.0.1:8000/", Screens.text(activity, R.id.tvSettingUrlValue));
    }

    /** Taps the row that holds the value view, as a user taps a setting; returns the dialog it opens. */
    private android.app.Dialog tapRow(int valueId) {
        ((View) activity.findViewById(valueId).getParent()).performClick();
        // The value view's parent is the tappable row; the dialog it opens is the newest one
        // Robolectric knows of.
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Types the text, presses confirm, and expects the newest alert to carry the 入力エラー title and
     * the given message, then closes that alert.
     */
    private static void rejected(TextView input, View ok, String typed, String message) {
        input.setText(typed);
        ok.performClick();
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("入力エラー", shadowOf(error).getTitle().toString());
        assertEquals(message, shadowOf(error).getMessage().toString());
        error.dismiss();
    }
}
