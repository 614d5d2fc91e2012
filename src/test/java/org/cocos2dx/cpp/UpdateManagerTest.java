/*
 * Tests UpdateManager end to end against a local HttpServer bound to the port of the update_url
 * resource. The server answers that path with version JSON and /new.apk with a small package body.
 * servedVersion is read on each request, so a test can change it between launches, and requests
 * counts the replies sent. await polls a condition while idling the main looper, because the
 * worker threads post their dialogs and toasts there. The cases cover asked and launch-time checks
 * with newer, equal and unreachable versions, and the download through to the install intent.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.HangXunSpace.combinehxchess.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
    HttpServer server;
    int servedVersion;
    AtomicInteger requests = new AtomicInteger();
    byte[] apk = "placeholder package".getBytes();

    //在 update_url 的端口上提供版本描述与安装包
    void serve(int versionCode) throws Exception {
        servedVersion = versionCode;
        URL url = new URL(RuntimeEnvironment.getApplication().getString(R.string.update_url));
        server = HttpServer.create(new InetSocketAddress("localhost", url.getPort()), 0);
        // The JSON points url back to this server, so the download in the same test is served by
        // /new.apk.
        server.createContext(url.getPath(), ex -> reply(ex, ("{\"versionCode\": " + servedVersion + ", \"versionName\": \"2.0\", \"url\": \"http://localhost:"
                + url.getPort() + "/new.apk\"}").getBytes()));
        server.createContext("/new.apk", ex -> reply(ex, apk));
        server.start();
    }

    void reply(HttpExchange ex, byte[] body) throws java.io.IOException {
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
        // Incremented only after the body is written and the exchange closed.
        requests.incrementAndGet();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    static void await(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // The sleep lets worker threads progress while idle() runs what they posted; after 10 s
        // the assert fails instead of hanging.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    AppActivity launch() {
        return Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    @Test
    public void askedWithNewerVersionDownloadsAndInstalls() throws Exception {
        // 2 is newer than the activity's version code of 1.
        serve(2);
        AppActivity activity = launch();
        AppActivity.startCheckUpdate();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("2.0"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File file = new File(install.getData().getPath());
        // The package is written directly into getExternalFilesDir(null).
        assertEquals(activity.getExternalFilesDir(null), file.getParentFile());
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void askedWithSameVersionSaysNewest() throws Exception {
        serve(1);
        AppActivity activity = launch();
        AppActivity.startCheckUpdate();
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.update_newest), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void askedWithServerDownSaysFailed() throws Exception {
        // Nothing is served, so the connection fails and the asked check reports it.
        AppActivity activity = launch();
        AppActivity.startCheckUpdate();
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.update_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void silentCheckAtStartOnlyShowsNewerVersion() throws Exception {
        serve(1);
        launch();
        // Looper time is advanced so the launch-time check starts. That check runs on its own
        // thread, hence the wait on requests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        await(() -> requests.get() == 1);
        // A short sleep and idle give any posted dialog or toast time to arrive before asserting
        // that none did.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(ShadowToast.getLatestToast());

        // Changing servedVersion on the running server makes the next launch see a newer version
        // without a restart.
        servedVersion = 2;
        launch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button has no listener in UpdateManager, so it only closes the dialog.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }
}
