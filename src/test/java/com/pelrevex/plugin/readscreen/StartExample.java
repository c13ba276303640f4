/*
 * Plays the uni-app host for the tests: a Robolectric activity serves as the page, wrapped in a
 * UniSDKInstance on the module. Helpers answer the capture prompt and start the service it
 * requests, reach the overlay by reflection, find its views by text and record callback results;
 * the run test walks the whole flow once and prints each reply as JSON.
 */
package com.pelrevex.plugin.readscreen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.pelrevex.plugin.readscreen.model.Result;
import com.pelrevex.plugin.readscreen.service.ScreenService;
import com.pelrevex.plugin.readscreen.shadows.ShadowScreen;
import com.pelrevex.plugin.readscreen.view.ScreenFloatView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

/**
 * The start example, and the uni-app host's part that the tests share: a page that holds a FloatingModule.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    /**
     * setup() takes the activity through create, start and resume before the module uses it.
     */
    final Activity page = Robolectric.buildActivity(Activity.class).setup().get();
    final FloatingModule module = new FloatingModule();

    public StartExample() {
        module.mUniSDKInstance = new UniSDKInstance(page);
    }

    /** Forwards the user's answer to the capture prompt; starts the service that it asks for. */
    ServiceController<ScreenService> answerPrompt(int resultCode) {
        // Throws NullPointerException if the module started no prompt; the request code goes back
        // unchanged so the module can match it.
        ShadowActivity.IntentForResult prompt = shadowOf(page).getNextStartedActivityForResult();
        module.onActivityResult(prompt.requestCode, resultCode, prompt.intent);
        Intent start = shadowOf(page).getNextStartedService();
        // A cancelled prompt starts no service and gives null; otherwise the start intent,
        // carrying the grant, runs through onCreate and onStartCommand.
        return start == null ? null : Robolectric.buildService(ScreenService.class, start).create().startCommand(0, 1);
    }

    static ScreenFloatView overlay() {
        // Null when no overlay is attached, as after the service is destroyed.
        return ReflectionHelpers.getField(FloatManager.getInstance(), "mScreenFloatView");
    }

    static View find(String text) {
        ArrayList<View> found = new ArrayList<>();
        // Matches views whose text contains the string, ignoring case, and skips GONE ones; throws
        // when there is no overlay.
        overlay().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Records invoke and invokeAndKeepAlive alike, so tests count replies rather than telling the
     * calls apart; anything but a Result fails the cast.
     */
    static class Answers extends ArrayList<Result<?>> implements UniJSCallback {
        @Override
        public void invoke(Object data) {
            add((Result<?>) data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            add((Result<?>) data);
        }

        Result<?> last() {
            // Throws when nothing has been recorded.
            return get(size() - 1);
        }
    }

    @Test
    public void run() {
        Answers answers = new Answers();
        Answers shots = new Answers();
        ShadowSettings.setCanDrawOverlays(true); // the user allows overlays
        print("isNotifyEnabled", module.isNotifyEnabled());
        print("isAppOpsEnabled", module.isAppOpsEnabled());
        module.openFloatingWindow(JSON.parseObject("{\"token\":\"example-token\"}"), answers, shots);
        print("openFloatingWindow", answers.last());
        answerPrompt(Activity.RESULT_OK);

        int[] screen = new int[320 * 470]; // a blue half over a white one
        // Half the array, 75,200 pixels, is the first 235 rows of 320.
        for (int i = 0; i < screen.length; i++) screen[i] = i < screen.length / 2 ? 0xFF2196F3 : -1;
        ShadowScreen.shown = Bitmap.createBitmap(screen, 320, 470, Bitmap.Config.ARGB_8888);
        find("截图").performClick();
        // A second is well past the 200 ms capture delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        print("shotBack", shots.last());

        module.closeFloatingWindow(answers);
        print("closeFloatingWindow", answers.last());
    }

    private static void print(String call, Object answer) {
        System.out.println(call + " -> " + JSON.toJSONString(answer));
    }
}
