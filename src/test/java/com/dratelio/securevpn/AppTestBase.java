package com.dratelio.securevpn;

import android.os.Looper;

import com.dratelio.HelperClass;
import com.dratelio.securevpn.activities.BaseActivity;
import com.dratelio.securevpn.activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import backend.BackendStub;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the app's job tests share: the backend stand-in on a random port with the address settings
 * pointed at it, the shared state of the screens as a fresh start has it, and the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected BackendStub backend;
    private ActivityController<MainActivity> launched;

    @Before
    public void startBackend() throws Exception {
        backend = BackendStub.start(0);
        HelperClass.backendUrl = backend.url();
        HelperClass.ipApiUrl = backend.url();
        BaseActivity.premiumServers = false;
        BaseActivity.isLogin = false;
        BaseActivity.email = "";
        BaseActivity.currentSKU = null;
        BaseActivity.currentSKUPlan = "due";
        BaseActivity.currentSKUToken = "due";
        BaseActivity.experyDate = "N/A";
        BaseActivity.isConnected_to_store = false;
    }

    @After
    public void stopBackend() {
        // a home screen left running would still hear the VPN states of the next test
        if (launched != null) launched.pause().stop().destroy();
        backend.stop();
    }

    /** Launches the app's launcher activity and lets the first network answers arrive. */
    protected MainActivity launch() {
        launched = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = launched.get();
        advance(200);
        settle();
        return activity;
    }

    /** Lets the app's clock run on by the given time. */
    protected static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Real time passes while the app's clock stands, so that network answers arrive. */
    protected static void settle() {
        for (int i = 0; i < 15; i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
