/*
 * Robolectric tests that drive FloatingModule through the StartExample host page: argument and
 * permission checks, opening and closing the capture service, the overlay's setters, and the
 * capture path from button click to cropped PNG. Replies to open and close land in answers and
 * shot results in shots; ShadowScreen supplies the projection and the screen frames. setUp clears
 * FloatManager's singleton so no overlay or range carries over from an earlier test.
 */
package com.pelrevex.plugin.readscreen;

import static com.pelrevex.plugin.readscreen.StartExample.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.*;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.ld.jfst.wxapi.*;
import com.pelrevex.plugin.readscreen.model.*;
import com.pelrevex.plugin.readscreen.net.HeaderInterceptor;
import com.pelrevex.plugin.readscreen.service.ScreenService;
import com.pelrevex.plugin.readscreen.shadows.ShadowScreen;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.io.*;
import java.time.Duration;

import javax.imageio.ImageIO;

import okhttp3.*;

@RunWith(RobolectricTestRunner.class)
public class FloatingModuleTest {
    /**
     * JUnit makes a new instance for each test method, so every test gets a fresh page, module and
     * answer lists.
     */
    private final StartExample host = new StartExample();
    private final FloatingModule module = host.module;
    private final Answers answers = new Answers();
    private final Answers shots = new Answers();

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(FloatManager.class, "_instance", null);
    }

    private void open(String options) {
        // A null string is passed on as a null JSON object rather than parsed.
        module.openFloatingWindow(options == null ? null : JSON.parseObject(options), answers, shots);
    }

    private ServiceController<ScreenService> openAndAccept() {
        ShadowSettings.setCanDrawOverlays(true);
        open("{\"token\":\"t-1\"}");
        // Grants the overlay permission first, since open refuses without it, then accepts the
        // capture prompt.
        return host.answerPrompt(Activity.RESULT_OK);
    }

    @Test
    public void permissionsAreQueriedAndMissingOnesAnswered() {
        open(null);
        assertEquals("JSON参数不能为空", answers.last().msg);
        // An empty object gets the same reply as no JSON at all.
        open("{}");
        assertEquals("JSON参数不能为空", answers.last().msg);
        open("{\"token\":\"\"}");
        assertEquals("token参数不能为空", answers.last().msg);
        open("{\"token\":\"t-0\"}");
        // fastjson drops the null data field and writes keys in alphabetical order, so the reply
        // serializes to exactly this.
        assertEquals("{\"msg\":\"请开启悬浮窗权限\",\"success\":false}", JSON.toJSONString(answers.last()));
        assertFalse(module.isAppOpsEnabled());
        ShadowSettings.setCanDrawOverlays(true);
        assertTrue(module.isAppOpsEnabled());
        assertTrue(module.isNotifyEnabled());
        shadowOf(host.page.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertFalse(module.isNotifyEnabled());
        open("{\"token\":\"t-0\"}");
        assertEquals("请开启通知权限", answers.last().msg);
        // None of the refused opens started the capture prompt.
        assertNull(shadowOf(host.page).getNextStartedActivityForResult());

        module.goNotifySetting();
        Intent page = shadowOf(host.page).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS + " com.ld.jfst",
                page.getAction() + " " + page.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        module.goAppOpsSetting();
        page = shadowOf(host.page).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION + " package:com.ld.jfst", page.getAction() + " " + page.getData());
    }

    @Test
    public void openStartsTheOverlayServiceAndClosingStopsIt() {
        ShadowSettings.setCanDrawOverlays(true);
        open("{\"token\":\"t-1\"}");
        assertTrue(answers.last().success);
        // open has already answered success; cancelling the prompt then starts no service.
        assertNull(host.answerPrompt(Activity.RESULT_CANCELED));
        // The last interceptor hands back the token header.
        Interceptor server = chain -> { throw new IOException(chain.request().header("token")); };
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new HeaderInterceptor()).addInterceptor(server).build();
        Call call = client.newCall(new Request.Builder().url("http://localhost/").build());
        // Throwing from the last interceptor ends the call before any network access; the token
        // stored by open outlives the cancelled prompt.
        assertEquals("t-1", assertThrows(IOException.class, call::execute).getMessage());

        ServiceController<ScreenService> service = openAndAccept();
        assertSame(service.get(), ScreenService.getService());
        assertNotNull(overlay());
        module.closeFloatingWindow(answers);
        assertEquals("关闭悬浮窗成功", answers.last().msg);
        assertEquals(ScreenService.class.getName(), shadowOf(host.page).getNextStoppedService().getComponent().getClassName());
        // Robolectric records the stop but doesn't destroy the service, so the test calls
        // destroy() to run onDestroy.
        service.destroy();
        assertNull(overlay());
        assertNull(ScreenService.getService());

        service = openAndAccept();
        // The close button stops the service through stopSelf rather than through the page.
        find("关闭").performClick();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertNull(overlay());
    }

    @Test
    public void overlayShowsItsDataOnlyWhileAttachedAndRangeFollowsTheStatusBar() {
        FloatManager manager = FloatManager.getInstance();
        // With no overlay attached this doesn't throw, and no range exists yet.
        manager.setContent("ignored");
        assertNull(manager.getRange());
        openAndAccept();
        // Robolectric's screen is 320x470 with a 24 px status bar.
        assertEquals("x1=0, y1=24, x2=320, y2=447", manager.getRangeStr());
        // The range's top equals the status-bar height, so the crop leaves the bar out and is 447
        // - 24 = 423 px tall.
        assertEquals(new Rect(0, 24, 320, 447), manager.getRange());
        // findViewsWithText skips GONE children, so the unread dot is found only after
        // showHasUnRead.
        assertNull(find("●"));
        QuestionBean bean = new QuestionBean();
        bean.answer = "A1";
        UserInfoBean user = new UserInfoBean();
        user.nickName = "Li";
        manager.setShowData(bean, null);
        manager.setUserInfo(user);
        manager.showHasUnRead();
        assertNotNull(find("A1"));
        assertNotNull(find("Li"));
        assertNotNull(find("●"));
        // setError and setContent each replace the reply text.
        manager.setError(42);
        assertNotNull(find("42"));
        manager.setContent("B2");
        assertNotNull(find("B2"));
    }

    @Test
    public void captureCropsTheScreenToTheRangeAndHandsThePathToShotBack() throws Exception {
        openAndAccept();
        int[] pixels = new int[320 * 470];
        // Opaque and distinct: the largest index, 150399, times 97 is 14,588,703, below 2^24, so
        // every pixel differs and a misplaced crop shows.
        for (int i = 0; i < pixels.length; i++) pixels[i] = 0xFF000000 | i * 97;
        ShadowScreen.shown = Bitmap.createBitmap(pixels, 320, 470, Bitmap.Config.ARGB_8888);
        for (int shot = 1; shot <= 2; shot++) {
            find("截图").performClick();
            assertEquals(View.GONE, overlay().getVisibility());
            // Idling exactly the view's 200 ms delay runs the capture, which makes the overlay
            // visible again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            assertEquals(View.VISIBLE, overlay().getVisibility());
            // One more result each round shows that shotBack still answers after its first shot.
            assertEquals(shot, shots.size());
        }
        Rect range = FloatManager.getInstance().getRange();
        // Child 1 is the body row; its child 0 is the screenshot view.
        View shown = ((ViewGroup) overlay().getChildAt(1)).getChildAt(0);
        Bitmap image = ((BitmapDrawable) ((ImageView) shown).getDrawable()).getBitmap();
        java.awt.image.BufferedImage png = ImageIO.read(new File((String) shots.last().data));
        String size = range.width() + "x" + range.height();
        assertEquals(size + size, image.getWidth() + "x" + image.getHeight() + png.getWidth() + "x" + png.getHeight());
        for (int y = 0; y < range.height(); y++) {
            for (int x = 0; x < range.width(); x++) {
                // The crop's pixel (x, y) comes from the source shifted by the range; with a top
                // of 24, (0, 0) is pixels[24 * 320] = pixels[7680].
                int expected = pixels[(y + range.top) * 320 + x + range.left];
                assertEquals(expected, image.getPixel(x, y));
                assertEquals(expected, png.getRGB(x, y));
            }
        }
    }

    @Test
    public void weChatCallbacksOpenAndFinish() {
        // Each wxapi activity has finished by the end of setup.
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class).setup().get().isFinishing());
        assertTrue(Robolectric.buildActivity(WXPayEntryActivity.class).setup().get().isFinishing());
    }
}
