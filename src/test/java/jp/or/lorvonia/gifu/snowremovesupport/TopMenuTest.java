/*
 * Checks two items of the Top screen's options menu on a fixture-built Top activity: the
 * disclaimer item opens a screen showing the notes stored in support_app_notes and closes on back,
 * and the web-system item opens a VIEW intent for the server's login page.
 */
package jp.or.lorvonia.gifu.snowremovesupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.session.AppSession;
import testsupport.Dispatch;
import testsupport.Screens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Top menu's disclaimer and web-system items. */
@RunWith(RobolectricTestRunner.class)
public class TopMenuTest {
    private Dispatch d;

    @Before
    public void top() throws Exception {
        d = new Dispatch();
    }

    @After
    public void stop() {
        d.close();
    }

    @Test
    public void disclaimerShowsTheDownloadedNotesAndBackClosesIt() {
        String notes = "除雪作業中はスマートフォンを操作しないでください。\n帰庫後は作業データを送信してください。";
        // The notes are written to preferences before the menu click, so the disclaimer screen
        // shows exactly this text.
        AppSession.putStringPref(d.app, "support_app_notes", notes);
        shadowOf(d.top).clickMenuItem(R.id.action_disclaimer);
        Intent next = shadowOf(d.top).getNextStartedActivity();
        assertEquals(DisclaimerActivity.class.getName(), next.getComponent().getClassName());
        DisclaimerActivity disclaimer = Robolectric.buildActivity(DisclaimerActivity.class, next).setup().get();
        assertEquals(notes, Screens.text(disclaimer, R.id.tvDisclaimer));
        disclaimer.onBackPressed();
        assertTrue(disclaimer.isFinishing());
    }

    @Test
    public void webSystemOpensTheBrowserOnTheLoginPageOfTheApiSite() {
        shadowOf(d.top).clickMenuItem(R.id.action_websystem);
        Intent browser = shadowOf(d.top).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The browser URL is the test server's base URL followed by accounts/login/.
        assertEquals(d.server.url() + "accounts/login/", browser.getData().toString());
    }
}
