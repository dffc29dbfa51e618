/*
 * Base class for the Robolectric tests. Before each test it deletes the data folder, drops the
 * Tools instance, resets static fields of the SDK, billing, engine and analytics classes, reports
 * GL ES 2.0 and creates an empty server folder. After each test it stops whichever servers were
 * started and clears game.server. A test writes files into serverData and then calls serve, or
 * calls serveFixed for set replies, before it launches the app; it then drives the app with
 * waitFor and nextScreen.
 */
package com.lanrarex.kr;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.os.Environment;
import android.os.Looper;

import com.android.billingclient.api.d;
import com.app.common_mg.KingNetSdk;
import com.app.pay_ky.inters.PayDelegate;
import com.sun.net.httpserver.HttpServer;
import com.tapdb.sdk.TapDB;

import gameserver.GameServer;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The host for every test: a fresh install, the stand-ins reset and the game server on loopback. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * The storage permissions that launchGranted grants before launching.
     */
    static final String[] STORAGE = {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    Application app;
    File serverData;
    GameServer server;
    private HttpServer fixedServer;
    /** What the fixed server was asked: path, then "?query", then " body". */
    final List<String> fixedRequests = new CopyOnWriteArrayList<String>();

    @Before
    public void freshInstall() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Removes the whole data folder under the working directory, children first.
        deleteTree(new File("data"));
        // Tools keeps its instance in a private static field; setting it to null stops any test
        // from seeing the instance an earlier test built.
        java.lang.reflect.Field tools = Tools.class.getDeclaredField("selfInstance");
        tools.setAccessible(true);
        tools.set(null, null);
        // Static fields keep their values across tests, so each is set back to the same starting
        // value here.
        KingNetSdk.records.clear();
        KingNetSdk.rewardDelayMillis = 0;
        d.paid = false;
        d.setupResponse = 0;
        d.subscriptionsSupported = true;
        d.productsFound = true;
        PayDelegate.mCallBack = null;
        EgretNativeAndroid.current = null;
        TapDB.recorded.clear();
        // 0x20000 is GL ES 2.0 (major version in the upper 16 bits); tests that need another
        // version call setGlEs again.
        setGlEs(0x20000);
        // TemporaryFolder deletes this folder after each test.
        serverData = temp.newFolder("server");
    }

    @After
    public void stopServers() {
        // Either server may be absent, because a test starts only the one it needs.
        if (server != null) {
            server.stop();
        }
        if (fixedServer != null) {
            fixedServer.stop(0);
        }
        // Cleared so a later test that starts no server does not reach an old address.
        System.clearProperty("game.server");
    }

    /** Starts the game-server stand-in on the data written so far and points the app at it. */
    GameServer serve() throws IOException {
        server = new GameServer(serverData);
        System.setProperty("game.server", server.address());
        return server;
    }

    /** Points the app at a server that gives one fixed reply for each path: path, reply, path, reply ... */
    void serveFixed(String... pathsAndReplies) throws IOException {
        // Port 0 lets the system choose a free port, and binding to loopback keeps the server
        // local.
        fixedServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        for (int i = 0; i < pathsAndReplies.length; i += 2) {
            // ISO-8859-1 turns each char from 0 to 255 into a single byte, so binary content
            // handed over as a String, such as a zip's bytes, is served unchanged.
            byte[] body = pathsAndReplies[i + 1].getBytes(StandardCharsets.ISO_8859_1);
            // HttpServer matches a context by path prefix, so a request with a query string still
            // reaches its path's reply.
            fixedServer.createContext(pathsAndReplies[i], exchange -> {
                // The request URI includes any "?query", and the body follows after a space.
                fixedRequests.add(exchange.getRequestURI() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                // Every matched path gets status 200 with a fixed length, whatever the method or
                // headers.
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
        }
        fixedServer.start();
        // The port is read after start; the property is what the app uses to reach the server.
        System.setProperty("game.server", "http://127.0.0.1:" + fixedServer.getAddress().getPort());
    }

    void setGlEs(int version) {
        ConfigurationInfo info = new ConfigurationInfo();
        info.reqGlEsVersion = version;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(info);
    }

    /** Lets the main looper and the app's threads run until the condition holds (20 s at most). */
    void waitFor(String what, BooleanSupplier condition) {
        // 20000 ms from now; fail throws an AssertionError that names what was awaited.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // Each round runs 10 ms of main-looper time and then sleeps 10 ms of real time, so the
            // app's worker threads can finish and post back.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the test as a failure instead of being ignored.
                throw new AssertionError(e);
            }
        }
    }

    /** The next screen the app opens (permission requests aside). */
    Intent nextScreen() {
        // A one-element array lets the lambda hand its result out.
        Intent[] next = new Intent[1];
        waitFor("a screen to open", () -> {
            // Each call removes one intent, so permission-request intents are consumed and
            // skipped. Any other intent, with or without a component, is returned.
            next[0] = shadowOf(app).getNextStartedActivity();
            return next[0] != null && !String.valueOf(next[0].getAction()).endsWith("REQUEST_PERMISSIONS");
        });
        return next[0];
    }

    StartActivity launch() {
        return Robolectric.buildActivity(StartActivity.class).setup().get();
    }

    StartActivity launchGranted() {
        shadowOf(app).grantPermissions(STORAGE);
        return launch();
    }

    /** The OBB already unpacked on an earlier start. */
    void obbDone() throws Exception {
        zip(obbFile(), "index.html", "game");
        // commit writes the preference synchronously, so the app can read it as soon as it
        // launches.
        app.getSharedPreferences("obbInfo", 0).edit().putString("unopp", "success").commit();
    }

    /** The OBB where the store puts it. */
    File obbFile() throws Exception {
        int versionCode = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        // The package name is written out here, giving main.<versionCode>.com.lanrarex.kr.obb.
        File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.lanrarex.kr/main." + versionCode + ".com.lanrarex.kr.obb");
        obb.getParentFile().mkdirs();
        return obb;
    }

    /** The folder the game's files are unpacked into. */
    String gameDir() {
        // Tests append file names directly, as in gameDir() + "old.js".
        return Tools.getInstance().getPreloadPath(app) + Tools.getInstance().getFileDir();
    }

    static void zip(File file, String... namesAndTexts) throws IOException {
        file.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // Arguments come in name and text pairs; an odd count makes the last name fail with an
            // index error.
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
    }

    static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    static void deleteTree(File file) {
        File[] children = file.listFiles();
        // A file or a missing path has no children; a folder is emptied first so that its delete
        // can succeed.
        for (File child : children == null ? new File[0] : children) {
            deleteTree(child);
        }
        file.delete();
    }
}
