/*
 * Exercises StartActivity's start-up path under Robolectric. It covers when storage permission is
 * asked and what happens when it is refused, the network check, unpacking the OBB, the version
 * check against a local server, and the choice between the APK update, hot update, game or error
 * screen. Launching, serving and file helpers come from AppTest. Every failure is expected to open
 * DownloadActivity with downloadType 10086, and its "url" field carries the error text. SDK calls
 * are checked through KingNetSdk.records.
 */
package com.lanrarex.kr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.app.common_mg.KingNetSdk;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StartActivityTest extends AppTest {

    /**
     * Takes the next started screen, requires it to be the error form of DownloadActivity, and
     * returns the parsed "apkData" JSON so callers can inspect its "url" text.
     */
    private JSONObject errorShown() throws Exception {
        Intent intent = nextScreen();
        assertEquals(DownloadActivity.class.getName(), intent.getComponent().getClassName());
        JSONObject data = new JSONObject(intent.getStringExtra("apkData"));
        assertEquals(10086, data.getInt("downloadType"));
        return data;
    }

    @Test
    public void storagePermissionIsRequestedOnceTheFadeHasEnded() {
        // With the choreographer paused, frames advance only as the looper is idled, so the fade
        // can be stepped one frame delay at a time.
        ShadowChoreographer.setPaused(true);
        StartActivity activity = launch();
        long frame = ShadowChoreographer.getFrameDelay().toMillis();
        // Stepping frame by frame keeps the frame callbacks firing; at just under 2900 ms no
        // permission may have been requested yet.
        for (long t = 0; t < 2900; t += frame) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(frame));
        }
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // About 200 ms more must bring the storage request, so it is tied to the end of the fade
        // and not to launch.
        for (long t = 0; t < 200; t += frame) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(frame));
        }
        assertEquals(Arrays.asList(STORAGE), Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void refusedPermissionShowsTheDialogsAndIsAskedAgainAfterSettings() throws Exception {
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
        StartActivity activity = controller.get();
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        // Request code 1 with both results -1 is a refusal and must raise the first dialog, with
        // permission_tip5 and a cancel button.
        activity.onRequestPermissionsResult(1, STORAGE, new int[]{-1, -1});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Language.permission_tip5, shadowOf(dialog).getMessage());
        assertEquals(Language.cancle_txt, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        // The positive button must open the application details settings for this package.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:com.lanrarex.kr"), settings.getData());

        // Pausing and resuming stands for coming back from settings; the resume must issue a fresh
        // request, so the last request is a different object.
        controller.pause().resume();
        assertNotSame(first, shadowOf(activity).getLastRequestedPermission());
        shadowOf(app).grantPermissions(STORAGE);
        // Once granted (0, 0), the SDK init must run.
        activity.onRequestPermissionsResult(1, STORAGE, new int[]{0, 0});
        assertTrue(KingNetSdk.records.contains("init"));
    }

    /**
     * Unwraps ContextWrapper layers until an Activity or a non-wrapper is reached, so a test can
     * tell which activity a dialog belongs to.
     */
    private static Context owner(AlertDialog dialog) {
        Context owner = dialog.getContext();
        while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
            owner = ((ContextWrapper) owner).getBaseContext();
        }
        return owner;
    }

    @Test
    public void cancellingBothDialogsQuits() {
        // An earlier instance is refused and finished first, so the dialogs checked below must
        // belong to the new instance and not to the stale one.
        StartActivity earlier = launch();
        earlier.onRequestPermissionsResult(1, STORAGE, new int[]{-1, -1});
        earlier.finish();
        StartActivity activity = launch();
        activity.onRequestPermissionsResult(1, STORAGE, new int[]{-1, -1});
        assertSame(activity, owner(ShadowAlertDialog.getLatestAlertDialog()));
        // Cancelling the first dialog must show a second one whose negative button reads
        // permission_tip8, without finishing yet.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Language.permission_tip8, again.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        assertFalse(activity.isFinishing());
        assertSame(activity, owner(again));
        // Cancelling the second dialog quits the activity.
        again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());

        // A launch after quitting must get its own dialog again.
        StartActivity next = launch();
        next.onRequestPermissionsResult(1, STORAGE, new int[]{-1, -1});
        assertSame(next, owner(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void offlineStartShowsTheNetworkError() throws Exception {
        // Without an active network, start-up must stop at the network error and never reach SDK
        // init.
        shadowOf((android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        launchGranted();
        assertEquals(Language.bad_network_tip, errorShown().getString("url"));
        assertFalse(KingNetSdk.records.contains("init"));
    }

    @Test
    public void firstStartUnpacksTheObbWithProgressAndTheNextStartSkipsIt() throws Exception {
        serve();
        // Entries are name/content pairs; "../outside.txt" tries to escape the game directory and
        // must not be written.
        zip(obbFile(), "index.html", "game", "js/main.js", "main", "../outside.txt", "escape");
        // the unpacking starts only after launch, so that its steps on the main thread can be watched
        List<Runnable> tasks = new ArrayList<Runnable>();
        // Background tasks are collected here and run on the test thread after launch, instead of
        // starting on their own.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        StartActivity activity = launchGranted();
        tasks.forEach(Runnable::run);
        SharedPreferences obbInfo = app.getSharedPreferences("obbInfo", 0);
        // Polls for up to 10 s until the "unopp" mark reads "success", which signals that
        // unpacking has finished; the short sleep then lets posted main-thread work arrive.
        long end = System.currentTimeMillis() + 10000;
        while (!"success".equals(obbInfo.getString("unopp", "")) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        Thread.sleep(100);
        boolean layerShown = false;
        // The main looper runs one task at a time so the moment when both the progress layer and
        // the count label are visible is caught before later tasks hide the layer.
        while (!layerShown && !shadowOf(Looper.getMainLooper()).isIdle()) {
            ShadowLooper.runMainLooperOneTask();
            layerShown = activity.findViewById(R.id.progressLayer).getVisibility() == View.VISIBLE
                    && activity.findViewById(R.id.unzipCountLabel).getVisibility() == View.VISIBLE;
        }
        assertTrue(layerShown);
        // After the rest runs, the game screen opens, the label holds a percentage such as "57%",
        // and the layer is gone.
        assertEquals(MainActivity.class.getName(), nextScreen().getComponent().getClassName());
        assertTrue(((android.widget.TextView) activity.findViewById(R.id.unzipCountLabel)).getText().toString().matches("\\d+%"));
        assertEquals(View.GONE, activity.findViewById(R.id.progressLayer).getVisibility());
        assertEquals("main", read(new File(gameDir() + "js/main.js")));
        assertFalse(new File(gameDir() + "../outside.txt").exists());

        // The second start must not unpack again, so a deleted file stays missing.
        new File(gameDir() + "js/main.js").delete();
        launchGranted();
        assertEquals(MainActivity.class.getName(), nextScreen().getComponent().getClassName());
        assertFalse(new File(gameDir() + "js/main.js").exists());
    }

    @Test
    public void missingOrBrokenObbShowsTheErrorScreen() throws Exception {
        // With no OBB at all, the error mentions "obb error".
        launchGranted();
        assertTrue(errorShown().getString("url").contains("obb error"));

        File obb = obbFile();
        // A large entry cut to half its archive length makes a broken zip; the error then carries
        // 1001 and no success mark is stored.
        zip(obb, "index.html", new String(new char[20000]).replace('\0', 'x') + Math.random());
        byte[] whole = java.nio.file.Files.readAllBytes(obb.toPath());
        java.nio.file.Files.write(obb.toPath(), Arrays.copyOf(whole, whole.length / 2));
        launchGranted();
        assertTrue(errorShown().getString("url").contains("1001"));
        assertEquals("", app.getSharedPreferences("obbInfo", 0).getString("unopp", ""));
    }

    @Test
    public void newerApkOpensTheApkUpdateScreen() throws Exception {
        // A nine-byte APK on the server counts as a newer APK: downloadType 1, its URL, and an
        // apkSize of "0.00".
        write(new File(serverData, "apk/7.apk"), "apk bytes");
        serve();
        obbDone();
        launchGranted();
        Intent intent = nextScreen();
        assertEquals(DownloadActivity.class.getName(), intent.getComponent().getClassName());
        JSONObject data = new JSONObject(intent.getStringExtra("apkData"));
        assertEquals(1, data.getInt("downloadType"));
        assertEquals(server.address() + "/apk/7.apk", data.getString("url"));
        assertEquals("0.00", data.getString("apkSize"));
    }

    @Test
    public void judgeVersionBranches() throws Exception {
        obbDone();
        serveFixed("/", "{\"ret\":\"2\"}");
        launchGranted();
        // Waiting for the request, then sleeping and idling, lets the reply be handled. For ret
        // "2" no screen at all may start.
        waitFor("the version check", () -> fixedRequests.size() == 1);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        stopServers();

        // A truncated reply must produce the JSON error text.
        serveFixed("/", "{\"ret\":1,");
        launchGranted();
        assertEquals("judgeVersion json error", errorShown().getString("url"));
        stopServers();

        // Nothing listens on port 1, so the request fails and the message keeps its leading space.
        System.setProperty("game.server", "http://127.0.0.1:1");
        launchGranted();
        assertTrue(errorShown().getString("url").startsWith(" checkVersion Error: "));
    }

    @Test
    public void newerPacksOpenTheHotUpdateWithoutOlderEqualOrSkippedOnes() throws Exception {
        // Only 1071 and 1073 are expected: 1069 and 1070 are not newer than the resource version,
        // and 1072 has a .jump file in place of a zip.
        zip(new File(serverData, "packs/1069.zip"), "a", "1069");
        zip(new File(serverData, "packs/1070.zip"), "a", "1070");
        zip(new File(serverData, "packs/1071.zip"), "a", "1071");
        write(new File(serverData, "packs/1072.jump"), "");
        zip(new File(serverData, "packs/1073.zip"), "a", "1073");
        serve();
        obbDone();
        launchGranted();
        Intent intent = nextScreen();
        assertEquals(DownloadActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Arrays.asList("1071", "1073"), intent.getStringArrayListExtra("versionList"));
        assertEquals(Arrays.asList(server.address() + "/packs/1071.zip", server.address() + "/packs/1073.zip"),
                intent.getStringArrayListExtra("zipDownloadList"));
        JSONObject data = new JSONObject(intent.getStringExtra("apkData"));
        assertEquals(0, data.getInt("downloadType"));
        assertEquals("0.00", data.getString("apkSize"));
        // A hot update also sets the hot-fix flag and records hotUpdateStart with the SDK.
        assertTrue(Tools.getInstance().getHotFix());
        assertTrue(KingNetSdk.records.contains("hotUpdateStart"));
    }

    @Test
    public void noNewerPackStartsTheGameAndBadVersionJsonShowsTheError() throws Exception {
        // With only 1070 served, nothing is newer, so the game starts and the hot-fix flag stays
        // off.
        zip(new File(serverData, "packs/1070.zip"), "a", "1070");
        serve();
        obbDone();
        launchGranted();
        assertEquals(MainActivity.class.getName(), nextScreen().getComponent().getClassName());
        assertFalse(Tools.getInstance().getHotFix());
        stopServers();

        // Path/body pairs: the version check passes, but the truncated version.php body must give
        // the parse error.
        serveFixed("/", "{\"ret\":1}", "/version.php", "{\"1071\":");
        launchGranted();
        assertEquals(" version php json parse error ", errorShown().getString("url"));
    }

    @Test
    public void resourceVersionRecord() {
        // With nothing recorded the version reads "error"; verifyVersionIsExits records 1070, and
        // writeVersionToFile replaces it.
        assertEquals("error", Tools.getInstance().gerCurVersion());
        Tools.getInstance().verifyVersionIsExits();
        assertEquals("1070", Tools.getInstance().gerCurVersion());
        Tools.getInstance().writeVersionToFile("1075");
        assertEquals("1075", Tools.getInstance().gerCurVersion());
    }
}
