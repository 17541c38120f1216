/*
 * Robolectric tests that check that MainActivity loads the bundled index.html page with JavaScript
 * enabled, and that pressing back asks for confirmation before quitting. Each test relies on the
 * activity, WebView and driver prepared by MainActivityTestBase. Dialog checks go through back(),
 * which drains the main looper before reading the newest dialog.
 */
package jp.co.solritec.quattro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends MainActivityTestBase {

    @Test
    public void startsWithThePage() throws Exception {
        assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // Opening the asset fails with an IOException if index.html is not packaged, so the test
        // also proves the loaded URL points at a real file.
        activity.getAssets().open("index.html").close();
    }

    /**
     * The looper must be idled first, or the dialog posted by onBackPressed would not be shown yet
     * and an older or null dialog would be returned.
     */
    private AlertDialog back() {
        activity.onBackPressed();
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void backAsksBeforeQuittingAndOnlyOkFinishes() {
        AlertDialog dialog = back();
        assertEquals("Confirm", shadowOf(dialog).getTitle());
        assertEquals("Are you sure you want to quit Quattro?", shadowOf(dialog).getMessage());

        // The negative button must only dismiss the dialog and leave the activity running.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        // A second back press builds a fresh dialog, since the first one was dismissed.
        back().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void japaneseLocaleAsksInJapanese() {
        // The default locale is saved and restored in the finally block so the Japanese setting
        // cannot leak into later tests.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.JAPAN);
        try {
            AlertDialog dialog = back();
            assertEquals("確認", shadowOf(dialog).getTitle());
            assertEquals("Quattroを終了しますか？", shadowOf(dialog).getMessage());
        } finally {
            Locale.setDefault(locale);
        }
    }
}
