/*
 * Robolectric tests of AppActivity, driven the way the game calls it. Static entry points such as
 * initAndShowWebView take one string whose fields are joined by gjjlfz: pdf path, viewer page,
 * header value and file name. The tests then idle the main looper until the activity clears
 * isShowing. setUp gives each test a set-up activity and a fresh three-page pdf. open, waitShown
 * and makePdf are shared with GestureImageViewTest and GameHost. The checks cover rendering, page
 * bounds, per-file reading history, layout after resizes, the web panel, the platform helpers, the
 * analytics and feedback stubs, and the WebView path used when SDK_INT is 19.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.HangXunSpace.combinehxchess.R;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.regex.Pattern;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    ActivityController<AppActivity> controller;
    AppActivity activity;
    File pdf;

    @Before
    public void setUp() throws Exception {
        // setup() runs create, start and resume, so the analytics log already holds
        // updateOnlineConfig and onResume when a test begins.
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
        pdf = makePdf(tmp.newFile("book.pdf"), 3);
    }

    //生成 pages 页的 pdf，每页左上角画一个黑色方块
    static File makePdf(File file, int pages) throws Exception {
        try (PDDocument doc = new PDDocument()) {
            for (int i = 0; i < pages; i++) {
                // Each page is 200 by 300 points; the reader shows it as a 200x300 bitmap.
                PDPage page = new PDPage(new PDRectangle(200, 300));
                doc.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
                    // PDF y grows upward, so the square at y 200..300 lands in the top-left corner
                    // of the bitmap.
                    content.addRect(0, 200, 100, 100);
                    content.fill();
                }
            }
            doc.save(file);
        }
        return file;
    }

    //游戏打开pdf，等页面显示出来
    static void open(AppActivity activity, File pdf, String header, String name) {
        // The file name is the reading-history key, so the same path opened under another name
        // starts at page 1.
        AppActivity.initAndShowWebView(pdf.getPath() + "gjjlfz" + "/viewer.html" + "gjjlfz" + header + "gjjlfz" + name);
        waitShown(activity);
    }

    static void waitShown(AppActivity activity) {
        // Bounded to 20 seconds, so a page that never appears fails the assert below instead of
        // hanging.
        long end = System.currentTimeMillis() + 20000;
        do {
            // Advancing the looper clock lets posted and delayed rendering work run; the loop ends
            // as soon as isShowing is false.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        } while (activity.isShowing && System.currentTimeMillis() < end);
        assertFalse("page not shown", activity.isShowing);
    }

    String label() {
        return activity.pageLabel.getText().toString();
    }

    void click(int id) {
        activity.titleBarContainer.findViewById(id).performClick();
        waitShown(activity);
    }

    @Test
    public void startShowsGameViewWithOverlaysAndAnalytics() {
        FrameLayout content = activity.findViewById(android.R.id.content);
        FrameLayout game = (FrameLayout) content.getChildAt(0);
        assertTrue(game.getChildAt(0) instanceof Cocos2dxGLSurfaceView);
        // The reader container must be the last child of the content view, so it is drawn over the
        // game view.
        assertSame(activity.pdfViewContainer, content.getChildAt(content.getChildCount() - 1));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        controller.pause();
        // pause adds onPause after the two entries logged during setup, so the log holds exactly
        // these three in order.
        assertEquals("[updateOnlineConfig, onResume, onPause]", ShadowLog.getLogsForTag("MobclickAgent").stream().map(l -> l.msg).toList().toString());
    }

    @Test
    public void readsPdfAndTurnsPagesWithinBounds() {
        open(activity, pdf, "100", "book.pdf");
        assertEquals("1/3", label());
        assertEquals(View.VISIBLE, activity.titleBarContainer.getVisibility());
        Bitmap page = ((BitmapDrawable) activity.pdfImageView.getDrawable()).getBitmap();
        assertEquals(200, page.getWidth());
        assertEquals(300, page.getHeight());
        // Pixel (10,10) lies inside the square filled by makePdf; (150,250) lies outside it.
        assertEquals(0xFF000000, page.getPixel(10, 10));
        assertEquals(0xFFFFFFFF, page.getPixel(150, 250));
        click(R.id.nextbtn);
        assertEquals("2/3", label());
        click(R.id.nextbtn);
        // Three next clicks from page 1 end at 3/3, so next on the last page does nothing.
        click(R.id.nextbtn);
        assertEquals("3/3", label());
        click(R.id.prevbtn);
        assertEquals("2/3", label());
    }

    @Test
    public void goToPageNeedsANumberAndStaysInTheBook() {
        open(activity, pdf, "100", "book.pdf");
        click(R.id.gotobutton);
        // With the page field empty, the go button only shows a toast and the page stays at 1/3.
        assertNotNull(ShadowToast.getLatestToast());
        assertEquals("1/3", label());
        activity.pageEditText.setText("9");
        click(R.id.gotobutton);
        // 9 is past the 3 pages and ends on the last page.
        assertEquals("3/3", label());
    }

    @Test
    public void malformedRequestShowsNothing() {
        // With only two fields the request is dropped before any reader view is added.
        AppActivity.initAndShowWebView(pdf.getPath() + "gjjlfz" + "100");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, activity.pdfViewContainer.getChildCount());
    }

    @Test
    public void unreadableFileShowsNoPageAndReaderStillWorks() {
        File missing = new File(tmp.getRoot(), "missing.pdf");
        // A missing file must not hang: waitShown still returns, and a later resize brings nothing
        // up.
        open(activity, missing, "100", "missing.pdf");
        AppActivity.updatePdfViewSize("300");
        waitShown(activity);
        //读过别的书后再打不开，也不显示上一本
        open(activity, pdf, "100", "book.pdf");
        open(activity, missing, "100", "missing.pdf");
        AppActivity.updatePdfViewSize("300");
        waitShown(activity);
        // webViewContainer stays empty, so the page of the book read before is not shown.
        assertEquals(0, activity.webViewContainer.getChildCount());
        open(activity, pdf, "100", "book.pdf");
        assertEquals("1/3", label());
    }

    @Test
    public void readingHistoryResumesPerFileAndKeepsTwentyFiles() throws Exception {
        open(activity, pdf, "100", "book.pdf");
        activity.pageEditText.setText("3");
        click(R.id.gotobutton);
        AppActivity.hideWebView();
        assertEquals(View.INVISIBLE, activity.pdfViewContainer.getVisibility());
        AppActivity.showWebView();
        assertEquals(View.VISIBLE, activity.pdfViewContainer.getVisibility());
        AppActivity.releaseWebView();
        assertEquals(View.INVISIBLE, activity.pdfViewContainer.getVisibility());
        //重新启动后仍然记得
        controller.pause().stop().destroy();
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        open(activity, pdf, "100", "book.pdf");
        assertEquals("3/3", label());
        // The same pdf under another name opens at 1/3, which shows the history is keyed by name.
        open(activity, pdf, "100", "other.pdf");
        assertEquals("1/3", label());
        //超过20个文件时最早的记录被挤掉
        for (int i = 0; i < 20; i++) {
            open(activity, pdf, "100", "more" + i + ".pdf");
            AppActivity.releaseWebView();
        }
        open(activity, pdf, "100", "book.pdf");
        assertEquals("1/3", label());
    }

    @Test
    public void resizeMovesReaderAndHidesTitleBarWhenSmall() {
        open(activity, pdf, "100", "book.pdf");
        int height = activity.getWindowManager().getDefaultDisplay().getHeight();
        AppActivity.updatePdfViewSize("600");
        waitShown(activity);
        AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) activity.downConainer.getLayoutParams();
        // 600 puts the reader top at 60% of the display height; with a height of 800, y is 480 and
        // the reader height is 320.
        assertEquals((int) (height * 0.6f), params.y);
        assertEquals(height - params.y, params.height);
        // At this size the title bar is gone; back at 300 it returns, and the page is unchanged.
        assertEquals(View.GONE, activity.titleBarContainer.getVisibility());
        AppActivity.updatePdfViewSize("300");
        waitShown(activity);
        assertEquals(View.VISIBLE, activity.titleBarContainer.getVisibility());
        assertEquals("1/3", label());
    }

    @Test
    public void webPanelShowsPageBelowHeaderAndHides() {
        AppActivity.showMoreWebView("250");
        WebView web = (WebView) activity.moreViewContainer.getChildAt(0);
        // The panel loads a fixed address, and its top sits 25% down the display for the value
        // 250.
        assertEquals("http://www.boardgames.example/myweb/index.action", shadowOf(web).getLastLoadedUrl());
        int height = activity.getWindowManager().getDefaultDisplay().getHeight();
        assertEquals((int) (height * 0.25f), ((AbsoluteLayout.LayoutParams) web.getLayoutParams()).y);
        AppActivity.hideMoreWebView();
        assertEquals(0, activity.moreViewContainer.getChildCount());
    }

    @Test
    public void copiesStringToClipboardAndMovesToBackground() {
        AppActivity.copyString("棋谱 123");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("棋谱 123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        AppActivity.moveAppToBackground();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void volumeKeysChangeMusicVolume() {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
    }

    @Test
    public void deviceFactsMatchThisMachineAndManifest() {
        // Robolectric reads the host file system, so the expected counts come from this machine's
        // cpu0..cpu9 entries.
        File[] cpus = new File("/sys/devices/system/cpu/").listFiles(f -> Pattern.matches("cpu[0-9]", f.getName()));
        assertEquals(cpus.length, AppActivity.getNumCores());
        // getCpuFreq is expected to equal the core count clamped to 1..8.
        assertEquals(Math.max(1, Math.min(8, cpus.length)), AppActivity.getCpuFreq());
        //这台机器上没有 /system/bin/cat
        assertEquals("", AppActivity.getMaxCpuFreq());
        assertEquals("", AppActivity.getMinCpuFreq());
        assertEquals("1", AppActivity.getAppVersionCode());
        assertEquals("1.0", AppActivity.getAppVersionName());
        assertSame(activity, AppActivity.getMainContext());
        // Set directly because the two getters below just return these fields.
        activity.advRealPixelHeight = 90;
        activity.advShowRand = 30;
        assertEquals(90, AppActivity.getAdvPixelHeight());
        assertEquals(30, AppActivity.getAdvFullShowRand());
    }

    @Test
    public void feedbackOpensFeedbackAgent() {
        AppActivity.startFeedback();
        assertEquals("startFeedbackActivity", ShadowLog.getLogsForTag("FeedbackAgent").get(0).msg);
    }

    @Test
    public void oldDevicesReadWithViewerPage() throws Exception {
        // Forces the WebView viewer path. The finally block sets 35 back so the other tests keep
        // the image path.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
        try {
            AppActivity.initAndShowWebView(pdf.getPath() + "gjjlfz" + "100");
            assertEquals(0, activity.pdfViewContainer.getChildCount());
            AppActivity.initAndShowWebView(pdf.getPath() + "gjjlfz" + "/sdcard/viewer.html" + "gjjlfz" + "100" + "gjjlfz" + "book.pdf");
            WebView web = activity.mWebView;
            assertEquals("file:///sdcard/viewer.html", shadowOf(web).getLastLoadedUrl());
            assertEquals(View.INVISIBLE, activity.pageLabel.getVisibility());
            // Fired by hand because the shadow WebView never loads the page. Three seconds of
            // looper time let the delayed gotoPage('1') run.
            shadowOf(web).getWebViewClient().onPageFinished(web, "file:///sdcard/viewer.html");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertEquals("javascript:gotoPage('1')", shadowOf(web).getLastLoadedUrl());
            assertSame(web, activity.webViewContainer.getChildAt(0));
            //网页只能调到 returnPageCount，不能跨源读文件
            assertFalse(web.getSettings().getAllowUniversalAccessFromFileURLs());
            Object control = shadowOf(web).getJavascriptInterface("control");
            assertNotSame(activity, control);
            Method count = control.getClass().getMethod("returnPageCount", int.class);
            assertNotNull(count.getAnnotation(JavascriptInterface.class));
            count.setAccessible(true);
            // Reporting 5 pages from the page side makes the label visible as 1/5.
            count.invoke(control, 5);
            assertEquals(View.VISIBLE, activity.pageLabel.getVisibility());
            assertEquals("1/5", label());
            activity.titleBarContainer.findViewById(R.id.nextbtn).performClick();
            assertEquals("javascript:gotoPage('2')", shadowOf(web).getLastLoadedUrl());
            assertEquals("2/5", label());
            AppActivity.updatePdfViewSize("700");
            // At 700 the title bar is hidden, and the same WebView instance stays in its
            // container.
            assertEquals(View.GONE, activity.titleBarContainer.getVisibility());
            assertSame(web, activity.webViewContainer.getChildAt(0));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }
}
