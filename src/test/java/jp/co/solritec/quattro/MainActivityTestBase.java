/*
 * Before each test, the driver service is created and its binder registered with the shadow
 * application, and only then is the activity built and run through setup(). A bind to that
 * component during the activity lifecycle therefore reaches this driver. The fields give
 * subclasses the controller, activity, driver, WebView and page interface, and each test ends by
 * destroying the activity.
 */
package jp.co.solritec.quattro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import jp.co.solritec.BLE.CoreMIDIBLEDriver;

/**
 * Starts MainActivity as the host would, with CoreMIDIBLEDriver bound as a local service, and
 * finds the interfaces that it registered on its WebView.
 */
public abstract class MainActivityTestBase {

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected CoreMIDIBLEDriver driver;
    protected WebView webView;
    protected MainActivity.PageHandler page;

    @Before
    public void startActivity() {
        Application app = RuntimeEnvironment.getApplication();
        driver = Robolectric.setupService(CoreMIDIBLEDriver.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, CoreMIDIBLEDriver.class), driver.onBind(null));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // This assumes the WebView is the first child of the content view, and the cast throws
        // otherwise.
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // page is null if nothing was registered under the name "quattro".
        page = (MainActivity.PageHandler) shadowOf(webView).getJavascriptInterface("quattro");
        // Runs tasks posted to the main looper during setup so that tests start from a settled
        // state.
        idle();
    }

    @After
    public void destroyActivity() {
        controller.destroy();
    }

    /**
     * Runs every task queued on the main looper, including ones that actions such as button clicks
     * post.
     */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
