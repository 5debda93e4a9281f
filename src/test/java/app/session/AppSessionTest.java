/*
 * Walks AppSession.checkToken2 through its results as the stored login token and its timestamp
 * change, encrypting the token the same way the app saves it.
 */
package app.session;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import app.util.KeyStoreManager;

import jp.or.lorvonia.gifu.snowremovesupport.AppConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppSessionTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void storedTokenIsValidFor24Hours() {
        // With no token stored yet, the result is MODE_FIRST.
        assertEquals(AppConstants.MODE_FIRST, AppSession.checkToken2(ctx));
        AppSession.putStringPref(ctx, "userToken", KeyStoreManager.getInstance(ctx).encryptString("tok-1"));
        // An encrypted token with no dateToken saved gives MODE_SECOND.
        assertEquals(AppConstants.MODE_SECOND, AppSession.checkToken2(ctx));
        long now = System.currentTimeMillis();
        AppSession.putLongPref(ctx, "dateToken", now - 23 * 3600_000L);
        // An age of 23 hours gives MODE_NONE and an age of 25 hours gives MODE_THIRD, so the
        // cut-off lies between them.
        assertEquals(AppConstants.MODE_NONE, AppSession.checkToken2(ctx));
        AppSession.putLongPref(ctx, "dateToken", now - 25 * 3600_000L);
        assertEquals(AppConstants.MODE_THIRD, AppSession.checkToken2(ctx));
        AppSession.putStringPref(ctx, "userToken", "not encrypted");
        // The timestamp is still 25 hours old, yet a token that cannot be decrypted gives
        // MODE_NINTH, so the decryption failure takes precedence over the age.
        assertEquals(AppConstants.MODE_NINTH, AppSession.checkToken2(ctx));
    }
}
