/*
 * The start: Robolectric hosts the app, and this launcher plays only the host's part. It starts
 * the game-server stand-in, points Tools.SERVER_ADDRESS() at it (system property game.server),
 * and launches StartActivity. As the device it grants the storage permission (refuses it with
 * -Dlaunch.refuse=true), puts the OBB made from a folder where the store would, and reports
 * GL ES 3.0; as a user it taps the buttons a screen offers (ensure, update); as the game script
 * it calls initgame, gameStart, getDownloadVersion and payProducts. It prints each screen
 * reached and each message shown, and stops once nothing new has come for 5 s.
 *   mvn -q test -Dtest=Launcher [-Dlaunch.data=stubs/sample/server] [-Dlaunch.obb=stubs/sample/obb]
 */
package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lanrarex.kr.MainActivity;
import com.lanrarex.kr.StartActivity;

import gameserver.GameServer;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    /**
     * Maps each text view to the text last printed for it, so a text is printed again only when it
     * changes. It is cleared on each new screen, because the old screen's views no longer count.
     */
    private final Map<View, String> textsShown = new HashMap<View, String>();
    /**
     * Holds the buttons already tapped while shown. A button leaves this set when it is hidden, so
     * if it shows again it is tapped again.
     */
    private final Set<View> buttonsTapped = new HashSet<View>();
    /**
     * Time of the last printed line; the main loop ends once 5000 ms pass without a new one.
     */
    private long lastNews = System.currentTimeMillis();

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Deletes what an earlier run left under data/data/<package>, relative to the working
        // directory, removing children before their folder.
        deleteTree(new File("data/data/" + app.getPackageName()));
        GameServer server = new GameServer(new File(System.getProperty("launch.data", "stubs/sample/server")));
        // Set before StartActivity is built below, so the address is in place before any app code
        // runs.
        System.setProperty("game.server", server.address());
        ConfigurationInfo glEs = new ConfigurationInfo();
        // reqGlEsVersion keeps the major version in the upper 16 bits and the minor version in the
        // lower 16, so 0x30000 is 3.0.
        glEs.reqGlEsVersion = 0x30000;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(glEs);
        // Skipped when the folder does not exist, for example when a -Dlaunch.obb path is wrong.
        putObb(app, new File(System.getProperty("launch.obb", "stubs/sample/obb")));

        // setup drives the activity through creation to a resumed, visible state.
        Activity screen = Robolectric.buildActivity(StartActivity.class).setup().get();
        print("screen: StartActivity");
        // scriptRun limits the game script to one run, and toasts counts the toasts already
        // printed. dialog and answered hold the last dialog printed and the last permission
        // request answered, and both are compared by identity.
        boolean scriptRun = false;
        int toasts = 0;
        AlertDialog dialog = null;
        ShadowActivity.PermissionsRequest answered = null;
        // Also stops when the app has killed its own process; Robolectric records the kill instead
        // of ending the JVM.
        while (System.currentTimeMillis() - lastNews < 5000 && !ShadowProcess.wasKilled(Process.myPid())) {
            // Each round runs 10 ms of main-looper time and then sleeps 10 ms of real time. This
            // runs the tasks posted to the main thread and gives the app's background threads time
            // for their network work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
            ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
            // The shadow keeps returning the latest request, so only a request object not yet
            // answered is handled; otherwise the same request would be answered every 10 ms.
            if (request != null && request != answered) {
                answered = request;
                String[] asked = request.requestedPermissions;
                // Boolean.getBoolean is true only when the property equals "true", ignoring case.
                boolean refuse = Boolean.getBoolean("launch.refuse");
                print("device: storage permission " + (refuse ? "refused" : "granted"));
                if (!refuse) {
                    shadowOf(app).grantPermissions(asked);
                }
                int[] results = new int[asked.length];
                // 0 is PERMISSION_GRANTED and -1 is PERMISSION_DENIED; every permission asked for
                // gets the same answer.
                Arrays.fill(results, refuse ? -1 : 0);
                screen.onRequestPermissionsResult(1, asked, results);
            }
            // getNextStartedActivity removes the intent it returns, so each started intent is seen
            // once.
            Intent next = shadowOf(app).getNextStartedActivity();
            // An intent that names a component is one of the app's screens and is built here. Any
            // other intent, apart from the permission request handled above, is printed as
            // something the app opens.
            if (next != null && next.getComponent() != null) {
                Class<? extends Activity> target = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                screen = Robolectric.buildActivity(target, next).setup().get();
                // The previous screen's views are gone, so their remembered texts are dropped.
                textsShown.clear();
                print("screen: " + target.getSimpleName());
            } else if (next != null && !next.getAction().endsWith("REQUEST_PERMISSIONS")) {
                print("opens: " + next.getAction() + " " + next.getData() + " " + next.getType());
            }
            // Compared by count, so a toast that repeats the previous text is still printed.
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                print("toast: " + ShadowToast.getTextOfLatestToast());
            }
            // Both sides start as null, so nothing prints until a first dialog appears.
            if (ShadowAlertDialog.getLatestAlertDialog() != dialog) {
                dialog = ShadowAlertDialog.getLatestAlertDialog();
                print("dialog: " + shadowOf(dialog).getMessage());
            }
            // Walks the whole view tree each round, printing changed texts and tapping new
            // buttons.
            watch(screen.getWindow().getDecorView());
            // current stays null until the engine starts; the script then runs once, and only on
            // the game screen.
            if (screen instanceof MainActivity && !scriptRun && EgretNativeAndroid.current != null) {
                scriptRun = true;
                runGameScript(EgretNativeAndroid.current);
            }
        }
        if (ShadowProcess.wasKilled(Process.myPid())) {
            print("the app exited");
        }
        server.stop();
    }

    /** The game script: what the game calls once the engine has started, and what it gets back. */
    private void runGameScript(EgretNativeAndroid engine) {
        // Each row holds an interface name and its message; only payProducts carries a message,
        // which is a JSON order.
        String[][] calls = {
                {"initgame", ""},
                {"gameStart", ""},
                {"getDownloadVersion", ""},
                {"payProducts", "{\"userID\":\"1001\",\"cpOrderID\":\"ORDER-1\",\"payKey\":\"com.lanrarex.kr.gem60\","
                        + "\"roleName\":\"hero\",\"serverID\":\"1\",\"goodsName\":\"60 gems\",\"price\":\"1200\",\"goodsID\":\"1\"}"},
        };
        for (String[] call : calls) {
            print("game calls: " + call[0] + " " + call[1]);
            // Counting first means only the messages this call adds get printed.
            int before = engine.sentToGame.size();
            engine.callFromGame(call[0], call[1]);
            // Runs what the call posted to the main thread, so replies sent from there are in
            // sentToGame before printing.
            shadowOf(Looper.getMainLooper()).idle();
            for (String sent : engine.sentToGame.subList(before, engine.sentToGame.size())) {
                print("game gets: " + sent);
            }
        }
    }

    /** Prints each text that changes on screen, and taps each button that is offered. */
    private void watch(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                watch(((ViewGroup) view).getChildAt(i));
            }
        } else if (view instanceof Button) {
            // A hidden button is forgotten, so it counts as new when it is shown again.
            if (!view.isShown()) {
                buttonsTapped.remove(view);
            } else if (view.getId() != com.lanrarex.kr.R.id.cancelBtn && buttonsTapped.add(view)) {
                print("user taps: " + ((Button) view).getText());
                view.performClick();
            }
        } else if (view instanceof TextView && view.isShown()) {
            String text = ((TextView) view).getText().toString();
            // put returns the previous text, which is null the first time. A new or changed
            // non-empty text therefore prints, and a repeat does not.
            if (!text.isEmpty() && !text.equals(textsShown.put(view, text))) {
                print("text: " + text);
            }
        }
    }

    /** Puts main.<versionCode>.<package>.obb, zipped from a folder, where the store would. */
    private void putObb(Context context, File folder) throws Exception {
        if (!folder.isDirectory()) {
            return;
        }
        // The file name follows main.<versionCode>.<package>.obb; for example, version code 5
        // gives main.5.com.lanrarex.kr.obb.
        int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + context.getPackageName()
                + "/main." + versionCode + "." + context.getPackageName() + ".obb");
        // Creates Android/obb/<package> under external storage, since FileOutputStream does not
        // create missing folders.
        obb.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(obb))) {
            GameServer.zipFolder(folder, "", out);
        }
        print("device: OBB " + obb.getName());
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        // listFiles returns null for a plain file or a missing path, so those go straight to
        // delete. A folder's children are deleted first, because only an empty folder can be
        // deleted.
        for (File child : children == null ? new File[0] : children) {
            deleteTree(child);
        }
        file.delete();
    }

    private void print(String line) {
        // Every printed line resets the main loop's 5 s idle timer.
        lastNews = System.currentTimeMillis();
        System.out.println(line);
    }
}
