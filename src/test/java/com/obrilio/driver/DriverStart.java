/*
 * Drives one ad-hoc plugin call through DriverHost with Bluetooth granted and prints the answer
 * indented by two spaces.
 */
package com.obrilio.driver;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command, not a test: starts the app on the Robolectric phone, sends the one
 * plugin call given by -Dcall=Plugin.method and -Doptions=JSON, and prints the answer the page gets.
 */
@RunWith(RobolectricTestRunner.class)
public class DriverStart {

    @Test
    public void start() throws Exception {
        DriverHost host = DriverHost.start(true);
        // The split is limited to 2, so everything after the first dot is the method name. A value
        // with no dot leaves one element, and reading call[1] throws.
        String[] call = System.getProperty("call", "PosPrinter.getStatus").split("\\.", 2);
        JSONObject answer = host.call(call[0], call[1], new JSONObject(System.getProperty("options", "{}")));
        System.out.println(answer.toString(2));
    }
}
