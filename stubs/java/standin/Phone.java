package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cynorix.bmw_evcharger.tool.SETTING;
import com.cynorix.bmw_evcharger.ui.BluetoothLeService;
import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.blob.CloudBlob;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.ListBlobItem;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The phone host, a stand-in for the Android phone the app runs on: Robolectric plays the phone.
 * It launches the manifest's launcher activity with Bluetooth and location on, the permissions
 * granted and the chargers of ChargerStandIn in range, then reads a person's actions from standard
 * input, one a line, and after each prints what the screen shows. Started by stubs/start.
 *
 * Actions: tap TEXT|ID (also a link's words in a text), longtap TEXT|ID, type ID|HINT TEXT,
 * pull ID, back, wait SECONDS, show, put LOCAL-FILE [PATH], files, cat PATH (PATH under the app's
 * files folder), upload LOCAL-FILE BLOB-PATH, blobs (the blob store's container "evcharge", with
 * the SDK the app uses).
 * App time passes in "wait", and a few frames' worth after each action, whose work runs to its end.
 * As on a phone, a dialog lives in its screen's window: only the top screen's dialogs show.
 * System properties: charger.data (the chargers file), azure.connection (for
 * SETTING.AZURE_CONECTION_STRING, e.g. "UseDevelopmentStorage=true"), app.data (a folder that
 * holds the app's data, its files and preferences, from one start to the next, as an installed
 * app's data stays on a phone; without it each start is a fresh install).
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {
    private final PrintStream out = System.out;
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private Application app;
    private Activity launched;

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = new JUnitCore().run(Request.method(Phone.class, "run"));
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        String azure = System.getProperty("azure.connection", "");
        if (!azure.isEmpty()) {
            SETTING.AZURE_CONECTION_STRING = azure;
        }
        String data = System.getProperty("app.data", "");
        if (!data.isEmpty()) {
            // The app's data folder is the given one, before the app reads anything from it.
            Path dir = app.getDataDir().toPath();
            Files.delete(dir);
            Files.createSymbolicLink(dir, Paths.get(data).toAbsolutePath());
        }
        prepare(app);
        ChargerStandIn.install();

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        open(launch, launch.getComponent());
        settle();
        show();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            out.println("> " + line);
            try {
                act(line);
            } catch (Exception e) {
                out.println("! " + e);
            }
            settle();
            show();
        }
    }

    /** Sets the phone up as the app finds it on a real one; the tests call this too. */
    public static void prepare(Application app) {
        // One BluetoothLeService instance for all screens, created on the first bind, as on a phone.
        System.setProperty("robolectric.bindRealServices", "true");
        // Frames come with app time, as a display's do: Login lays itself out again on every frame.
        ShadowChoreographer.setPaused(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        LocationManager location = app.getSystemService(LocationManager.class);
        shadowOf(location).setLocationEnabled(true);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The bound service runs as long as the app: CommandHelper.isMyServiceRunning asks this.
        ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
        service.service = new ComponentName(app, BluetoothLeService.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(service));
    }

    private void act(String line) throws Exception {
        String[] w = line.split("\\s+", 2);
        String arg = w.length > 1 ? w[1] : "";
        switch (w[0]) {
            case "tap":
            case "longtap":
                tap(arg, w[0].equals("longtap"));
                break;
            case "type": {
                String[] a = arg.split("\\s+", 2);
                View field = find(a[0], true);
                if (!(field instanceof EditText)) {
                    out.println("no field " + a[0]);
                    break;
                }
                field.requestFocus();
                ((EditText) field).setText(a.length > 1 ? a[1] : "");
                break;
            }
            case "pull": {
                // A finger pulls the view down from its top edge and lets go, as for a refresh.
                View v = find(arg, false);
                if (v == null) {
                    out.println("nothing to pull: " + arg);
                    break;
                }
                float x = v.getWidth() / 2f;
                float step = 30 * v.getResources().getDisplayMetrics().density;
                long t = SystemClock.uptimeMillis();
                v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 1, 0));
                for (int i = 1; i <= 10; i++) {
                    v.dispatchTouchEvent(MotionEvent.obtain(t, t + 16 * i, MotionEvent.ACTION_MOVE, x, 1 + step * i, 0));
                }
                v.dispatchTouchEvent(MotionEvent.obtain(t, t + 176, MotionEvent.ACTION_UP, x, 1 + step * 10, 0));
                // On a phone the frame that draws a view animation's end calls View.onAnimationEnd; Robolectric
                // draws nothing, so the host ends the spinner's animations, each once: that hands the
                // refresh to the app, and the spinner is put away when the app stops it.
                Method end = View.class.getDeclaredMethod("onAnimationEnd");
                end.setAccessible(true);
                for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
                    View child = ((ViewGroup) v).getChildAt(i);
                    for (Animation last = null; child.getAnimation() != null && child.getAnimation() != last; ) {
                        last = child.getAnimation();
                        end.invoke(child);
                    }
                }
                break;
            }
            case "back":
                Dialog dialog = topDialog();
                if (dialog != null) {
                    dialog.onBackPressed();
                } else if (top() != null) {
                    top().onBackPressed();
                }
                break;
            case "wait":
                // App time in steps of 100 ms, each with as much real time for the background threads.
                for (long ms = (long) (Double.parseDouble(arg) * 1000); ms > 0; ms -= 100) {
                    shadowOf(Looper.getMainLooper()).idleFor(Math.min(ms, 100), TimeUnit.MILLISECONDS);
                    Thread.sleep(Math.min(ms, 100));
                    follow();
                }
                break;
            case "show":
                break;
            case "put": {
                String[] a = arg.split("\\s+", 2);
                File from = new File(a[0]);
                File to = new File(app.getFilesDir(), a.length > 1 ? a[1] : from.getName());
                to.getParentFile().mkdirs();
                Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
                break;
            }
            case "files":
                listFiles(app.getFilesDir(), "");
                break;
            case "cat":
                out.println(new String(Files.readAllBytes(new File(app.getFilesDir(), arg).toPath()), StandardCharsets.UTF_8));
                break;
            case "upload": {
                String[] a = arg.split("\\s+", 2);
                CloudBlobContainer container = container();
                container.createIfNotExists();
                container.getBlockBlobReference(a[1]).uploadFromFile(a[0]);
                break;
            }
            case "blobs":
                for (ListBlobItem item : container().listBlobs("", true)) {
                    CloudBlob blob = (CloudBlob) item;
                    out.println(blob.getName() + " " + blob.getProperties().getLength());
                }
                break;
            default:
                out.println("actions: tap TEXT|ID, longtap TEXT|ID, type ID|HINT TEXT, pull ID, back, wait SECONDS, show, "
                        + "put LOCAL-FILE [PATH], files, cat PATH, upload LOCAL-FILE BLOB-PATH, blobs");
        }
    }

    private static CloudBlobContainer container() throws Exception {
        return CloudStorageAccount.parse(SETTING.AZURE_CONECTION_STRING).createCloudBlobClient().getContainerReference("evcharge");
    }

    private void tap(String what, boolean longTap) {
        for (View root : roots()) {
            View v = find(root, what, false);
            if (v != null) {
                View target = v;
                while (!target.isClickable() && !target.isLongClickable() && target.getParent() instanceof View) {
                    target = (View) target.getParent();
                }
                if (!target.isClickable() && !target.isLongClickable()) {
                    target = v;
                }
                if (!target.isEnabled()) {
                    out.println("disabled: " + what);
                } else if (longTap) {
                    target.performLongClick();
                } else {
                    target.performClick();
                }
                return;
            }
            if (tapLink(root, what)) {
                return;
            }
            if (tapRow(root, what, longTap)) {
                return;
            }
        }
        out.println("nothing to tap: " + what);
    }

    // A link in a visible text, by its words: a finger on it, which the text's link movement hands
    // to the link.
    private boolean tapLink(View v, String what) {
        if (v.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (v instanceof TextView && ((TextView) v).getText() instanceof Spanned
                && ((TextView) v).getMovementMethod() instanceof LinkMovementMethod) {
            Spanned text = (Spanned) ((TextView) v).getText();
            for (ClickableSpan link : text.getSpans(0, text.length(), ClickableSpan.class)) {
                if (what.equals(text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString())) {
                    link.onClick(v);
                    return true;
                }
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (tapLink(((ViewGroup) v).getChildAt(i), what)) {
                    return true;
                }
            }
        }
        return false;
    }

    // A list row that shows the text: the list's item (long) click, as a finger on the row.
    private boolean tapRow(View v, String what, boolean longTap) {
        if (v.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (v instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v;
            Adapter adapter = list.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                View row = adapter.getView(i, null, list);
                if (find(row, what, false) != null || texts(row).contains(what)) {
                    if (longTap) {
                        if (list.getOnItemLongClickListener() != null) {
                            list.getOnItemLongClickListener().onItemLongClick(list, row, i, adapter.getItemId(i));
                        }
                    } else {
                        list.performItemClick(row, i, adapter.getItemId(i));
                    }
                    return true;
                }
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (tapRow(((ViewGroup) v).getChildAt(i), what, longTap)) {
                    return true;
                }
            }
        }
        return false;
    }

    private View find(String what, boolean field) {
        for (View root : roots()) {
            View v = find(root, what, field);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    // A visible view (outside lists) whose text, hint (fields) or id name is the given one.
    private View find(View v, String what, boolean field) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && (field == v instanceof EditText)) {
            TextView t = (TextView) v;
            if (what.equals(t.getText().toString()) || (field && t.getHint() != null && what.equals(t.getHint().toString()))) {
                return v;
            }
        }
        if (what.equals(idName(v)) && (!field || v instanceof EditText)) {
            return v;
        }
        if (v instanceof ViewGroup && !(v instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), what, field);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // The top screen's open dialog covers it: a finger reaches only the topmost one.
    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        Dialog dialog = topDialog();
        if (dialog != null) {
            roots.add(dialog.getWindow().getDecorView());
        } else if (top() != null) {
            roots.add(top().getWindow().getDecorView());
        }
        return roots;
    }

    private Dialog topDialog() {
        List<Dialog> shown = dialogs();
        return shown.isEmpty() ? null : shown.get(shown.size() - 1);
    }

    // The open dialogs of the top screen. A dialog lives in its screen's window: it is hidden while
    // another screen is above, and gone with its screen.
    private List<Dialog> dialogs() {
        List<Dialog> dialogs = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context owner = dialog.getContext();
            while (!(owner instanceof Activity) && owner instanceof ContextWrapper) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            if (dialog.isShowing() && (owner == top() || !(owner instanceof Activity))) {
                dialogs.add(dialog);
            }
        }
        return dialogs;
    }

    private Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    // Runs what is due on the main thread, a frame at a time (a frame's layout holds the other work
    // back until it is drawn), until the screens and the background threads have been quiet a while.
    private void settle() throws InterruptedException {
        long quiet = System.currentTimeMillis();
        long end = quiet + 10000;
        while (System.currentTimeMillis() - quiet < 300 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
            if (follow()) {
                quiet = System.currentTimeMillis();
            }
            Thread.sleep(20);
        }
    }

    // Opens the screens the app started, drops the finished ones, and prints the outside intents.
    private boolean follow() {
        boolean changed = false;
        ShadowActivity.IntentForResult started;
        // Robolectric keeps each started intent in two lists, with and without its request code.
        while ((started = shadowOf(launched).getNextStartedActivityForResult()) != null) {
            shadowOf(app).getNextStartedActivity();
            changed = true;
            Intent intent = started.intent;
            ComponentName c = intent.getComponent();
            if (c == null || !c.getPackageName().equals(app.getPackageName())) {
                out.println("intent " + describe(intent));
                if (started.requestCode >= 0 && top() != null) {
                    // The person comes back from the other app at once.
                    shadowOf(top()).receiveResult(intent, Activity.RESULT_CANCELED, null);
                }
                continue;
            }
            open(intent, c);
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).get().isFinishing()) {
                changed = true;
                boolean wasTop = i == stack.size() - 1;
                ActivityController<? extends Activity> gone = stack.remove(i);
                if (wasTop) {
                    gone.pause();
                    if (top() != null) {
                        stack.get(stack.size() - 1).restart().resume();
                    }
                }
                gone.stop().destroy();
            }
        }
        return changed;
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent, ComponentName c) {
        Class<? extends Activity> type;
        try {
            type = (Class<? extends Activity>) Class.forName(c.getClassName());
        } catch (ClassNotFoundException e) {
            out.println("intent " + describe(intent));
            return;
        }
        int flags = intent.getFlags();
        int at = -1;
        for (int i = 0; i < stack.size(); i++) {
            if (stack.get(i).get().getClass() == type) {
                at = i;
            }
        }
        ActivityController<? extends Activity> previous = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        boolean clearTask = (flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0;
        boolean clearTop = (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && at >= 0;
        // A screen that finishes as it starts another is paused first too, as on a phone.
        if (previous != null) {
            previous.pause();
        }
        if (clearTop && (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
            ActivityController<? extends Activity> target = stack.get(at);
            List<ActivityController<? extends Activity>> above = new ArrayList<>(stack.subList(at + 1, stack.size()));
            stack.removeAll(above);
            if (target != previous) {
                target.restart();
            }
            target.newIntent(intent).resume();
            for (ActivityController<? extends Activity> gone : above) {
                if (gone != previous) {
                    gone.destroy();
                } else {
                    gone.stop().destroy();
                }
            }
            return;
        }
        List<ActivityController<? extends Activity>> gone = new ArrayList<>();
        if (clearTask || clearTop) {
            gone.addAll(stack.subList(clearTask ? 0 : at, stack.size()));
            stack.removeAll(gone);
        }
        stack.add(Robolectric.buildActivity(type, intent).setup());
        if (launched == null) {
            launched = top();
        }
        if (previous != null && !previous.get().isFinishing() && !gone.contains(previous)) {
            previous.stop();
        }
        for (ActivityController<? extends Activity> g : gone) {
            if (g == previous) {
                g.stop();
            }
            g.destroy();
        }
    }

    private static String describe(Intent intent) {
        StringBuilder b = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getType() != null) {
            b.append(" type=").append(intent.getType());
        }
        if (intent.getData() != null) {
            b.append(" data=").append(intent.getData());
        }
        if (intent.getComponent() != null) {
            b.append(" component=").append(intent.getComponent().flattenToShortString());
        }
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                b.append(' ').append(key).append('=').append(extras.get(key));
            }
        }
        return b.toString();
    }

    private void show() {
        Activity activity = top();
        if (activity == null) {
            out.println("== (no screen: the app is closed)");
            return;
        }
        out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView(), "  ");
        for (Dialog dialog : dialogs()) {
            out.println("  dialog:");
            print(dialog.getWindow().getDecorView(), "    ");
        }
        out.flush();
    }

    private void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = idName(v);
        id = id == null ? "" : " " + id;
        if (v instanceof EditText) {
            CharSequence hint = ((EditText) v).getHint();
            out.println(indent + "field" + id + " " + quote(((EditText) v).getText()) + (hint == null ? "" : " hint " + quote(hint)));
        } else if (v instanceof CompoundButton) {
            out.println(indent + "check" + id + (((CompoundButton) v).isChecked() ? " [x] " : " [ ] ") + quote(((TextView) v).getText()));
        } else if (v instanceof Button) {
            out.println(indent + "button" + id + " " + quote(((Button) v).getText()) + (v.isEnabled() ? "" : " (disabled)"));
        } else if (v instanceof TextView) {
            if (((TextView) v).getText().length() > 0) {
                out.println(indent + "text" + id + " " + quote(((TextView) v).getText()));
            }
        } else if (v instanceof ImageButton || (v instanceof ImageView && v.hasOnClickListeners())) {
            out.println(indent + "image-button" + id);
        } else if (v instanceof ProgressBar) {
            out.println(indent + "progress" + id);
        } else if (v instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v;
            out.println(indent + "list" + id);
            Adapter adapter = list.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                View row = adapter.getView(i, null, list);
                out.println(indent + "  row " + i + ":" + (row == null ? "" : texts(row).stream().map(Phone::quote).reduce("", (a, t) -> a + " " + t)));
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i), indent);
            }
        }
    }

    // The visible texts in a list row.
    private static List<String> texts(View v) {
        List<String> texts = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            texts.add(((TextView) v).getText().toString());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return texts;
    }

    private static String idName(View v) {
        if (v.getId() <= 0) {
            return null;
        }
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String quote(CharSequence s) {
        return "\"" + s.toString().replace("\n", "\\n") + "\"";
    }

    private void listFiles(File dir, String prefix) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        java.util.Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory()) {
                listFiles(f, prefix + f.getName() + "/");
            } else {
                out.println(prefix + f.getName() + " " + f.length());
            }
        }
    }
}
