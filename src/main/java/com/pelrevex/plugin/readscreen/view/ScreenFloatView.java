/*
 * Builds an overlay entirely in code: a top bar with the user name, a hidden unread dot and
 * capture and close buttons, above a body holding the screenshot and the reply text. FloatManager
 * and ScreenService drive it through the setters; the capture button hides it, and
 * ScreenService.capture later asks FloatManager to show it again.
 */
package com.pelrevex.plugin.readscreen.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrevex.plugin.readscreen.FloatManager;
import com.pelrevex.plugin.readscreen.model.QuestionBean;
import com.pelrevex.plugin.readscreen.model.UserInfoBean;
import com.pelrevex.plugin.readscreen.service.ScreenService;

/**
 * The overlay: the user, an unread mark and the capture and close buttons, over the screenshot and the reply.
 */
public class ScreenFloatView extends LinearLayout {
    /** Time for the hidden overlay to leave the screen before the frame is taken. */
    private static final long CAPTURE_DELAY_MS = 200;
    private final TextView userText;
    private final TextView unreadMark;
    private final TextView contentText;
    private final ImageView contentImage;

    public ScreenFloatView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        // Black at alpha 0xCC, about 80% opaque.
        setBackgroundColor(0xCC000000);
        LinearLayout bar = new LinearLayout(context);
        userText = addText(bar);
        unreadMark = addText(bar);
        unreadMark.setText("●");
        unreadMark.setTextColor(Color.RED);
        unreadMark.setVisibility(GONE);
        addButton(bar, "截图", v -> {
            // Hidden first so the overlay isn't in the captured frame; if no service runs when the
            // delay ends, nothing shows it again.
            setVisibility(GONE);
            postDelayed(() -> {
                if (ScreenService.getService() != null) ScreenService.getService().capture();
            }, CAPTURE_DELAY_MS);
        });
        addButton(bar, "关闭", v -> FloatManager.getInstance().close());
        addView(bar);

        LinearLayout body = new LinearLayout(context);
        contentImage = new ImageView(context);
        // Weights 1 and 2 give the image a third of the body width and the text two thirds, about
        // 107 and 213 px of 320.
        body.addView(contentImage, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        contentText = addText(body);
        // Replaces the default wrap-content params that addText gave, so the text's width comes
        // from its weight.
        contentText.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 2));
        addView(body);
    }

    private TextView addText(LinearLayout parent) {
        TextView text = new TextView(getContext());
        text.setTextColor(Color.WHITE);
        parent.addView(text);
        return text;
    }

    private void addButton(LinearLayout parent, String label, OnClickListener listener) {
        Button button = new Button(getContext());
        button.setText(label);
        button.setOnClickListener(listener);
        parent.addView(button);
    }

    public void showScreenFloatView() {
        setVisibility(VISIBLE);
    }

    public void setContent(QuestionBean bean) {
        // A null bean throws NullPointerException.
        setContent(bean.answer);
    }

    public void setContent(String answer) {
        contentText.setText(answer);
    }

    public void setError(int code) {
        // Replaces any reply with a fixed failure text ending in the code, so 42 shows a text
        // ending in "42".
        contentText.setText("识别失败，错误码：" + code);
    }

    public void setUserInfo(UserInfoBean infoBean) {
        userText.setText(infoBean.nickName);
    }

    public void showHasUnRead() {
        unreadMark.setVisibility(VISIBLE);
    }

    public void setContentBitmap(Bitmap bitmap) {
        contentImage.setImageBitmap(bitmap);
    }

    public int getStatusBarHeight() {
        // Looks the platform's status_bar_height dimen up by name; if it were missing,
        // getIdentifier would give 0 and getDimensionPixelSize would throw
        // Resources.NotFoundException.
        return getResources().getDimensionPixelSize(getResources().getIdentifier("status_bar_height", "dimen", "android"));
    }
}
