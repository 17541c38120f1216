/*
 * Drives the PageHandler and WebView from MainActivityTestBase, calling page methods directly as
 * the page would and then idling the main looper so their posted work runs. evaluated() returns
 * the last script the WebView ran, which shows whether a trigger fired. answer() plays the picker
 * or scanner: it takes the intent the last command started and answers it with RESULT_OK.
 */
package jp.co.solritec.JavaScriptInterface;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import jp.co.solritec.quattro.MainActivityTestBase;

/**
 * The event queue and the page's commands through the handler that MainActivity registered on
 * its WebView, called as the page calls it; the host's pickers and scanner answer through the
 * activity's results.
 */
@RunWith(RobolectricTestRunner.class)
public class JavaScriptHandlerTest extends MainActivityTestBase {

    /**
     * Idles first because execute posts evaluateJavascript to the main thread.
     */
    private String evaluated() {
        idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    @Test
    public void triggersThePageOncePerBatch() {
        page.postEvent("a");
        // An event posted before listening raises no trigger.
        assertNull(evaluated());

        // Starting to listen triggers once for the queued a; b, posted before the page fetches,
        // raises no second trigger, so mark() stays last.
        page.startListening();
        assertEquals("eventTrigger()", evaluated());
        page.execute("mark()");
        page.postEvent("b");
        assertEquals("mark()", evaluated());
        // getEvent joins every queued event with __s__ and empties the queue.
        assertEquals("a__s__b", page.getEvent());

        page.postEvent("c");
        // Once the page has fetched, the next event triggers again.
        assertEquals("eventTrigger()", evaluated());
        page.execute("mark()");
        assertEquals("c", page.getEvent());
        // An empty queue reads as the empty string.
        assertEquals("", page.getEvent());

        // a trigger that found the queue empty stays pending
        page.stopListening();
        page.startListening();
        assertEquals("eventTrigger()", evaluated());
        page.execute("mark()");
        assertEquals("", page.getEvent());
        page.postEvent("d");
        assertEquals("mark()", evaluated());
    }

    /** Answers the activity that the last command started with data, and returns that request. */
    private Intent answer(Intent data) {
        // Idles so the posted startActivityForResult has run before its intent is read.
        idle();
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, data);
        idle();
        return asked;
    }

    @Test
    public void openAndImportPostThePickedDocument() throws Exception {
        File file = File.createTempFile("picked", ".txt");
        Files.write(file.toPath(), "ドレミ".getBytes(StandardCharsets.UTF_8));
        Intent picked = new Intent().setData(Uri.fromFile(file));

        page.openPanel("text/plain");
        Intent asked = answer(picked);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.getAction());
        assertEquals("text/plain", asked.getType());
        assertEquals("openPanel:ドレミ", page.getEvent());

        page.importFile("audio/midi");
        answer(picked);
        // importFile posts the same file's bytes as Base64 instead of text.
        assertEquals("importFile:44OJ44Os44Of", page.getEvent());

        page.importFile("audio/midi");
        idle();
        // A cancelled result with null data never reaches PageHandler, so the queue stays empty.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertEquals("", page.getEvent());
    }

    @Test
    public void saveAndExportWriteIntoTheChosenDocument() throws Exception {
        File file = File.createTempFile("chosen", ".txt");
        File exported = File.createTempFile("chosen", ".bin");

        page.savePanel("score.txt", "ドレミ");
        Intent asked = answer(new Intent().setData(Uri.fromFile(file)));
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, asked.getAction());
        assertEquals("score.txt", asked.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("ドレミ", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

        page.exportFile("AAEC/w==");
        answer(new Intent().setData(Uri.fromFile(exported)));
        // The exported bytes are the decoded Base64; 255 reads back as -1 in a signed byte.
        assertArrayEquals(new byte[]{0, 1, 2, -1}, Files.readAllBytes(exported.toPath()));
    }

    @Test
    public void readBarcodePostsTheScannersResult() {
        page.readBarcode("Scan the score");
        Intent asked = answer(new Intent().putExtra("SCAN_RESULT", "4901234567894"));
        assertEquals("com.google.zxing.client.android.SCAN", asked.getAction());
        assertEquals("Scan the score", asked.getStringExtra("PROMPT_MESSAGE"));
        assertEquals("readBarcode:4901234567894", page.getEvent());
    }

    @Test
    public void controlExitAndExecute() {
        page.control("landscape");
        idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // Any mode other than portrait or landscape unlocks the orientation.
        page.control("any");
        idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());

        page.exit();
        idle();
        // exit shows the confirm dialog, which the shadow sees as the latest alert dialog.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        page.execute("play()");
        assertEquals("play()", evaluated());
    }
}
