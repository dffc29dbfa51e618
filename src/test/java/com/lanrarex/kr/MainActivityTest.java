/*
 * Tests MainActivity, the screen that logs in, starts the engine and answers the game's calls.
 * startGame builds the activity and waits until EgretNativeAndroid.current belongs to it. game
 * then calls a native interface by name, runs the main looper and returns only the messages that
 * call added to sentToGame. Results are checked through toasts, started intents, view states and
 * the records kept by KingNetSdk, TapDB and the engine.
 */
package com.lanrarex.kr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.d;
import com.app.common_mg.KingNetSdk;
import com.tapdb.sdk.TapDB;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URLDecoder;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

public class MainActivityTest extends AppTest {
    /**
     * Kept so that the lifecycle test can pause and resume the activity.
     */
    private ActivityController<MainActivity> controller;

    /** The game screen as StartActivity opens it, once its engine has started. */
    private MainActivity startGame() {
        Tools.getInstance().verifyVersionIsExits();
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        // The engine must belong to this activity's root layout, so an engine left by an earlier
        // activity in the same test is not taken.
        waitFor("the engine", () -> EgretNativeAndroid.current != null
                && EgretNativeAndroid.current.getRootFrameLayout().getContext() == controller.get());
        return controller.get();
    }

    private static EgretNativeAndroid engine() {
        return EgretNativeAndroid.current;
    }

    /** The game calls a native interface; returns what native sends back meanwhile. */
    private List<String> game(String name, String message) {
        // Counting first lets the result hold only what this call adds.
        int before = engine().sentToGame.size();
        engine().callFromGame(name, message);
        shadowOf(Looper.getMainLooper()).idle();
        // A view of sentToGame from the old size to the current end.
        return engine().sentToGame.subList(before, engine().sentToGame.size());
    }

    private void waitForToast(String text) {
        // Only the latest toast counts, and equals is false while no toast has been shown.
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private void waitForSent(String... messages) {
        // Passes once every message has been sent at any time during the test, in any order.
        waitFor("the game to get " + String.join(", ", messages), () -> engine().sentToGame.containsAll(java.util.Arrays.asList(messages)));
    }

    private static long volleyThreads() {
        // Counts live Volley dispatcher threads; orderPollResults compares this count before and
        // after polling.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof com.android.volley.NetworkDispatcher).count();
    }

    /**
     * The JSON order the game sends. The billing test uses goodsID 1, and the reward and polling
     * tests use 26.
     */
    private static String payment(String orderId, String userId, String goodsId) {
        return "{\"userID\":\"" + userId + "\",\"cpOrderID\":\"" + orderId + "\",\"payKey\":\"gem60\",\"roleName\":\"hero\","
                + "\"serverID\":\"1\",\"goodsName\":\"60 gems\",\"price\":\"1200\",\"goodsID\":\"" + goodsId + "\"}";
    }

    @Test
    public void loginStartsTheEngineWithThePreloadPathAndTheLoadingBar() throws Exception {
        serve();
        MainActivity activity = startGame();
        assertEquals(Tools.getInstance().getPreloadPath(app), engine().config.preloadPath);
        assertNotNull(engine().getRootFrameLayout().getParent());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress).getVisibility());
        assertEquals("loading...", ((TextView) activity.findViewById(R.id.txt_textview)).getText().toString());
        assertTrue(KingNetSdk.records.contains("showFloatBall"));
        // The initgame answer has the form ts_initgame:1001$<16 hex digits>$invalid$0.
        assertTrue(game("initgame", "").get(0).matches("ts_initgame:1001\\$[0-9a-f]{16}\\$invalid\\$0"));
    }

    @Test
    public void rewardTimeoutLogsInOnceAndALateRewardIsIgnored() throws Exception {
        KingNetSdk.rewardDelayMillis = 4000;
        serveFixed("/index.php/Login/platform_login", "{\"ret\":1,\"member_id\":\"7\",\"key\":\"k9\"}");
        startGame();
        // A single login request has already been made by the time the engine has started.
        assertEquals(1, fixedRequests.size());
        // The recorded request is URL-decoded. The query field is JSON, cut from after "query=" up
        // to the next "&".
        String posted = URLDecoder.decode(fixedRequests.get(0), "UTF-8");
        assertTrue(posted.contains("platform_id=1"));
        JSONObject query = new JSONObject(posted.substring(posted.indexOf("query=") + 6).split("&")[0]);
        assertTrue(query.getString("user_id").startsWith("guest-"));
        assertFalse(query.getString("access_token").isEmpty());
        assertEquals("5", query.getString("type_app"));
        // Runs 5 s of main-looper time, past the 4000 ms reward delay, then gives threads 500 ms;
        // there is still only one login request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, fixedRequests.size());
        game("gameStart", "");
        // member_id 7 and key k9 from the login reply appear in the initgame answer.
        assertEquals("ts_initgame:7$k9$invalid$", game("initgame", "").get(0));
    }

    @Test
    public void loginFailuresShowTheirMessages() throws Exception {
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // With no active network, the toast appears at once without any request; the network is
        // restored right after.
        shadowOf(network).setActiveNetworkInfo(null);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(" login fail network unavailable", ShadowToast.getTextOfLatestToast());
        shadowOf(network).setActiveNetworkInfo(online);

        serveFixed("/index.php/Login/platform_login", "{\"ret\":0,\"msg\":\"closed\"}", "/index.php/Pay/pb_log", "{");
        Robolectric.buildActivity(MainActivity.class).setup();
        waitForToast(" login fail : closed");
        // stopServers also clears game.server, which serveFixed sets again.
        stopServers();
        serveFixed("/index.php/Login/platform_login", "{\"ret\":");
        Robolectric.buildActivity(MainActivity.class).setup();
        // A reply that is not complete JSON is echoed in the toast as it came.
        waitForToast(" login fail : {\"ret\":");
        stopServers();
        // Port 1 refuses the connection, so the toast reports an HTTP failure.
        System.setProperty("game.server", "http://127.0.0.1:1");
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("the HTTP failure", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(" login failed "));
        // None of the failed logins started an engine.
        assertNull(EgretNativeAndroid.current);
    }

    @Test
    public void engineFailuresShowTheirMessages() throws Exception {
        serve();
        setGlEs(0x10000);
        Robolectric.buildActivity(MainActivity.class).setup();
        // With GL ES 1.0 reported, the toast names 2.0 as the version needed.
        waitForToast("This device does not support OpenGL ES 2.0.");
        setGlEs(0x20000);
        // A plain file sits where the preload folder should be, so the app opens DownloadActivity
        // as the error screen that errorScreenShowsTheMessageWithoutButtons covers.
        write(new File(Tools.getInstance().getPreloadPath(app)), "not a folder");
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent error = nextScreen();
        assertEquals(DownloadActivity.class.getName(), error.getComponent().getClassName());
        assertEquals(10086, new JSONObject(error.getStringExtra("apkData")).getInt("downloadType"));
        assertNull(EgretNativeAndroid.current);
    }

    @Test
    public void engineBridge() throws Exception {
        serve();
        MainActivity activity = startGame();
        // 1070 is the version before any pack has been installed.
        assertEquals(Collections.singletonList("downloadVersion:1070"), game("getDownloadVersion", ""));
        game("hideVirtualKeyboard", "");
        assertEquals(7942, activity.getWindow().getDecorView().getSystemUiVisibility());

        EgretNativeAndroid first = engine();
        game("signOut", "");
        assertTrue(KingNetSdk.records.contains("logout"));
        // signOut logs out and then logs in again, which builds a new engine; login is therefore
        // recorded twice.
        waitFor("the second login", () -> engine() != first);
        assertEquals(2, Collections.frequency(KingNetSdk.records, "login"));

        game("gameStart", "");
        // After gameStart, the background, the progress bar and the loading text are all gone.
        assertEquals(View.GONE, activity.findViewById(R.id.background).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.txt_textview).getVisibility());

        activity.kyLoginCallBack.exitGame();
        assertTrue(activity.isFinishing());
        // exitGame finishes the screen and kills the process.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void playerDataAndEvents() throws Exception {
        serve();
        startGame();
        game("uploadUserData", "42&hero&s1");
        // The second call has only two fields, and the checks below still find 42, so a message
        // with fewer than three parts leaves the recorded user unchanged.
        game("uploadUserData", "43&nobody");
        game("uploadUserLevel", "12");
        assertEquals("42", TapDB.recorded.get("user"));
        assertEquals("hero", TapDB.recorded.get("name"));
        assertEquals("s1", TapDB.recorded.get("server"));
        // The level string "12" is recorded as the int 12.
        assertEquals(12, TapDB.recorded.get("level"));
        game("koreaUploadData", "{\"action\":\"create\",\"roleid\":\"r1\",\"rolename\":\"hero\",\"serverid\":\"s1\"}");
        game("koreaEvent", "{\"eventName\":\"tutorial\",\"ouid\":\"o1\",\"roleid\":\"r1\",\"rolename\":\"hero\",\"serverid\":\"s1\"}");
        // The fields other than action or eventName are passed on as a map, in the order shown.
        assertTrue(KingNetSdk.records.contains("gameEvent create {roleid=r1, rolename=hero, serverid=s1}"));
        assertTrue(KingNetSdk.records.contains("objectEvent tutorial {ouid=o1, roleid=r1, rolename=hero, serverid=s1}"));
        game("bugReport", "TypeError at main.js:3");
        // bugReport logs its message under the MainActivity tag.
        assertEquals("TypeError at main.js:3", ShadowLog.getLogsForTag("MainActivity").get(0).msg);
    }

    @Test
    public void purchaseThroughTheSdkAndBilling() throws Exception {
        // orders.properties maps order ids to the state the server keeps for them.
        write(new File(serverData, "orders.properties"), "O1=5\nO2=5\n");
        serve();
        startGame();
        game("payProducts", payment("O1", "1001", "1"));
        // While d.paid is false the purchase fails with this toast and the game gets no
        // payCallBack.
        waitForToast("pay error code is 1 msg : purchase not completed");
        assertFalse(engine().sentToGame.contains("payCallBack:mxfs"));

        d.paid = true;
        game("payProducts", payment("O2", "1001", "1"));
        waitForToast("pay succes");
        // A successful purchase sends both the pay callback and the upload of the pay key.
        waitForSent("payCallBack:mxfs", "uploadKoreaPayResult:gem60");
        assertTrue(KingNetSdk.records.contains("pay gem60 O2"));
    }

    @Test
    public void rewardClaimPollsTheOrder() throws Exception {
        serve();
        startGame();
        game("payProducts", payment("O3", "1001", "26"));
        // goodsID 26 goes to sendReward instead of billing, and O3 is unknown to the server.
        assertTrue(KingNetSdk.records.contains("sendReward O3"));
        waitForSent("payCallBack:" + Language.order_no_exist, "uploadKoreaPayResult:gem60");
    }

    @Test
    public void orderPollResults() throws Exception {
        write(new File(serverData, "orders.properties"), "PAID=5\nHELD=4\nPENDING=3\nSTUCK=3\n");
        serve();
        MainActivity activity = startGame();
        // Counted before any polling, so that polling which leaves extra dispatcher threads behind
        // would fail the check at the end.
        long dispatchers = volleyThreads();
        game("payProducts", payment("PAID", "", "26"));
        // An empty userID ends with order_param_error.
        waitForSent("payCallBack:" + Language.order_param_error);
        game("payProducts", payment("HELD", "1001", "26"));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // After HELD, exactly one upload message has been sent in this test.
        assertEquals(1, Collections.frequency(engine().sentToGame, "uploadKoreaPayResult:gem60"));

        game("payProducts", payment("PENDING", "1001", "26"));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // Marks PENDING as paid on the server while the app is still polling; the next poll then
        // answers mxfs.
        java.net.HttpURLConnection paid = (java.net.HttpURLConnection) new java.net.URL(server.address() + "/index.php/Pay/pay_callback?order_id=PENDING").openConnection();
        assertEquals(200, paid.getResponseCode());
        waitForSent("payCallBack:mxfs");

        game("payProducts", payment("STUCK", "1001", "26"));
        java.lang.reflect.Field payStep = MainActivity.class.getDeclaredField("payStep");
        payStep.setAccessible(true);
        // Setting the private payStep field to 39 lets STUCK's poll end in order_timeout within
        // waitFor's 20 s.
        payStep.set(activity, 39);
        waitForSent("payCallBack:" + Language.order_timeout);
        assertEquals(dispatchers, volleyThreads());

        server.stop();
        game("payProducts", payment("PAID", "1001", "26"));
        // With the server stopped, the request fails and the toast starts with " pay error : ".
        waitFor("the HTTP failure", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(" pay error : "));
        serveFixed("/index.php/Pay/pb_log", "2\n");
        game("payProducts", payment("PAID", "1001", "26"));
        // A reply of "2\n" from pb_log ends in order_no_exist, sent exactly once.
        waitFor("the unknown order", () -> Collections.frequency(engine().sentToGame, "payCallBack:" + Language.order_no_exist) == 1);
        stopServers();
        serveFixed("/index.php/Pay/pb_log", "<html>busy</html>");
        game("payProducts", payment("PAID", "1001", "26"));
        // A reply that cannot be read as a state is echoed in the toast.
        waitForToast(" pay error : <html>busy</html>");
    }

    @Test
    public void lifecycleReachesTheEngineAndTheSdk() throws Exception {
        serve();
        MainActivity activity = startGame();
        controller.pause();
        assertTrue(engine().paused);
        controller.resume();
        assertFalse(engine().paused);
        // Pausing sends musicCallBack:close and resuming sends musicCallBack:open.
        assertTrue(engine().sentToGame.containsAll(java.util.Arrays.asList("musicCallBack:close", "musicCallBack:open")));
        activity.onWindowFocusChanged(false);
        assertEquals("hideFloatBall", KingNetSdk.records.get(KingNetSdk.records.size() - 1));
        activity.onWindowFocusChanged(true);
        assertEquals("showFloatBall", KingNetSdk.records.get(KingNetSdk.records.size() - 1));
        // Regaining focus also hides the navigation bar.
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
        // Back is consumed and never reaches the default handling.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        // A down and an up together are recorded as one touch.
        assertEquals(1, Collections.frequency(KingNetSdk.records, "touch"));
        activity.onActivityResult(5, -1, null);
        assertTrue(KingNetSdk.records.contains("activityResult 5 -1"));
        // switchMemberID is static and reaches the current engine without an activity reference.
        MainActivity.switchMemberID("2002", "k2");
        assertTrue(engine().sentToGame.contains("switch_memberID:2002"));
    }
}
