/*
 * Checks MainActivity's startup wiring and how it hands the back button to the page, both through
 * a fresh DriverHost per test.
 */
package com.obrilio.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startBuildsTheBridgeWithTheFourPluginsAndFixedTextZoom() {
        DriverHost host = DriverHost.start(true);
        // The assertion message is the plugin name, so a failure says which registration is
        // missing.
        for (String plugin : new String[] { "PosPrinter", "DriverSecureStore", "AppUpdater", "FileExchange" }) {
            assertNotNull(plugin, host.activity.getBridge().getPlugin(plugin));
        }
        assertEquals(100, host.webView.getSettings().getTextZoom());
    }

    @Test
    public void backAsksThePageAndMovesToTheBackUnlessThePageHandledIt() {
        DriverHost host = DriverHost.start(true);
        host.activity.getOnBackPressedDispatcher().onBackPressed();
        // The back press only evaluates script that mentions the 'driverback' event. What happens
        // next depends on the string later passed to that script's callback.
        assertTrue(shadowOf(host.webView).getLastEvaluatedJavascript().contains("'driverback'"));
        // "true" means the page handled back, so the task stays in front. "false", sent below,
        // moves it to the back.
        shadowOf(host.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(shadowOf(host.activity).isTaskMovedToBack());

        host.activity.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(host.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(shadowOf(host.activity).isTaskMovedToBack());
    }
}
