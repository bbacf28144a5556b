/*
 * Builds the launcher screen from one PreviewThemeView and fills it from the launching intent,
 * using the bundled screenshot and logo when no URL extra is given. onCreate configures source,
 * images, description and call-to-action, then calls inflateKeyboard last, and wires install
 * clicks. Both install listeners end in install(), which stores the "apply_kb" flag and restarts
 * the view's animation. Lifecycle callbacks forward to the view: pause and resume hold and
 * continue the keyboard's key loop, while stop and restart end and restart the animation.
 */
package com.bralerix.plugin.activity;

import config.app.data.prefs.PreferenceStore;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ikeyboard.theme.cruel.night.wolf.R;
import com.bralerix.plugin.view.PreviewThemeView;

/**
 * The launcher activity: the theme preview. Its launching intent may carry "source", and a
 * remote "screenshot_url", "logo_url" and "install_description" in place of the bundled ones.
 */
public class MainActivity extends Activity {
    private PreviewThemeView previewView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With a null parent the root's layout_* attributes are dropped, and setContentView then
        // gives the view the full content frame.
        previewView = (PreviewThemeView) getLayoutInflater().inflate(R.layout.preview_theme_view, null);
        setContentView(previewView);

        Intent intent = getIntent();
        previewView.setSource(intent.getStringExtra("source"));
        String screenshotUrl = intent.getStringExtra("screenshot_url");
        if (screenshotUrl != null) {
            previewView.setKeyboardScreenshotImageUrl(screenshotUrl);
        } else {
            previewView.setKeyboardScreenshotRes(R.drawable.keyboard_screenshot);
        }
        String logoUrl = intent.getStringExtra("logo_url");
        if (logoUrl != null) {
            previewView.setLogo(logoUrl);
        } else {
            previewView.setLogo(R.drawable.ic_logo);
        }
        previewView.setInstallDescription(intent.getStringExtra("install_description"));
        previewView.setCta(R.string.cta);
        previewView.inflateKeyboard();

        // One listener serves both the install button and the preview area, so a click on either
        // stores the same flag.
        View.OnClickListener installListener = v -> install();
        previewView.setOnInstallListener(installListener);
        previewView.setOnPreviewInstallListener(installListener);
    }

    // Applies the theme as far as this app can: stores the flag, then the finger moves on.
    private void install() {
        // The flag is persisted, so an activity started later still sees it.
        PreferenceStore.putBoolean(this, "apply_kb", true);
        previewView.restartAnimation();
    }

    @Override
    protected void onPause() {
        super.onPause();
        previewView.pauseKeyboard();
    }

    @Override
    protected void onResume() {
        super.onResume();
        previewView.resumeKeyboard();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stopping clears the pressed key and freezes the finger, unlike onPause, which holds the
        // key where it is.
        previewView.stopAnimation();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        previewView.restartAnimation();
    }
}
