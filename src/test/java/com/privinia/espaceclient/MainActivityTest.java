/*
 * Starts MainActivity under Robolectric and checks three things: the Capacitor bridge comes up,
 * its WebView loads the local page, and the push-notification plugin is registered.
 */
package com.privinia.espaceclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.Bridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void demarreLePontEtChargeLaPage() {
        // setup() drives the activity through create, start and resume, so the bridge already
        // exists when it is read.
        MainActivity activite = Robolectric.buildActivity(MainActivity.class).setup().get();
        Bridge pont = activite.getBridge();
        assertNotNull(pont);
        assertEquals("http://localhost", shadowOf(pont.getWebView()).getLastLoadedUrl());
        assertNotNull(pont.getPlugin("PushNotifications"));
    }
}
