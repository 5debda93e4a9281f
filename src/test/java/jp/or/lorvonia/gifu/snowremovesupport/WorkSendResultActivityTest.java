/*
 * Drives the send-result screen through Robolectric, using an intent built by start, and checks a
 * success case and an error case. A null error text gives the success message and no back menu
 * item. In that case OK finishes the screen and starts either the top screen (mode 2, with
 * FLAG_ACTIVITY_CLEAR_TOP) or the work-manage screen (mode 4). A non-null error text shows the
 * error message in red, with the detail view visible and holding that text. The menu's back button
 * then finishes with RESULT_CANCELED.
 */
package jp.or.lorvonia.gifu.snowremovesupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import testsupport.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The send result: OK goes where the send started; after an error, back returns to resend. */
@RunWith(RobolectricTestRunner.class)
public class WorkSendResultActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void okReturnsToTopOrToTheWorkListByWhereTheSendStarted() {
        WorkSendResultActivity afterReturn = start(2, null);
        assertEquals(context.getString(R.string.work_send_success_message), Screens.text(afterReturn, R.id.resultTextView));
        // A null item means the success screen has no back action, so OK is its only way out.
        assertNull(shadowOf(afterReturn).getOptionsMenu().findItem(R.id.action_acthome));
        Screens.click(afterReturn, "OK");
        Intent top = shadowOf(afterReturn).getNextStartedActivity();
        assertEquals(TopActivity.class.getName(), top.getComponent().getClassName());
        // CLEAR_TOP lets the start land on the top screen already in the back stack instead of
        // stacking a new copy on this one.
        assertTrue((top.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(afterReturn.isFinishing());

        // Only the mode changes here, and with 4 the same OK press starts the work-manage screen
        // instead.
        WorkSendResultActivity fromList = start(4, null);
        Screens.click(fromList, "OK");
        assertEquals(WorkManageActivity.class.getName(), shadowOf(fromList).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anErrorShowsItsTextAndBackAsksToResend() {
        WorkSendResultActivity failed = start(4, "サーバーとの通信でエラーが発生しました。(HTTP500)");
        assertEquals(context.getString(R.string.work_send_error_message), Screens.text(failed, R.id.resultTextView));
        assertEquals(Color.RED, ((TextView) failed.findViewById(R.id.resultTextView)).getCurrentTextColor());
        assertEquals(View.VISIBLE, failed.findViewById(R.id.detailTextView).getVisibility());
        assertEquals("サーバーとの通信でエラーが発生しました。(HTTP500)", Screens.text(failed, R.id.detailTextView));

        // The back button is the action view of the action_acthome item, so it is clicked directly
        // rather than through the menu.
        Button back = (Button) shadowOf(failed).getOptionsMenu().findItem(R.id.action_acthome).getActionView();
        assertEquals("戻る", back.getText().toString());
        back.performClick();
        assertTrue(failed.isFinishing());
        // RESULT_CANCELED is the signal the caller gets after an error, as opposed to a finished
        // send.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(failed).getResultCode());
    }

    /**
     * Mode picks the OK target, workId is fixed at 1, and a null sendErrorMessage selects the
     * success display. setup runs create, start and resume before the screen is returned.
     */
    private WorkSendResultActivity start(int mode, String error) {
        Intent intent = new Intent(context, WorkSendResultActivity.class)
                .putExtra("mode", mode).putExtra("workId", 1).putExtra("sendErrorMessage", error);
        return Robolectric.buildActivity(WorkSendResultActivity.class, intent).setup().get();
    }
}
