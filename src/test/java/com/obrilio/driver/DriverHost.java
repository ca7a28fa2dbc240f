/*
 * Boots MainActivity under Robolectric with shadowed Bluetooth and WebView parts, then drives the
 * Capacitor bridge the way the page would. start prepares the shadows, clears the printer output
 * file and builds the activity. send posts a JSON message with a fresh callback id to the
 * androidBridge interface, and answer pumps the main looper until a fromNative script carries that
 * id. The PrinterSocket shadow appends every byte the app writes to a socket to PRINTER_FILE.
 * printed polls that file, and Raster parses it back into an image for QR checks.
 */
package com.obrilio.driver;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowWebView;

/**
 * The phone around the app, for the start command and the tests: Robolectric creates MainActivity
 * with the host parts it lacks (a WebView package, a service-worker controller, a Bluetooth
 * adapter with one paired printer stand-in), and calls reach the plugins as the web layer sends
 * them, through the androidBridge JavaScript interface.
 */
final class DriverHost {

    /**
     * Address of the only bonded device; the tests pass it as the printer address.
     */
    static final String PRINTER_ADDRESS = "00:11:22:33:44:55";
    static final String PRINTER_NAME = "XP-58 Printer";
    // Every byte the printer stand-in receives.
    static final File PRINTER_FILE = new File("target/printer.bin");

    final MainActivity activity;
    final WebView webView;
    final BluetoothAdapter adapter;
    /**
     * Counter behind callback ids, unique only within one host.
     */
    private int callbacks;

    private DriverHost(MainActivity activity, BluetoothAdapter adapter) {
        this.activity = activity;
        // The bridge's WebView must already exist, so this constructor runs only after setup().
        this.webView = activity.getBridge().getWebView();
        this.adapter = adapter;
    }

    static DriverHost start(boolean bluetoothGranted) {
        Application application = RuntimeEnvironment.getApplication();
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.6723.58";
        // Supplied before the activity is built below, since the bridge creates its WebView during
        // setup.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        BluetoothAdapter adapter = ((BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The adapter is enabled and has exactly one bonded device named PRINTER_NAME. Tests may
        // replace the bonded set or disable the adapter later.
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = adapter.getRemoteDevice(PRINTER_ADDRESS);
        shadowOf(printer).setName(PRINTER_NAME);
        Set<BluetoothDevice> bonded = new LinkedHashSet<>();
        bonded.add(printer);
        shadowOf(adapter).setBondedDevices(bonded);
        // Without this grant, plugin calls that need BLUETOOTH_CONNECT raise a permission request,
        // which the permission tests rely on.
        if (bluetoothGranted) {
            shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        }
        // Deleted on every start because the socket shadow appends. Leftover bytes would shift
        // every offset the print tests compute.
        PRINTER_FILE.delete();
        return new DriverHost(Robolectric.buildActivity(MainActivity.class).setup().get(), adapter);
    }

    // Sends one plugin call as the web layer does and returns the answer the page gets.
    JSONObject call(String pluginId, String methodName, JSONObject options) throws Exception {
        String callbackId = send(pluginId, methodName, options);
        return answer(callbackId);
    }

    String send(String pluginId, String methodName, JSONObject options) throws Exception {
        // Pre-increment, so the first id is "1".
        String callbackId = String.valueOf(++callbacks);
        JSONObject message = new JSONObject()
            .put("type", "message")
            .put("callbackId", callbackId)
            .put("pluginId", pluginId)
            .put("methodName", methodName)
            .put("options", options);
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        return callbackId;
    }

    JSONObject answer(String callbackId) throws Exception {
        String prefix = "window.Capacitor.fromNative(";
        // Polls for up to 60 seconds. Each pass idles the main looper so posted bridge work runs,
        // and the 10 ms sleep gives plugin threads time to finish.
        for (long deadline = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < deadline; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            // Only the most recently evaluated script is inspected, so the awaited call must be
            // the latest one to answer.
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            if (script != null && script.startsWith(prefix)) {
                // Cuts off the prefix and the closing parenthesis, leaving the JSON object the
                // page receives.
                JSONObject answer = new JSONObject(script.substring(prefix.length(), script.length() - 1));
                if (callbackId.equals(answer.getString("callbackId"))) {
                    return answer;
                }
            }
        }
        throw new AssertionError("No answer to call " + callbackId);
    }

    // What the printer stand-in has received, once it holds at least length bytes.
    static byte[] printed(int length) throws Exception {
        // Waits up to about 10 seconds (1000 × 10 ms) for the file to reach length. It returns
        // whatever is there even if shorter, so callers check the size themselves.
        for (int wait = 0; wait < 1000 && PRINTER_FILE.length() < length; wait++) {
            Thread.sleep(10);
        }
        // A missing file reads as empty; for example, printed(0) before any print gives an empty
        // array.
        return PRINTER_FILE.exists() ? Files.readAllBytes(PRINTER_FILE.toPath()) : new byte[0];
    }

    // Decodes the QR code in an image.
    static String readQr(int width, int height, int[] pixels) throws Exception {
        // HybridBinarizer thresholds the ARGB pixels. decode throws when no code is found, which
        // fails the calling test.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)))).getText();
    }

    /** The GS v 0 strips of an ESC/POS raster stream (after ESC @ and ESC a 0), as one image. */
    static final class Raster {
        /**
         * Row count of each strip, in stream order.
         */
        final List<Integer> strips = new ArrayList<>();
        final int width;
        final int height;
        // Where the bytes after the last strip start.
        final int end;
        private final ByteArrayOutputStream rows = new ByteArrayOutputStream();

        Raster(byte[] data) {
            // Starts at 5 to skip the ESC @ ESC a 0 header.
            int offset = 5;
            int bytesPerRow = 0;
            // Each strip header is 8 bytes: GS v, two more bytes, then bytes per row and row count
            // as little-endian 16-bit values, followed by the row data. For example, header bytes
            // 48,0,128,0 mean 48 bytes per row (384 dots) and 128 rows.
            while (offset + 8 <= data.length && data[offset] == 0x1D && data[offset + 1] == 'v') {
                bytesPerRow = (data[offset + 4] & 0xFF) | (data[offset + 5] & 0xFF) << 8;
                int stripHeight = (data[offset + 6] & 0xFF) | (data[offset + 7] & 0xFF) << 8;
                strips.add(stripHeight);
                rows.write(data, offset + 8, bytesPerRow * stripHeight);
                offset += 8 + bytesPerRow * stripHeight;
            }
            // Width comes from the last strip header. Height is total row bytes divided by bytes
            // per row, with max(1) so a stream without strips gives height 0 instead of dividing
            // by zero.
            width = bytesPerRow * 8;
            height = rows.size() / Math.max(1, bytesPerRow);
            end = offset;
        }

        String qr() throws Exception {
            byte[] bits = rows.toByteArray();
            int[] pixels = new int[width * height];
            for (int index = 0; index < pixels.length; index++) {
                // Bits are read most significant first: pixel i is mask 0x80 >>> (i % 8) of byte i
                // / 8, so index 9 reads mask 0x40 of byte 1. Because width is bytesPerRow * 8,
                // rows never share a byte.
                boolean black = (bits[index / 8] & (0x80 >>> (index % 8))) != 0;
                pixels[index] = black ? 0xFF000000 : 0xFFFFFFFF;
            }
            return readQr(width, height, pixels);
        }
    }

    /** The paired printer stand-in: the far end of the app's socket, saving all it receives to PRINTER_FILE. */
    @Implements(BluetoothSocket.class)
    public static class PrinterSocket extends ShadowBluetoothSocket {

        @Implementation
        @Override
        protected void connect() throws IOException {
            // The default shadow connect runs first. The reader thread is a daemon so it never
            // keeps the test JVM alive.
            super.connect();
            Thread printer = new Thread(this::receive, "printer-stand-in");
            printer.setDaemon(true);
            printer.start();
        }

        private void receive() {
            byte[] buffer = new byte[1024];
            try (FileOutputStream file = new FileOutputStream(PRINTER_FILE, true)) {
                while (true) {
                    try {
                        // Reads from the pipe that carries what the app writes to this socket's
                        // output stream.
                        int read = getOutputStreamSink().read(buffer);
                        if (read < 0) {
                            return;
                        }
                        file.write(buffer, 0, read);
                        // Flushed per chunk so printed() sees the new length as soon as the bytes
                        // arrive.
                        file.flush();
                    } catch (IOException writerGone) {
                        // The app writes each print from a thread of its own; between prints the
                        // pipe reports a dead writer, and after close the socket is done.
                        if (!isConnected()) {
                            return;
                        }
                    }
                }
            } catch (IOException error) {
                // An IOException here comes from opening or writing PRINTER_FILE, not from the
                // pipe, and it ends the reader thread.
                throw new IllegalStateException(error);
            }
        }
    }

    /** Robolectric has no service-worker controller; Capacitor only hands it a client. */
    @Implements(ServiceWorkerController.class)
    public static class ServiceWorkers {

        @Implementation
        protected static ServiceWorkerController getInstance() {
            // A fresh controller is returned on each call. Its settings are null and the client it
            // is handed is dropped.
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }
}
