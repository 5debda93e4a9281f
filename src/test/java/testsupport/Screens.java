/*
 * Drives screens by the text they show rather than by view id. click searches the view tree
 * depth-first for the first shown TextView with exactly that text, climbs to its nearest clickable
 * ancestor, and clicks it. It then idles the main looper, so whatever the click posted runs before
 * the call returns. answer does the same for a button of the latest AlertDialog, and text reads a
 * TextView by id.
 */
package testsupport;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowAlertDialog;

/** Pressing what a user sees on a screen. */
public final class Screens {
    private Screens() {
    }

    /** Taps the text the screen shows: clicks it, or the clickable row that holds it; what it starts runs. */
    public static void click(Activity activity, String label) {
        click(activity.getWindow().getDecorView(), label);
    }

    /** Taps the text shown within a part of a screen. */
    public static void click(View part, String label) {
        View view = find(part, label);
        assertNotNull(label, view);
        // Text inside a list row is often not clickable itself. The loop climbs parents until it
        // reaches a clickable view or the top, whose parent is no longer a View. performClick
        // returns false when no click listener ran, and that fails the assertion.
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        assertTrue(label, view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of a view of the screen. */
    public static String text(Activity activity, int id) {
        // This throws ClassCastException when the id's view is not a TextView, and
        // NullPointerException when the screen has no view with that id.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text of a view within a row or part of a screen. */
    public static String text(View part, int id) {
        return ((TextView) part.findViewById(id)).getText().toString();
    }

    /** Answers the latest dialog with its positive (yes) or negative button; the answer runs at once. */
    public static void answer(boolean yes) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no dialog", dialog);
        // The latest dialog may already have been dismissed; only a showing dialog can be
        // answered.
        assertTrue(dialog.isShowing());
        dialog.getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View view, String label) {
        // contentEquals compares the full text exactly. isShown passes over views hidden
        // themselves or by an ancestor. Children are searched in order, so the first match in tree
        // order wins.
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
