/*
 * Hosts the bundled web page in a WebView and gives its scripts PageHandler as "quattro" for host
 * commands and MIDIServer as "midi" for instrument connections. A command that needs the host,
 * such as a document picker or the scanner, is started on the main thread with one of the request
 * codes below. onActivityResult sends each successful answer back to PageHandler, which either
 * posts an event string for the page to fetch or writes pendingContent into the created document.
 * Other listeners get every result and every permission answer through the two setters.
 */
package jp.co.solritec.quattro;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import jp.co.solritec.ConfirmDialog;
import jp.co.solritec.JavaScriptInterface.JavaScriptHandler;
import jp.co.solritec.MIDIClient.MIDIServer;

/**
 * Shows the web page and registers, as "quattro" and "midi", the handler of its commands and the
 * MIDIServer. Activity and permission results are handed on to the listeners.
 */
public class MainActivity extends FragmentActivity {

    public interface OnActivityResultCallback {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    /**
     * Each code picks one branch of PageHandler.onActivityResult, so they must stay distinct; save
     * and export share a branch because both only write pendingContent.
     */
    private static final int REQUEST_OPEN_PANEL = 2001;
    private static final int REQUEST_IMPORT_FILE = 2002;
    private static final int REQUEST_SAVE_PANEL = 2003;
    private static final int REQUEST_EXPORT_FILE = 2004;
    private static final int REQUEST_READ_BARCODE = 2005;

    /**
     * One slot each: a later set replaces the earlier listener, and null leaves results
     * unforwarded.
     */
    private OnActivityResultCallback onActivityResultListener;
    private ActivityCompat.OnRequestPermissionsResultCallback onRequestPermissionsResultListener;

    private WebView webView;
    private PageHandler pageHandler;
    private MIDIServer midiServer;

    // savePanel / exportFile の書き込み待ちの内容
    private byte[] pendingContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);

        midiServer = new MIDIServer(BLEDeviceListService.getInstance(this));
        pageHandler = new PageHandler(this);

        // Both objects are added before loadUrl because a WebView exposes added interfaces to the
        // page only from its next load on.
        webView.addJavascriptInterface(pageHandler, "quattro");
        webView.addJavascriptInterface(midiServer, "midi");
        webView.loadUrl("file:///android_asset/index.html");
    }

    @Override
    protected void onDestroy() {
        BLEDeviceListService.destroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // super isn't called, so Back never finishes the activity directly; it shows the same
        // confirm dialog as the page's exit command.
        pageHandler.exit();
    }

    public void setOnActivityResultListener(OnActivityResultCallback listener) {
        onActivityResultListener = listener;
    }

    public void setOnRequestPermissionsResultListener(
            ActivityCompat.OnRequestPermissionsResultCallback listener) {
        onRequestPermissionsResultListener = listener;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful result with data reaches PageHandler. A Bluetooth enable request
        // answered RESULT_OK with null data skips it and goes to the listener only, and a
        // cancelled picker posts no event at all.
        if (resultCode == RESULT_OK && data != null) {
            pageHandler.onActivityResult(requestCode, data);
        }

        if (onActivityResultListener != null) {
            onActivityResultListener.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (onRequestPermissionsResultListener != null) {
            onRequestPermissionsResultListener.onRequestPermissionsResult(requestCode, permissions,
                    grantResults);
        }
    }

    /**
     * Reads the whole document behind the result's Uri into memory, at most 16 KiB per read until
     * -1; try-with-resources closes the stream even when a read throws, and the IOException goes
     * to the caller.
     */
    private byte[] read(Intent data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = getContentResolver().openInputStream(data.getData())) {
            byte[] buffer = new byte[16 * 1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, len);
            }
        }
        return bytes.toByteArray();
    }

    /**
     * A non-null title becomes the suggested file name, and only savePanel passes one; the request
     * code decides what onActivityResult does with the answer.
     */
    private void startDocument(String action, String type, String title, int requestCode) {
        Intent intent = new Intent(action).addCategory(Intent.CATEGORY_OPENABLE).setType(type);
        if (title != null) {
            intent.putExtra(Intent.EXTRA_TITLE, title);
        }
        startActivityForResult(intent, requestCode);
    }

    /**
     * The page's commands. They arrive off the main thread, so each does its work through post.
     */
    public class PageHandler extends JavaScriptHandler {

        PageHandler(Context c) {
            super(c);
        }

        /**
         * A picked or created document, or a scan: the cancelled ones never reach here.
         */
        void onActivityResult(int requestCode, Intent data) {
            // An IOException from reading or writing is only logged, so a failed open or import
            // posts no event and a failed save stays silent.
            try {
                switch (requestCode) {
                    case REQUEST_OPEN_PANEL:
                        // The document is posted as UTF-8 text after the prefix, so a file holding
                        // ドレミ gives openPanel:ドレミ.
                        postEvent("openPanel:"
                                + new String(read(data), StandardCharsets.UTF_8));
                        break;
                    case REQUEST_IMPORT_FILE:
                        // Import posts the raw bytes Base64-encoded on one line, so binary content
                        // survives as a string event.
                        postEvent("importFile:"
                                + Base64.encodeToString(read(data), Base64.NO_WRAP));
                        break;
                    case REQUEST_SAVE_PANEL:
                    case REQUEST_EXPORT_FILE:
                        // Both create-document answers write pendingContent, the bytes stored by
                        // the most recent savePanel or exportFile.
                        try (OutputStream out = getContentResolver().openOutputStream(data.getData())) {
                            out.write(pendingContent);
                        }
                        break;
                    case REQUEST_READ_BARCODE:
                        // With no SCAN_RESULT extra, string concatenation turns the null into the
                        // event readBarcode:null.
                        postEvent("readBarcode:" + data.getStringExtra("SCAN_RESULT"));
                        break;
                    default:
                        break;
                }
            } catch (IOException e) {
                Log.w("onActivityResult", e);
            }
        }

        @Override
        @JavascriptInterface
        public String getEvent() {
            // Redeclared only so the method carries @JavascriptInterface, which the WebView
            // requires on each method the page may call.
            return super.getEvent();
        }

        @Override
        public void eventTrigger() {
            execute("eventTrigger()");
        }

        @Override
        @JavascriptInterface
        public MIDIServer getMIDIServer() {
            return midiServer;
        }

        @Override
        @JavascriptInterface
        public void midiPanel() {
            // The callback given to scan is what posts: it stops the scan, then posts the device
            // list as JSON or, when location was refused, the error text. Before scanning, the
            // service may ask to turn Bluetooth on or for location, and those answers come back
            // through this activity's results.
            post(() -> {
                BLEDeviceListService service = BLEDeviceListService.getInstance(MainActivity.this);
                service.scan(() -> {
                    service.stop();
                    postEvent("midiPanel:" + (service.getRequestLocationPermitted()
                            ? service.getDeviceListJSON()
                            : service.getRequestLocationErrorMessage()));
                });
            });
        }

        @Override
        @JavascriptInterface
        public void control(String mode) {
            // Any value other than portrait or landscape, null included, unlocks the orientation,
            // because equals on a string literal is false for null.
            post(() -> setRequestedOrientation("portrait".equals(mode)
                    ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    : "landscape".equals(mode)
                    ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
        }

        @Override
        @JavascriptInterface
        public void exit() {
            post(() -> new ConfirmDialog().show(getSupportFragmentManager(), "confirm"));
        }

        @Override
        @JavascriptInterface
        public void startListening() {
            post(() -> startEvent(true));
        }

        @Override
        @JavascriptInterface
        public void stopListening() {
            post(() -> startEvent(false));
        }

        @Override
        @JavascriptInterface
        public void execute(String s) {
            // WebView calls must run on the main thread, hence post; the script's result is
            // dropped by the null callback.
            post(() -> webView.evaluateJavascript(s, null));
        }

        @Override
        @JavascriptInterface
        public void openPanel(String pickerType) {
            post(() -> startDocument(Intent.ACTION_OPEN_DOCUMENT, pickerType, null, REQUEST_OPEN_PANEL));
        }

        @Override
        @JavascriptInterface
        public void savePanel(String filename, String content) {
            post(() -> {
                // The text is stored as UTF-8 bytes before the picker opens; nothing is written
                // until the created document's answer arrives.
                pendingContent = content.getBytes(StandardCharsets.UTF_8);
                startDocument(Intent.ACTION_CREATE_DOCUMENT, "text/plain", filename, REQUEST_SAVE_PANEL);
            });
        }

        @Override
        @JavascriptInterface
        public void importFile(String pickerType) {
            post(() -> startDocument(Intent.ACTION_OPEN_DOCUMENT, pickerType, null, REQUEST_IMPORT_FILE));
        }

        @Override
        @JavascriptInterface
        public void exportFile(String base64) {
            post(() -> {
                // The page's Base64 is turned back into bytes here, e.g. AAEC/w== becomes 0, 1, 2,
                // -1.
                pendingContent = Base64.decode(base64, Base64.DEFAULT);
                startDocument(Intent.ACTION_CREATE_DOCUMENT, "application/octet-stream", null,
                        REQUEST_EXPORT_FILE);
            });
        }

        @Override
        @JavascriptInterface
        public void readBarcode(String s) {
            post(() -> startActivityForResult(new Intent("com.google.zxing.client.android.SCAN")
                    .putExtra("PROMPT_MESSAGE", s), REQUEST_READ_BARCODE));
        }
    }
}
