/*
 * The start: runs the app under Robolectric as a user starts it. The replacement Web API
 * (host.WebApi, stubs/webapi/server.py) runs on a loopback port and "api_url" points at it, as a
 * user types it into Settings. The launcher activity of the manifest is started; each screen that
 * comes up is printed (its activity class, visible texts, dialogs and toasts) and saved as a PNG
 * under target/start/. Permission requests are answered "allow", as a user grants them. With
 * -Dstart.user=... -Dstart.password=... the login screen is filled in and its button pressed.
 * Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
package start;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.WebApi;

import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode lets save draw real pixels of each screen into the bitmaps it writes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /** How long the start waits for the next screen before it stops, in ms. */
    private static final long QUIET_MS = 8000;

    /**
     * Output folder for the PNGs; a file with the same name from an earlier run is overwritten,
     * others stay.
     */
    private final File out = new File("target/start");
    /**
     * Counter giving each PNG a two-digit prefix in the order pictures were taken, e.g. the third
     * picture, of LoginActivity, is 03-LoginActivity.png.
     */
    private int shots = 0;
    /**
     * Dialogs already printed, so a dialog is reported and saved once however many rounds it stays
     * open.
     */
    private final List<Object> shownDialogs = new ArrayList<>();
    /**
     * Text of the last printed toast; a later toast with the same text is not reported again.
     */
    private String lastToast;
    /**
     * Permission request already answered, compared by identity, because the shadow keeps
     * returning the last request every round.
     */
    private Object answered;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        out.mkdirs();
        try (WebApi api = new WebApi()) {
            api.connect(app);
            System.out.println("Web API: " + api.url());

            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            // The first activity matching MAIN and LAUNCHER in this package is taken; with none
            // declared, get(0) throws.
            String launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0).activityInfo.name;
            launch.setClassName(app, launcher);
            Activity current = show(start(launch));
            boolean typed = false;
            // The loop ends only after QUIET_MS of wall-clock time with no new screen, dialog,
            // toast, permission answer or login, since each of these resets quietSince.
            long quietSince = System.currentTimeMillis();
            while (System.currentTimeMillis() - quietSince < QUIET_MS) {
                // Time passes on the screen (the splash waits 2 s); answers of the Web API arrive.
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250));
                // A short real sleep gives threads outside the main looper wall-clock time to do
                // their work.
                Thread.sleep(50);
                // A plain | instead of || makes sure both are called every round, even when the
                // first already reports a change.
                boolean changed = grantPermissions(current) | printDialogsAndToasts();
                // Screens started since the last look, oldest first (Robolectric keeps the newest first).
                List<Intent> started = new ArrayList<>();
                for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) started.add(0, i);
                for (Intent next : started) {
                    // Only explicit intents for this app are built; other intents are printed,
                    // except the permission request, which grantPermissions answers.
                    if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                        // The newer activity becomes current; the earlier one is not finished
                        // here, so it stays alive for the rest of the run.
                        current = show(start(next));
                        changed = true;
                    } else if (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
                        System.out.println("-- 他のアプリの画面: " + next);
                    }
                }
                // login returns true, so typed stays set and a LoginActivity that comes up again
                // later is not filled in twice.
                if (!typed && current.getClass().getSimpleName().equals("LoginActivity")
                        && System.getProperty("start.user") != null) {
                    typed = login(current);
                    changed = true;
                }
                if (changed) {
                    quietSince = System.currentTimeMillis();
                }
            }
            System.out.println("== 終了: 最後の画面 " + current.getClass().getName());
        }
    }

    /**
     * Runs the activity from create through visible with setup, passing the intent it was started
     * with so it sees its extras; the intent must carry a component.
     */
    private Activity start(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Answers an open permission request as a user who allows everything. */
    private boolean grantPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // A finishing activity is left alone, as is a request already answered.
        if (request == null || request == answered || activity.isFinishing()) {
            return false;
        }
        answered = request;
        System.out.println("-- 許可の確認: " + Arrays.toString(request.requestedPermissions) + " → 許可");
        // Granting in the shadow application first makes later permission checks report granted,
        // matching the result delivered next.
        shadowOf((Application) activity.getApplicationContext()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        // Every permission is reported as PERMISSION_GRANTED under the request code the activity
        // asked with.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return true;
    }

    /** Types the user name and password given as system properties and presses the login button. */
    private boolean login(Activity activity) throws Exception {
        ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
        List<View> views = new ArrayList<>();
        collect(root, views);
        List<EditText> fields = new ArrayList<>();
        Button button = null;
        // Fields are taken in the depth-first order collect walks, so the first EditText gets the
        // user name and the second the password; the last shown Button is pressed, and at least
        // two fields and one shown button are needed.
        for (View v : views) {
            if (v instanceof EditText) fields.add((EditText) v);
            else if (v instanceof Button && v.isShown()) button = (Button) v;
        }
        fields.get(0).setText(System.getProperty("start.user"));
        fields.get(1).setText(System.getProperty("start.password", ""));
        System.out.println("-- 入力: ユーザー " + System.getProperty("start.user") + " とパスワード、「" + button.getText() + "」を押す");
        button.performClick();
        return true;
    }

    private boolean printDialogsAndToasts() throws Exception {
        boolean changed = false;
        // Only the latest toast is looked at, so of two toasts between rounds only the second is
        // printed.
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) {
            lastToast = toast;
            System.out.println("-- トースト: " + toast);
            changed = true;
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && !shownDialogs.contains(dialog)) {
                shownDialogs.add(dialog);
                System.out.println("== ダイアログ" + (dialog instanceof AlertDialog ? "" : " " + dialog.getClass().getName()));
                printTexts(dialog.getWindow().getDecorView());
                save("dialog", dialog.getWindow().getDecorView());
                changed = true;
            }
        }
        return changed;
    }

    private Activity show(Activity activity) throws Exception {
        // Runs pending main-looper work first so layout and posted work are done before texts are
        // read and the screen is drawn.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== 画面: " + activity.getClass().getName() + "  「" + activity.getTitle() + "」");
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        save(activity.getClass().getSimpleName(), root);
        return activity;
    }

    /**
     * Prints the shown TextViews in tree order: an EditText in brackets with its hint, masked as
     * one * per character when it uses password transformation, so a field holding abc shows
     * [***]; a Button in angle brackets; empty plain texts are skipped.
     */
    private void printTexts(View root) {
        List<View> views = new ArrayList<>();
        collect(root, views);
        for (View v : views) {
            if (!(v instanceof TextView) || !v.isShown()) continue;
            TextView tv = (TextView) v;
            String text = tv.getText().toString();
            if (tv instanceof EditText) {
                boolean hidden = tv.getTransformationMethod() instanceof PasswordTransformationMethod;
                String shown = hidden ? "*".repeat(text.length()) : text;
                System.out.println("   [" + shown + "]" + (tv.getHint() != null ? " (" + tv.getHint() + ")" : ""));
            } else if (!text.isEmpty()) {
                System.out.println("   " + (tv instanceof Button ? "<" + text + ">" : text));
            }
        }
    }

    /**
     * Depth-first, parent before children and children in index order, with the root itself
     * included.
     */
    private static void collect(View v, List<View> views) {
        views.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), views);
        }
    }

    /** Draws the view into a bitmap (Robolectric's native graphics) and saves it as a PNG. */
    private void save(String name, View root) throws Exception {
        // A view not laid out yet has size 0, and a bitmap cannot be 0 wide, so it is first
        // measured exactly to the display size and laid out.
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            android.util.DisplayMetrics dm = root.getResources().getDisplayMetrics();
            root.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // White is painted first so transparent areas come out white in the PNG.
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        // Pre-increment, so numbering starts at 01; a fifth picture that is a dialog becomes
        // 05-dialog.png.
        File file = new File(out, String.format("%02d-%s.png", ++shots, name));
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("   → " + file.getPath());
    }
}
