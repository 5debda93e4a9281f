/*
 * Round-trips a short string and a long multibyte string through KeyStoreManager, and checks that
 * an empty string passes through unchanged in both directions.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyStoreManagerTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void keyStoreManagerEncryptsAndDecryptsShortAndChunkedText() {
        KeyStoreManager keys = KeyStoreManager.getInstance(ctx);
        StringBuilder b = new StringBuilder();
        // Thirty repetitions of a multibyte phrase plus a counter make the text long enough to
        // need chunked encryption.
        for (int i = 0; i < 30; i++) b.append("除雪パスワード").append(i);
        for (String plain : new String[]{"user01", b.toString()}) {
            String sealed = keys.encryptString(plain);
            // The sealed form must not contain the first five characters of the plaintext, so the
            // text is not passed through in the clear.
            assertFalse(sealed.contains(plain.substring(0, 5)));
            assertEquals(plain, keys.decryptString(sealed));
        }
        assertEquals("", keys.encryptString(""));
        assertEquals("", keys.decryptString(""));
    }
}
