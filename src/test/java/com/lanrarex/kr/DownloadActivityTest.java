/*
 * Tests DownloadActivity. The activity is opened either from the intent StartActivity starts or
 * through open, which builds the same extras: an apkData JSON with url, apkSize and downloadType,
 * plus parallel lists of pack versions and their URLs. The hot-update cases serve zip packs and
 * check that each pack is unpacked into gameDir, that the files named in the del list of each
 * pack's up.json disappear, that the zip is removed and that the version moves to the last pack.
 * Other cases check resuming after a stall, refusing entries that point outside the folder,
 * downloading and installing an APK, the error codes, cancel and the saved progress record.
 */
package com.lanrarex.kr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Process;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

public class DownloadActivityTest extends AppTest {

    /** DownloadActivity opened as StartActivity opens it. */
    private DownloadActivity open(int downloadType, String url, String apkSize, String... packs) throws Exception {
        Tools.getInstance().verifyVersionIsExits();
        Intent intent = new Intent(app, DownloadActivity.class);
        intent.putExtra("apkData", new JSONObject().put("url", url).put("apkSize", apkSize).put("downloadType", downloadType).toString());
        ArrayList<String> versions = new ArrayList<String>();
        ArrayList<String> urls = new ArrayList<String>();
        for (String pack : packs) {
            versions.add(pack);
            // Each pack's URL is game.server plus /packs/<version>.zip, so serve or serveFixed
            // must run before open.
            urls.add(System.getProperty("game.server") + "/packs/" + pack + ".zip");
        }
        intent.putStringArrayListExtra("versionList", versions);
        intent.putStringArrayListExtra("zipDownloadList", urls);
        // setup takes the activity through creation to a resumed, visible state before the test
        // reads its views.
        return Robolectric.buildActivity(DownloadActivity.class, intent).setup().get();
    }

    private static String text(DownloadActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shown(DownloadActivity activity, int id) {
        // True only for VISIBLE; both INVISIBLE and GONE count as not shown.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void hotUpdateInstallsEachPackThenStartsTheGame() throws Exception {
        // Two packs: 1071 brings index.html and deletes old.js, and 1072 brings js/new.js and
        // deletes js/old2.js.
        zip(new File(serverData, "packs/1071.zip"), "index.html", "v1071", "up.json", "{\"del\":[\"old.js\"]}");
        zip(new File(serverData, "packs/1072.zip"), "js/new.js", "v1072", "up.json", "{\"del\":[\"js/old2.js\"]}");
        serve();
        obbDone();
        // With the OBB marked as unpacked and storage granted, the next screen StartActivity opens
        // is the download screen.
        launchGranted();
        Intent intent = nextScreen();
        // These are the files the packs' up.json lists for deletion; they must be in place before
        // the update runs.
        write(new File(gameDir() + "old.js"), "old");
        write(new File(gameDir() + "js/old2.js"), "old");
        DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class, intent).setup().get();
        assertEquals("사용 가능한 버전이 있습니다.", text(activity, R.id.noticeTxt));
        assertEquals("（약0.00M,WiFi환경에서 다운로드 하시기를 권장합니다.）", text(activity, R.id.apkSizeTxt));
        // The counter starts at the first of the two packs.
        assertEquals("현재1번째 버전, 총2개 버전", text(activity, R.id.progressCountTxt));

        activity.findViewById(R.id.ensureBtn).performClick();
        assertTrue(shown(activity, R.id.hotFixLayer));
        assertNotNull(((ImageView) activity.findViewById(R.id.background)).getDrawable());
        // nextScreen waits up to 20 s while both packs download and install before the game screen
        // opens.
        assertEquals(MainActivity.class.getName(), nextScreen().getComponent().getClassName());
        // After both packs are done, the counter shows the second of two.
        assertEquals("현재2번째 버전, 총2개 버전", text(activity, R.id.progressCountTxt));
        assertEquals("1072", Tools.getInstance().gerCurVersion());
        // index.html from 1071 is still present after 1072, so a later pack unpacks over the
        // earlier one without clearing the folder.
        assertEquals("v1071", read(new File(gameDir() + "index.html")));
        assertEquals("v1072", read(new File(gameDir() + "js/new.js")));
        assertFalse(new File(gameDir() + "old.js").exists());
        assertFalse(new File(gameDir() + "js/old2.js").exists());
        // The downloaded zip is removed once it has been unpacked.
        assertFalse(new File(gameDir() + "1071.zip").exists());
    }

    @Test
    public void stalledDownloadShowsTheWaitLayerThenResumesFromTheSavedProgress() throws Exception {
        // A fixed seed of 7 gives the same bytes on every run. zip writes the text as UTF-8, so
        // chars from 128 to 255 take two bytes, and random data hardly compresses; the pack is
        // therefore well past the 100000-byte stall point.
        byte[] noise = new byte[300000];
        new Random(7).nextBytes(noise);
        String big = new String(noise, "ISO-8859-1");
        zip(new File(serverData, "packs/1071.zip"), "big.bin", big);
        long size = new File(serverData, "packs/1071.zip").length();
        // The next download stalls after 100000 bytes; fileProgress below must have reached at
        // least that many.
        serve().stallNextDownloadAfter = 100000;
        DownloadActivity activity = open(0, "", "0.29", "1071");
        activity.findViewById(R.id.ensureBtn).performClick();
        ImageView background = activity.findViewById(R.id.background);
        // Kept so the test can see that the background picture changes once the wait layer shows.
        Drawable first = background.getDrawable();
        waitFor("the wait layer", () -> shown(activity, R.id.waitLayer) && shown(activity, R.id.loading));
        assertNotSame(first, background.getDrawable());
        // The status text is followed by sizes in whole M, here 0M/0M, then a speed per second and
        // a whole percentage.
        assertTrue(text(activity, R.id.downloadSpeedTxt).matches("연결 중\\.\\.\\.0M/0M\\(.+/s\\) \\(\\d+%\\)"));
        // The record saved mid-download holds finish false, the bytes received so far and the full
        // zip length.
        JSONObject progress = new JSONObject(Tools.getInstance().getDownloadContent("1071.zip"));
        assertFalse(progress.getBoolean("finish"));
        assertTrue(progress.getLong("fileProgress") >= 100000);
        assertEquals(size, progress.getLong("totalLength"));
        // After the stall, the retry tip and the ensure button come back and the wait layer goes.
        waitFor("the retry tip", () -> text(activity, R.id.noticeTxt).equals("설치 실패, 다시 다운로드하세요"));
        assertTrue(shown(activity, R.id.ensureBtn));
        assertFalse(shown(activity, R.id.waitLayer));

        // a server that stops sending without closing: the read gives up
        server.stallNextDownloadAfter = 1000;
        server.stallMillis = 60000;
        activity.findViewById(R.id.ensureBtn).performClick();
        waitFor("the wait layer again", () -> shown(activity, R.id.waitLayer));
        waitFor("the retry tip again", () -> !shown(activity, R.id.waitLayer));
        // This third attempt is not stalled, so it completes from the saved progress and the game
        // screen opens.
        activity.findViewById(R.id.ensureBtn).performClick();
        assertEquals(MainActivity.class.getName(), nextScreen().getComponent().getClassName());
        assertEquals(big, read(new File(gameDir() + "big.bin")));
        // After a finished download, the record for the pack reads downloadSuccess.
        assertEquals("downloadSuccess", Tools.getInstance().getDownloadContent("1071.zip"));
    }

    @Test
    public void resumeFromAServerThatIgnoresTheRangeWritesTheFileFromItsStart() throws Exception {
        File pack = new File(temp.getRoot(), "1071.zip");
        zip(pack, "index.html", "v1071");
        // The fixed server always answers 200 with the whole file, whatever Range the app asks
        // for. ISO-8859-1 keeps the zip's bytes as they are.
        serveFixed("/packs/1071.zip", new String(java.nio.file.Files.readAllBytes(pack.toPath()), "ISO-8859-1"));
        Tools.getInstance().verifyVersionIsExits();
        // A record claiming 50 bytes already received.
        Tools.getInstance().saveDownloadResProgress("1071.zip", 50, pack.length(), false);
        // 50 'x' chars sit in the partial file. Had the app appended the full reply after them,
        // the zip would not open, so reading v1071 below shows that it wrote the file from its
        // start.
        write(new File(gameDir() + "1071.zip"), new String(new char[50]).replace('\0', 'x'));
        DownloadActivity activity = open(0, "", "0.01", "1071");
        activity.findViewById(R.id.ensureBtn).performClick();
        assertEquals(MainActivity.class.getName(), nextScreen().getComponent().getClassName());
        assertEquals("v1071", read(new File(gameDir() + "index.html")));
    }

    @Test
    public void packEntryOutsideTheFolderIsRefused() throws Exception {
        // This entry name resolves two folders above gameDir.
        zip(new File(serverData, "packs/1071.zip"), "../../evil.txt", "evil");
        serve();
        DownloadActivity activity = open(0, "", "0.01", "1071");
        activity.findViewById(R.id.ensureBtn).performClick();
        waitFor("the error", () -> text(activity, R.id.noticeTxt).equals("unexpected error code : 1004"));
        assertFalse(new File(gameDir() + "../../evil.txt").exists());
        // The version stays 1070, the one before any pack, so nothing from the refused pack counts
        // as installed.
        assertEquals("1070", Tools.getInstance().gerCurVersion());
    }

    @Test
    public void apkUpdateDownloadsIntoTheCacheThenAsksToInstall() throws Exception {
        write(new File(serverData, "apk/7.apk"), "apk bytes");
        serve();
        // downloadType 1 with a URL opens the APK update screen, which offers only updateBtn.
        DownloadActivity activity = open(1, server.address() + "/apk/7.apk", "0.00");
        assertTrue(shown(activity, R.id.updateBtn));
        assertFalse(shown(activity, R.id.cancelBtn) || shown(activity, R.id.ensureBtn));
        assertEquals("（약0.00M,WiFi환경에서 다운로드 하시기를 권장합니다.）", text(activity, R.id.apkSizeTxt));

        activity.findViewById(R.id.updateBtn).performClick();
        // The install intent has no component, so nextScreen returns it as the next started
        // intent.
        Intent install = nextScreen();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // A content URI from the app's file provider, together with the read grant, lets the
        // installer open the file from the cache.
        assertEquals("com.lanrarex.kr.fileProvider", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("apk bytes", read(new File(app.getExternalCacheDir(), "koreanhbx.apk")));
    }

    @Test
    public void apkDownloadErrorCodes() throws Exception {
        serve();
        // 8.apk is not among the server's files, which gives error 1002; port 1 refuses the
        // connection, which gives 1001.
        DownloadActivity refused = open(1, server.address() + "/apk/8.apk", "1");
        refused.findViewById(R.id.updateBtn).performClick();
        waitFor("1002", () -> text(refused, R.id.noticeTxt).equals("unexpected error code : 1002"));

        DownloadActivity unreachable = open(1, "http://127.0.0.1:1/apk/8.apk", "1");
        unreachable.findViewById(R.id.updateBtn).performClick();
        waitFor("1001", () -> text(unreachable, R.id.noticeTxt).equals("unexpected error code : 1001"));

        // the connection drops partway through: the part that came is not installed
        try (java.net.ServerSocket dropping = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (java.net.Socket socket = dropping.accept()) {
                    socket.getInputStream().read(new byte[4096]);
                    // The reply promises 100000 bytes but sends only a few.
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100000\r\n\r\npart of an apk".getBytes("UTF-8"));
                    Thread.sleep(500);
                    // SO_LINGER with a timeout of 0 makes the close send a reset, so the app sees
                    // a broken connection rather than a normal end of data.
                    socket.setSoLinger(true, 0);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }).start();
            DownloadActivity dropped = open(1, "http://127.0.0.1:" + dropping.getLocalPort() + "/apk/8.apk", "1");
            dropped.findViewById(R.id.updateBtn).performClick();
            waitFor("1001", () -> text(dropped, R.id.noticeTxt).equals("unexpected error code : 1001"));
        }
        // Gives late threads time to post, then runs the main looper; none of the three failures
        // started an install screen.
        Thread.sleep(200);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void cancelEndsTheApp() throws Exception {
        serve();
        DownloadActivity activity = open(0, "", "1", "1071");
        activity.findViewById(R.id.cancelBtn).performClick();
        assertTrue(activity.isFinishing());
        // Cancel both finishes the screen and kills the process.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void errorScreenShowsTheMessageWithoutButtons() throws Exception {
        serve();
        // For this downloadType the url field carries the text the screen shows.
        DownloadActivity activity = open(10086, "the message", "1");
        // Runs posted main-thread work before the text and buttons are read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("the message", text(activity, R.id.noticeTxt));
        assertFalse(shown(activity, R.id.updateBtn) || shown(activity, R.id.cancelBtn) || shown(activity, R.id.ensureBtn));
    }

    @Test
    public void downloadRecord() {
        Tools tools = Tools.getInstance();
        tools.verifyVersionIsExits();
        // No record under a name reads as "error".
        assertEquals("error", tools.getDownloadContent("1071.zip"));
        tools.saveDownloadResProgress("1071.zip", 10, 100, false);
        // The record is stored as JSON with the fields in this order.
        assertEquals("{\"finish\":false,\"fileProgress\":10,\"totalLength\":100}", tools.getDownloadContent("1071.zip"));
        // A record under one name does not answer for another name.
        assertEquals("error", tools.getDownloadContent("1072.zip"));
        tools.saveDownloadResProgress("1071.zip", 100, 100, true);
        // Once a record is saved with finish true, even 1072.zip, which was never saved, reads
        // downloadSuccess.
        assertEquals("downloadSuccess", tools.getDownloadContent("1072.zip"));
    }
}
