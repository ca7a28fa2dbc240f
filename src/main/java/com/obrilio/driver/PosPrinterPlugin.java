/*
 * Lets a web app list paired Bluetooth devices, keep one RFCOMM connection to a receipt printer,
 * and print caller-supplied or sample receipts as raw byte streams. Calls that touch Bluetooth
 * first check BLUETOOTH_CONNECT; when it is missing they request it, and
 * bluetoothPermissionCallback resumes them by method name. Connecting, disconnecting, printing and
 * QR generation are queued on one single-thread executor, so they run one at a time in submission
 * order. The socket, its output stream and the connected address are shared volatile fields,
 * written only under connectionLock. PrintSettings turns call options into layout choices, and
 * buildReceipt hands the receipt to ReceiptRasterizer or to EscPosWriter before a chunked,
 * time-limited write.
 */
package com.obrilio.driver;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers the plugin as "PosPrinter" and maps the alias "bluetooth" to BLUETOOTH_CONNECT, so
 * requestPermissionForAlias can ask for that single runtime permission.
 */
@CapacitorPlugin(
    name = "PosPrinter",
    permissions = {
        @Permission(
            alias = PosPrinterPlugin.BLUETOOTH_PERMISSION,
            strings = { Manifest.permission.BLUETOOTH_CONNECT }
        )
    }
)
public class PosPrinterPlugin extends Plugin {

    // The alias must match the one in the annotation, because ensureBluetoothPermission requests
    // the permission by this name.
    static final String BLUETOOTH_PERMISSION = "bluetooth";

    // Text-mode line widths in characters; parseColumns returns only these two values. A width of
    // 48 or more also selects the 576-dot default raster width in PrintSettings.from.
    private static final int DEFAULT_PAPER_COLUMNS = 32;
    private static final int WIDE_PAPER_COLUMNS = 48;
    // Seconds that connectSocketWithTimeout waits for one socket connect; up to three attempts can
    // run, one after another.
    private static final int CONNECT_TIMEOUT_SECONDS = 7;
    // Seconds that writeToPrinterWithTimeout waits for a whole receipt to be written before it
    // closes the socket.
    private static final int PRINT_TIMEOUT_SECONDS = 35;
    // writeToPrinter sends data in slices of this many bytes and pauses 12 ms between slices.
    private static final int WRITE_CHUNK_SIZE = 512;
    // Service UUID passed to the first two socket attempts in connectInternal; the third attempt
    // uses channel 1 instead.
    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // Set once in load and null when the system returns no BluetoothManager or no adapter; every
    // user checks for null and rejects with BLUETOOTH_UNAVAILABLE.
    private BluetoothAdapter bluetoothAdapter;
    // Connection state is volatile so that readers on other threads, such as getStatus and
    // listPaired, see the latest values without taking the lock. All writes happen inside
    // connectionLock, through connectInternal and closeConnectionLocked.
    private volatile BluetoothSocket bluetoothSocket;
    private volatile OutputStream printerOutput;
    private volatile String connectedAddress;

    // Work on this one thread runs in submission order, so a print queued after a connect sees
    // that connection. handleOnDestroy shuts the executor down.
    private final ExecutorService printerExecutor = Executors.newSingleThreadExecutor();
    // Held for a whole connect, close or write, so a receipt's bytes never go to a stream that is
    // swapped or closed partway through.
    private final Object connectionLock = new Object();

    @Override
    public void load() {
        // getSystemService can return null, and the adapter is then left null.
        BluetoothManager bluetoothManager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
    }

    @PluginMethod
    public void listPaired(final PluginCall call) {
        // When this returns false, the call has been handed to the permission flow and is settled
        // later in bluetoothPermissionCallback.
        if (!ensureBluetoothPermission(call)) {
            return;
        }
        listPairedWithPermission(call);
    }

    private void listPairedWithPermission(PluginCall call) {
        // A null adapter means the call has already been rejected with a specific code.
        BluetoothAdapter adapter = requireEnabledAdapter(call);
        if (adapter == null) {
            return;
        }

        try {
            // getBondedDevices returns a Set, so it is copied into a list before sorting by
            // display name, ignoring case.
            List<BluetoothDevice> pairedDevices = new ArrayList<>(adapter.getBondedDevices());
            Collections.sort(pairedDevices, new Comparator<BluetoothDevice>() {
                @Override
                public int compare(BluetoothDevice first, BluetoothDevice second) {
                    String firstName = safeDeviceName(first);
                    String secondName = safeDeviceName(second);
                    if (firstName == null || secondName == null) {
                        // A null name sorts after any non-null name, and two nulls compare as
                        // equal.
                        return firstName == null ? (secondName == null ? 0 : 1) : -1;
                    }
                    return firstName.toLowerCase(Locale.ROOT)
                        .compareTo(secondName.toLowerCase(Locale.ROOT));
                }
            });

            JSArray devices = new JSArray();
            for (BluetoothDevice device : pairedDevices) {
                String name = safeDeviceName(device);
                JSObject item = new JSObject();
                item.put("name", name);
                item.put("address", device.getAddress());
                item.put("type", device.getType());
                item.put("bondState", device.getBondState());
                // isLikelyPrinter only flags names so the UI can highlight them; nothing here
                // filters the list.
                item.put("likelyPrinter", isLikelyPrinter(name));
                devices.put(item);
            }

            JSObject result = new JSObject();
            result.put("devices", devices);
            // Always true here, because requireEnabledAdapter has already rejected the call when
            // Bluetooth was off.
            result.put("bluetoothEnabled", true);
            // Null when no printer is connected.
            result.put("connectedAddress", connectedAddress);
            call.resolve(result);
        } catch (SecurityException error) {
            call.reject(
                "Немає дозволу на доступ до Bluetooth-пристроїв.",
                "BLUETOOTH_PERMISSION_DENIED",
                error
            );
        }
    }

    @PluginMethod
    public void connect(PluginCall call) {
        if (!ensureBluetoothPermission(call)) {
            return;
        }
        connectWithPermission(call);
    }

    private void connectWithPermission(final PluginCall call) {
        // The address is normalised and validated on the calling thread, so bad input is rejected
        // at once instead of waiting behind queued print jobs.
        final String address = readAddress(call.getData());
        if (!validateAddress(address, call)) {
            return;
        }

        // The socket connect blocks for seconds, so it runs on the printer executor, in order with
        // any prints already queued.
        printerExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    connectInternal(address);
                    call.resolve(connectionResult(true));
                } catch (PrinterException error) {
                    rejectPrinterError(call, error);
                }
            }
        });
    }

    @PluginMethod
    public void disconnect(PluginCall call) {
        // Needs no permission check: closing works on whatever state exists. Because it is queued,
        // it runs only after earlier print jobs finish.
        printerExecutor.execute(new Runnable() {
            @Override
            public void run() {
                closeConnection();
                call.resolve(connectionResult(false));
            }
        });
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        // Below Android 12 no runtime permission is needed to read adapter state. From Android 12
        // on, isEnabled is called only when the permission is held, and any SecurityException
        // counts as disabled.
        boolean hasPermission = hasBluetoothPermission();
        boolean adapterAvailable = bluetoothAdapter != null;
        boolean enabled = false;

        if (adapterAvailable && (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || hasPermission)) {
            try {
                enabled = bluetoothAdapter.isEnabled();
            } catch (SecurityException ignored) {
                enabled = false;
            }
        }

        // The connected flag comes from the live socket state, and the address is included only
        // when that flag is true.
        JSObject result = connectionResult(isConnectionOpen());
        result.put("bluetoothAvailable", adapterAvailable);
        result.put("bluetoothEnabled", enabled);
        // A missing permission is always reported as PROMPT; this method never reports DENIED.
        result.put("permission", (hasPermission ? PermissionState.GRANTED : PermissionState.PROMPT).toString());
        call.resolve(result);
    }

    @PluginMethod
    public void testPrint(final PluginCall call) {
        if (!ensureBluetoothPermission(call)) {
            return;
        }
        testPrintWithPermission(call);
    }

    private void testPrintWithPermission(final PluginCall call) {
        final JSObject options = call.getData();
        final String address = readAddress(options);
        // An empty address is accepted here only if a printer is already connected;
        // ensureConnectedAddress then reuses that connection.
        if (!validateAddressOrExistingConnection(address, call)) {
            return;
        }

        printerExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Either reuses the open connection to this address or opens a new one,
                    // replacing any connection to another printer.
                    String activeAddress = ensureConnectedAddress(address);
                    PrintSettings settings = PrintSettings.from(options);
                    // Fills every missing or blank header field of the supplied "receipt" object,
                    // or of a new object, with sample values so a test print always has content.
                    JSObject receipt = createSampleReceipt(options.getJSObject("receipt"));
                    int bytesWritten = writeToPrinterWithTimeout(buildReceipt(settings, receipt));
                    call.resolve(printResult(activeAddress, settings, bytesWritten));
                } catch (PrinterException error) {
                    rejectPrinterError(call, error);
                } catch (Exception error) {
                    call.reject(
                        "Не вдалося сформувати тестовий чек: " + safeMessage(error),
                        "INVALID_RECEIPT",
                        error
                    );
                }
            }
        });
    }

    @PluginMethod
    public void printReceipt(PluginCall call) {
        if (!ensureBluetoothPermission(call)) {
            return;
        }
        printReceiptWithPermission(call);
    }

    @PluginMethod
    public void generateQr(final PluginCall call) {
        // The size is clamped to 128–1024 and defaults to 384; for example 2000 becomes 1024 and
        // 50 becomes 128.
        final String payload = call.getString("payload", "").trim();
        final int size = Math.max(128, Math.min(1024, call.getInt("size", 384)));

        if (payload.isEmpty()) {
            call.reject("Не передано дані QR-коду.", "QR_PAYLOAD_REQUIRED");
            return;
        }

        // QR rendering shares the printer executor, so it waits behind any queued connect or print
        // work.
        printerExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSObject result = new JSObject();
                    result.put("dataUrl", QrCodeRenderer.toDataUrl(payload, size));
                    result.put("size", size);
                    call.resolve(result);
                } catch (Exception error) {
                    call.reject(
                        "Не вдалося сформувати QR-код: " + safeMessage(error),
                        "QR_GENERATION_FAILED",
                        error
                    );
                }
            }
        });
    }

    private void printReceiptWithPermission(final PluginCall call) {
        final JSObject options = call.getData();
        final String address = readAddress(options);
        // The receipt is checked before the address, so a call missing both is rejected for the
        // receipt.
        final JSObject receipt = call.getObject("receipt");
        if (receipt == null) {
            call.reject("Не передано об'єкт receipt.", "INVALID_RECEIPT");
            return;
        }
        if (!validateAddressOrExistingConnection(address, call)) {
            return;
        }

        printerExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String activeAddress = ensureConnectedAddress(address);
                    PrintSettings settings = PrintSettings.from(options);
                    // Runtime errors from buildReceipt fall through to the generic catch and
                    // become INVALID_RECEIPT. Write failures arrive as PrinterException with their
                    // own codes.
                    byte[] payload = buildReceipt(settings, receipt);
                    int bytesWritten = writeToPrinterWithTimeout(payload);
                    call.resolve(printResult(activeAddress, settings, bytesWritten));
                } catch (PrinterException error) {
                    rejectPrinterError(call, error);
                } catch (Exception error) {
                    call.reject(
                        "Не вдалося сформувати чек: " + safeMessage(error),
                        "INVALID_RECEIPT",
                        error
                    );
                }
            }
        });
    }

    // Runs after the system permission dialog. If the permission is still missing the call is
    // rejected; otherwise the call is routed by method name to the same *WithPermission method a
    // granted call would have used. An unknown name is simply resolved with no data.
    @PermissionCallback
    private void bluetoothPermissionCallback(PluginCall call) {
        if (call == null) {
            return;
        }

        if (!hasBluetoothPermission()) {
            call.reject(
                "Дозвольте застосунку доступ до пристроїв поблизу, щоб використовувати Bluetooth-принтер.",
                "BLUETOOTH_PERMISSION_DENIED"
            );
            return;
        }

        switch (call.getMethodName()) {
            case "listPaired":
                listPairedWithPermission(call);
                break;
            case "connect":
                connectWithPermission(call);
                break;
            case "testPrint":
                testPrintWithPermission(call);
                break;
            case "printReceipt":
                printReceiptWithPermission(call);
                break;
            default:
                call.resolve();
                break;
        }
    }

    // Returns true only if the permission is already held. Otherwise it starts the request and
    // returns false, and the caller must return without settling the call, because the callback
    // will do that.
    private boolean ensureBluetoothPermission(PluginCall call) {
        if (hasBluetoothPermission()) {
            return true;
        }
        requestPermissionForAlias(BLUETOOTH_PERMISSION, call, "bluetoothPermissionCallback");
        return false;
    }

    // BLUETOOTH_CONNECT is a runtime permission only from Android 12 (S), so on older versions
    // this always returns true.
    private boolean hasBluetoothPermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            ContextCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_CONNECT) ==
                PackageManager.PERMISSION_GRANTED;
    }

    // Rejects the call and returns null when there is no adapter, Bluetooth is off, or reading its
    // state throws SecurityException; otherwise it returns the adapter.
    private BluetoothAdapter requireEnabledAdapter(PluginCall call) {
        if (bluetoothAdapter == null) {
            call.reject("Цей пристрій не підтримує Bluetooth.", "BLUETOOTH_UNAVAILABLE");
            return null;
        }

        try {
            if (!bluetoothAdapter.isEnabled()) {
                call.reject("Увімкніть Bluetooth на телефоні.", "BLUETOOTH_OFF");
                return null;
            }
        } catch (SecurityException error) {
            call.reject(
                "Немає дозволу на використання Bluetooth.",
                "BLUETOOTH_PERMISSION_DENIED",
                error
            );
            return null;
        }

        return bluetoothAdapter;
    }

    // checkBluetoothAddress accepts only colon-separated uppercase hex. readAddress uppercases the
    // input first, so "aa:bb:cc:dd:ee:ff" passes as "AA:BB:CC:DD:EE:FF".
    private boolean validateAddress(String address, PluginCall call) {
        if (address == null || address.trim().isEmpty()) {
            call.reject("Оберіть Bluetooth-принтер.", "ADDRESS_REQUIRED");
            return false;
        }
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            call.reject("Некоректна MAC-адреса Bluetooth-принтера.", "INVALID_ADDRESS");
            return false;
        }
        return true;
    }

    // A blank address is allowed only while a connection is open and its address is known; any
    // non-blank address goes through full validation.
    private boolean validateAddressOrExistingConnection(String address, PluginCall call) {
        if (address == null || address.trim().isEmpty()) {
            if (isConnectionOpen() && connectedAddress != null) {
                return true;
            }
            call.reject("Оберіть Bluetooth-принтер.", "ADDRESS_REQUIRED");
            return false;
        }
        return validateAddress(address, call);
    }

    // "address" takes precedence, and "macAddress" is read only when "address" is missing or
    // blank. The result is trimmed and uppercased, or null if neither key is set.
    private String readAddress(JSObject options) {
        String address = options.getString("address");
        if (address == null || address.trim().isEmpty()) {
            address = options.getString("macAddress");
        }
        return address == null ? null : address.trim().toUpperCase(Locale.ROOT);
    }

    private String ensureConnectedAddress(String requestedAddress) throws PrinterException {
        String address = requestedAddress;
        // A blank request falls back to the current connection. If that connection dropped after
        // validation, this throws ADDRESS_REQUIRED.
        if ((address == null || address.isEmpty()) && isConnectionOpen()) {
            address = connectedAddress;
        }
        if (address == null || address.isEmpty()) {
            throw new PrinterException("ADDRESS_REQUIRED", "Оберіть Bluetooth-принтер.");
        }

        // Returns at once when already connected to this address, so repeated prints reuse one
        // socket.
        connectInternal(address);
        return address;
    }

    private void connectInternal(String address) throws PrinterException {
        // The whole check-close-connect sequence holds the lock, so two requests can never open
        // two sockets or interleave with a write.
        synchronized (connectionLock) {
            if (isConnectionOpen() && address.equalsIgnoreCase(connectedAddress)) {
                return;
            }

            // Any existing connection is closed first, even one to a different printer, so
            // switching printers drops the old socket before the new attempt.
            closeConnectionLocked();

            BluetoothAdapter adapter = bluetoothAdapter;
            if (adapter == null) {
                throw new PrinterException("BLUETOOTH_UNAVAILABLE", "Цей пристрій не підтримує Bluetooth.");
            }

            if (!adapter.isEnabled()) {
                throw new PrinterException("BLUETOOTH_OFF", "Увімкніть Bluetooth на телефоні.");
            }

            BluetoothDevice device;
            try {
                device = adapter.getRemoteDevice(address);
            } catch (IllegalArgumentException error) {
                throw new PrinterException("INVALID_ADDRESS", "Некоректна MAC-адреса принтера.", error);
            }

            // Connecting only to bonded devices means an unpaired address fails fast with
            // DEVICE_NOT_PAIRED instead of waiting for connect timeouts.
            Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
            if (!bondedDevices.contains(device)) {
                throw new PrinterException(
                    "DEVICE_NOT_PAIRED",
                    "Спочатку спаріть принтер у налаштуваннях Bluetooth Android."
                );
            }

            // An ongoing discovery scan slows RFCOMM connects, so it is cancelled first when the
            // permission allows it.
            cancelDiscoveryWhenAllowed(adapter);

            // Holds the error from the most recent failed attempt, which is attached to the final
            // CONNECTION_FAILED.
            Exception lastError = null;
            BluetoothSocket socket = null;
            try {
                socket = device.createInsecureRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
                connectSocketWithTimeout(socket);
            } catch (Exception error) {
                lastError = error;
                closeQuietly(socket);
                socket = null;
            }

            // Falls back to a secure socket only when the insecure attempt left no connected
            // socket.
            if (socket == null || !socket.isConnected()) {
                try {
                    socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
                    connectSocketWithTimeout(socket);
                } catch (Exception error) {
                    lastError = error;
                    closeQuietly(socket);
                    socket = null;
                }
            }

            if (socket == null || !socket.isConnected()) {
                try {
                    // The last attempt calls createRfcommSocket(int) by reflection on channel 1. A
                    // missing method, an invocation failure or a connect error are all caught by
                    // the broad catch.
                    Method createRfcommSocket = device.getClass().getMethod("createRfcommSocket", int.class);
                    socket = (BluetoothSocket) createRfcommSocket.invoke(device, 1);
                    connectSocketWithTimeout(socket);
                } catch (Exception error) {
                    lastError = error;
                    closeQuietly(socket);
                    socket = null;
                }
            }

            // Reached when all three attempts failed; the message and code are the same whichever
            // attempt failed last.
            if (socket == null || !socket.isConnected()) {
                throw new PrinterException(
                    "CONNECTION_FAILED",
                    "Не вдалося підключитися до принтера. Перевірте, що він увімкнений і не підключений до іншого телефону.",
                    lastError
                );
            }

            // The shared fields are set only after a socket is connected. If getOutputStream
            // fails, all three are reset so isConnectionOpen stays false.
            try {
                bluetoothSocket = socket;
                printerOutput = socket.getOutputStream();
                connectedAddress = address;
            } catch (IOException error) {
                closeQuietly(socket);
                bluetoothSocket = null;
                printerOutput = null;
                connectedAddress = null;
                throw new PrinterException("CONNECTION_FAILED", "Не вдалося відкрити канал друку.", error);
            }
        }
    }

    // socket.connect() blocks without its own time limit, so it runs on a separate daemon thread
    // while this thread waits up to CONNECT_TIMEOUT_SECONDS. On timeout or interrupt the socket is
    // closed and the task cancelled. A failure inside connect is unwrapped and rethrown unchanged.
    private void connectSocketWithTimeout(final BluetoothSocket socket) throws Exception {
        FutureTask<Void> task = new FutureTask<>(new Callable<Void>() {
            @Override
            public Void call() throws IOException {
                socket.connect();
                return null;
            }
        });

        Thread connectThread = new Thread(task, "printer-bt-connect");
        // As a daemon, a connect thread that never returns does not keep the process alive.
        connectThread.setDaemon(true);
        connectThread.start();

        try {
            task.get(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (TimeoutException error) {
            // Closing the socket aborts the blocked connect() on the helper thread; cancel(true)
            // then interrupts that thread as well.
            closeQuietly(socket);
            task.cancel(true);
            throw new IOException("Час очікування Bluetooth-з'єднання вичерпано.", error);
        } catch (InterruptedException error) {
            closeQuietly(socket);
            task.cancel(true);
            // Restores the interrupt flag cleared by catching InterruptedException, so the
            // executor thread still sees the interrupt.
            Thread.currentThread().interrupt();
            throw new IOException("Підключення до принтера перервано.", error);
        } catch (ExecutionException error) {
            // The IOException thrown by connect() is rethrown as is, so connectInternal records
            // the real cause in lastError.
            Throwable cause = error.getCause();
            if (cause instanceof Exception) {
                throw (Exception) cause;
            }
            throw new IOException("Не вдалося відкрити Bluetooth-з'єднання.", cause);
        }
    }

    // From Android 12, cancelDiscovery needs BLUETOOTH_SCAN, which this plugin does not request;
    // without it the step is skipped.
    private void cancelDiscoveryWhenAllowed(BluetoothAdapter adapter) {
        try {
            if (
                Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                ContextCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_SCAN) ==
                    PackageManager.PERMISSION_GRANTED
            ) {
                adapter.cancelDiscovery();
            }
        } catch (SecurityException ignored) {
            // Printing continues without cancelling discovery.
        }
    }

    // Holds connectionLock for the whole receipt and writes it in WRITE_CHUNK_SIZE slices,
    // flushing each and pausing 12 ms before the next. No pause follows the last slice: 1300 bytes
    // go out as 512, 512 and 276 with two pauses. Any I/O or permission error closes the
    // connection, so the next print reconnects, and is reported as PRINT_FAILED. Returns the full
    // array length.
    private int writeToPrinter(byte[] data) throws PrinterException {
        synchronized (connectionLock) {
            if (!isConnectionOpen() || printerOutput == null) {
                throw new PrinterException("NOT_CONNECTED", "Немає активного підключення до принтера.");
            }

            try {
                for (int offset = 0; offset < data.length; offset += WRITE_CHUNK_SIZE) {
                    int length = Math.min(WRITE_CHUNK_SIZE, data.length - offset);
                    printerOutput.write(data, offset, length);
                    printerOutput.flush();

                    if (offset + length < data.length) {
                        try {
                            Thread.sleep(12);
                        } catch (InterruptedException error) {
                            Thread.currentThread().interrupt();
                            throw new IOException("Друк перервано.", error);
                        }
                    }
                }
            } catch (IOException | SecurityException error) {
                closeConnectionLocked();
                throw new PrinterException(
                    "PRINT_FAILED",
                    "Принтер не прийняв чек. Перевірте папір, живлення і Bluetooth-з'єднання.",
                    error
                );
            }

            return data.length;
        }
    }

    // Runs writeToPrinter on a daemon thread and waits up to PRINT_TIMEOUT_SECONDS. A timeout or
    // interrupt closes the socket, which makes the blocked write fail and release the lock. A
    // PrinterException from the write keeps its own code, and any other cause is wrapped as
    // PRINT_FAILED.
    private int writeToPrinterWithTimeout(final byte[] data) throws PrinterException {
        FutureTask<Integer> task = new FutureTask<>(new Callable<Integer>() {
            @Override
            public Integer call() throws PrinterException {
                return writeToPrinter(data);
            }
        });

        Thread writeThread = new Thread(task, "printer-bt-write");
        writeThread.setDaemon(true);
        writeThread.start();

        try {
            return task.get(PRINT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (TimeoutException error) {
            // The socket is closed directly instead of through closeConnection, because the write
            // thread still holds connectionLock; its catch then clears the shared fields.
            closeQuietly(bluetoothSocket);
            task.cancel(true);
            throw new PrinterException(
                "PRINT_TIMEOUT",
                "Принтер не підтвердив друк за " +
                    PRINT_TIMEOUT_SECONDS +
                    " секунд. Перевірте папір, живлення та надрукований чек перед повтором.",
                error
            );
        } catch (InterruptedException error) {
            closeQuietly(bluetoothSocket);
            task.cancel(true);
            Thread.currentThread().interrupt();
            throw new PrinterException("PRINT_INTERRUPTED", "Друк перервано.", error);
        } catch (ExecutionException error) {
            Throwable cause = error.getCause();
            if (cause instanceof PrinterException) {
                throw (PrinterException) cause;
            }
            throw new PrinterException("PRINT_FAILED", "Принтер не прийняв чек.", cause);
        }
    }

    // Graphics mode, or any non-blank qrPayload even in text mode, sends the receipt to
    // ReceiptRasterizer. Otherwise EscPosWriter lays out text in this order: centred header,
    // left-aligned staff lines, items, totals, payment, phone, date with number, and footer.
    private byte[] buildReceipt(PrintSettings settings, JSObject receipt) {
        if (settings.graphics || !text(receipt, "qrPayload").isEmpty()) {
            return ReceiptRasterizer.build(receipt, settings.dotWidth, settings.cut, settings.feedLines);
        }

        EscPosWriter writer = new EscPosWriter(settings);
        writer.initialize();
        writer.alignCenter();

        String businessName = text(receipt, "businessName");
        if (!businessName.isEmpty()) {
            writer.bold(true);
            writer.wrapped(businessName);
            writer.bold(false);
        }
        // wrapped ignores blank text, so missing header fields add no empty lines.
        writer.wrapped(text(receipt, "documentTitle"));
        writer.wrapped(text(receipt, "owner"));

        // Non-array or missing addressLines are skipped; blank entries inside the array print
        // nothing.
        JSONArray addressLines = receipt.optJSONArray("addressLines");
        if (addressLines != null) {
            for (int index = 0; index < addressLines.length(); index += 1) {
                String addressLine = addressLines.optString(index, "").trim();
                if (!addressLine.isEmpty()) {
                    writer.wrapped(addressLine);
                }
            }
        }

        writer.wrapped(text(receipt, "account"));
        writer.wrapped(text(receipt, "taxId"));
        writer.alignLeft();
        writer.separator();

        String cashier = text(receipt, "cashier");
        if (!cashier.isEmpty()) {
            writer.wrapped("Касир: " + cashier);
        }
        String posName = text(receipt, "posName");
        if (!posName.isEmpty()) {
            writer.wrapped("POS: " + posName);
        }
        String customerName = text(receipt, "customerName");
        if (!customerName.isEmpty()) {
            writer.wrapped("Клієнт: " + customerName);
        }
        // The separator after cashier, POS and customer appears only when at least one of them was
        // printed.
        if (!cashier.isEmpty() || !posName.isEmpty() || !customerName.isEmpty()) {
            writer.separator();
        }

        JSONArray items = receipt.optJSONArray("items");
        if (items != null) {
            for (int index = 0; index < items.length(); index += 1) {
                JSONObject item = items.optJSONObject(index);
                // Entries that are not JSON objects are skipped without an error.
                if (item == null) {
                    continue;
                }
                String name = item.optString("name", "Товар").trim();
                double quantity = item.optDouble("quantity", 1);
                long unitPriceCents = item.optLong("unitPriceCents", 0);
                // An explicit lineTotalCents wins; otherwise the total is unitPriceCents times
                // quantity, rounded. Unit 3510 with quantity 1.5 gives 5265.
                long lineTotalCents = item.has("lineTotalCents")
                    ? item.optLong("lineTotalCents", 0)
                    : Math.round(unitPriceCents * quantity);
                String quantityLine = formatQuantity(quantity) + " x " + formatMoney(unitPriceCents);
                // Each item prints name and line total on one row, then "quantity x unit price"
                // below it, then a blank line.
                writer.pair(name.isEmpty() ? "Товар" : name, formatMoney(lineTotalCents));
                writer.line(quantityLine);
                writer.line("");
            }
        }

        writer.separator();
        writer.bold(true);
        // The total defaults to 0.00 when totalCents is absent.
        writer.pair("РАЗОМ:", formatMoney(receipt.optLong("totalCents", 0)));
        writer.bold(false);

        String paymentLabel = text(receipt, "paymentLabel");
        if (!paymentLabel.isEmpty()) {
            // The payment row appears only with a label, and the paid amount falls back to
            // totalCents when paidCents is absent.
            long paidCents = receipt.has("paidCents")
                ? receipt.optLong("paidCents", 0)
                : receipt.optLong("totalCents", 0);
            writer.pair(paymentLabel, formatMoney(paidCents));
        }
        // Change is printed whenever the key exists, even when it is 0.
        if (receipt.has("changeCents")) {
            writer.pair("Решта", formatMoney(receipt.optLong("changeCents", 0)));
        }

        writer.separator();
        String phone = text(receipt, "phone");
        if (!phone.isEmpty()) {
            writer.alignCenter();
            writer.wrapped(phone);
            writer.alignLeft();
        }

        String createdAt = text(receipt, "createdAt");
        String receiptNumber = text(receipt, "receiptNumber");
        if (!createdAt.isEmpty() || !receiptNumber.isEmpty()) {
            // When only one value exists, pair still works: a blank date leaves the receipt number
            // flush right.
            writer.pair(createdAt, receiptNumber);
        }

        String footer = text(receipt, "footer");
        if (!footer.isEmpty()) {
            writer.alignCenter();
            // The footer is left centred; finish switches alignment back to left before feeding
            // paper.
            writer.wrapped(footer);
        }

        writer.finish(settings.cut, settings.feedLines);
        return writer.toByteArray();
    }

    // Fills the supplied header, or a new object, with sample values wherever a field is absent or
    // blank. The five sample items are added only when items is missing or empty. The default
    // totalCents of 95700 equals the sum of the sample line totals (30000 + 17550 + 3210 + 12840 +
    // 32100), but it is set whenever totalCents is absent, whatever the items are.
    private static JSObject createSampleReceipt(JSObject suppliedHeader) {
        JSObject receipt = suppliedHeader == null ? new JSObject() : suppliedHeader;

        putDefault(receipt, "businessName", "ПЕКАРНЯ ПРИКЛАД");
        putDefault(receipt, "documentTitle", "ВИДАТКОВА НАКЛАДНА - ФОП");
        putDefault(receipt, "owner", "Зразок П.П.");

        if (receipt.optJSONArray("addressLines") == null) {
            JSArray addressLines = new JSArray();
            addressLines.put("Зразкова обл., 00000, смт Приклад");
            addressLines.put("Вул. Прикладна, цех 1");
            addressLines.put("Зразковий р-н, Приклад");
            receipt.put("addressLines", addressLines);
        }

        putDefault(receipt, "account", "UA000000000000000000000000000");
        putDefault(receipt, "taxId", "ІПН 0000000000");
        putDefault(receipt, "cashier", "Власник");
        putDefault(receipt, "posName", "Машина 12");
        putDefault(receipt, "phone", "Телефон пекарні +38 000 00 00 000");
        putDefault(receipt, "receiptNumber", "#13-6241");
        // The sample date uses the device's current time and default locale.
        putDefault(receipt, "createdAt", new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(new Date()));
        putDefault(receipt, "paymentLabel", "Готівка");
        if (!receipt.has("totalCents")) {
            receipt.put("totalCents", 95700L);
        }

        JSONArray items = receipt.optJSONArray("items");
        if (items == null || items.length() == 0) {
            JSArray demoItems = new JSArray();
            demoItems.put(sampleItem("Хліб подов. з кунжутом", 10, 3000, 30000));
            demoItems.put(sampleItem("Тостовий хліб", 5, 3510, 17550));
            demoItems.put(sampleItem("Житній нарізаний 600г", 1, 3210, 3210));
            demoItems.put(sampleItem("Буковинський 600г", 4, 3210, 12840));
            demoItems.put(sampleItem("Хліб подовий різ скиб 550г", 10, 3210, 32100));
            receipt.put("items", demoItems);
        }

        return receipt;
    }

    private static JSObject sampleItem(String name, double quantity, long unitPriceCents, long lineTotalCents) {
        JSObject item = new JSObject();
        item.put("name", name);
        item.put("quantity", quantity);
        item.put("unitPriceCents", unitPriceCents);
        item.put("lineTotalCents", lineTotalCents);
        return item;
    }

    // Replaces a value that is absent or whose string form is blank after trimming; any other
    // existing value is kept.
    private static void putDefault(JSObject object, String key, String value) {
        if (!object.has(key) || object.optString(key, "").trim().isEmpty()) {
            object.put(key, value);
        }
    }

    private static String text(JSONObject object, String key) {
        String value = object.optString(key, "");
        // The trimmed string value, or an empty string when the key is absent.
        return value == null ? "" : value.trim();
    }

    // Divides cents by 100 and formats with Locale.US, so the separator is always a dot: 95700
    // gives "957.00" and -50 gives "-0.50".
    private static String formatMoney(long cents) {
        return String.format(Locale.US, "%.2f", cents / 100.0);
    }

    // Values within 0.000001 of a whole number print without decimals, so 2.0000001 gives "2".
    // Other values print with three decimals and lose trailing zeros and a bare dot, so 1.5 gives
    // "1.5".
    private static String formatQuantity(double quantity) {
        if (Math.abs(quantity - Math.rint(quantity)) < 0.000001) {
            return String.valueOf((long) Math.rint(quantity));
        }
        return String
            .format(Locale.US, "%.3f", quantity)
            .replaceAll("0+$", "")
            .replaceAll("\\.$", "");
    }

    // Matches lowercase substrings, so any name containing one of these fragments counts, such as
    // "POS-58" through "pos".
    private static boolean isLikelyPrinter(String name) {
        if (name == null) {
            return false;
        }
        String value = name.toLowerCase(Locale.ROOT);
        return (
            value.contains("printer") ||
            value.contains("pos") ||
            value.contains("thermal") ||
            value.contains("esc") ||
            value.contains("rpp") ||
            value.contains("mpt") ||
            value.contains("mtp") ||
            value.contains("xp-") ||
            value.contains("pt-")
        );
    }

    // Returns a trimmed name, or a fixed placeholder when the name is null, blank or unreadable
    // for lack of permission; it never returns null.
    private static String safeDeviceName(BluetoothDevice device) {
        try {
            String name = device.getName();
            return name == null || name.trim().isEmpty() ? "Bluetooth-пристрій" : name.trim();
        } catch (SecurityException ignored) {
            return "Bluetooth-пристрій";
        }
    }

    private JSObject connectionResult(boolean connected) {
        JSObject result = new JSObject();
        result.put("connected", connected);
        // The address is sent only when the connected flag is true, so disconnect always reports a
        // null address.
        result.put("address", connected ? connectedAddress : null);
        return result;
    }

    // Echoes the settings actually applied after clamping, which can differ from what the caller
    // requested.
    private JSObject printResult(String address, PrintSettings settings, int bytesWritten) {
        JSObject result = new JSObject();
        result.put("success", true);
        result.put("connected", true);
        result.put("address", address);
        result.put("paperColumns", settings.columns);
        result.put("printMode", settings.printMode);
        result.put("dotWidth", settings.dotWidth);
        result.put("codePage", settings.codePageName);
        result.put("bytesWritten", bytesWritten);
        return result;
    }

    private boolean isConnectionOpen() {
        // The socket is read once into a local, so the null check and isConnected test the same
        // object even if another thread replaces the field.
        BluetoothSocket socket = bluetoothSocket;
        return socket != null && socket.isConnected() && printerOutput != null;
    }

    private void closeConnection() {
        synchronized (connectionLock) {
            closeConnectionLocked();
        }
    }

    // The caller must hold connectionLock. The stream is closed before the socket, and all three
    // fields are cleared even if closing fails.
    private void closeConnectionLocked() {
        if (printerOutput != null) {
            try {
                printerOutput.close();
            } catch (IOException ignored) {
                // Socket close below is enough.
            }
        }
        closeQuietly(bluetoothSocket);
        printerOutput = null;
        bluetoothSocket = null;
        connectedAddress = null;
    }

    // Accepts null and ignores close errors, so it can run on half-built or already broken
    // sockets.
    private static void closeQuietly(BluetoothSocket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // The printer may already be unavailable.
            }
        }
    }

    // Falls back to the exception class's simple name when the message is null or blank, so
    // rejection texts never end in "null".
    private static String safeMessage(Throwable error) {
        return error.getMessage() == null || error.getMessage().trim().isEmpty()
            ? error.getClass().getSimpleName()
            : error.getMessage();
    }

    private static void rejectPrinterError(PluginCall call, PrinterException error) {
        // The code field becomes the rejection code seen by JavaScript, next to the localised
        // message.
        call.reject(error.getMessage(), error.code, error);
    }

    @Override
    protected void handleOnDestroy() {
        // Closes the printer connection first; shutdownNow then interrupts any running task and
        // discards queued ones.
        closeConnection();
        printerExecutor.shutdownNow();
    }

    // A checked exception that pairs a stable error code with a user-facing message for
    // rejectPrinterError.
    private static final class PrinterException extends Exception {

        final String code;

        PrinterException(String code, String message) {
            super(message);
            this.code = code;
        }

        PrinterException(String code, String message, Throwable cause) {
            super(message, cause);
            this.code = code;
        }
    }

    // Builds an ESC/POS byte stream in memory. Text is encoded with the settings' charset and
    // wrapped at settings.columns, and nothing reaches the printer until toByteArray is written.
    private static final class EscPosWriter {

        private static final byte ESC = 0x1B;
        private static final byte GS = 0x1D;

        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private final PrintSettings settings;

        EscPosWriter(PrintSettings settings) {
            this.settings = settings;
        }

        /**
         * ESC @ resets the printer, so it must come first, before ESC t selects the code page
         * table number. ESC 2 restores default line spacing, and alignment and bold are then set
         * explicitly.
         */
        void initialize() {
            command(ESC, '@');
            command(ESC, 't', settings.codePageNumber);
            command(ESC, '2');
            alignLeft();
            bold(false);
        }

        void alignLeft() {
            command(ESC, 'a', 0);
        }

        void alignCenter() {
            command(ESC, 'a', 1);
        }

        /**
         * Bold stays on until turned off, so callers pair each bold(true) with bold(false).
         */
        void bold(boolean enabled) {
            command(ESC, 'E', enabled ? 1 : 0);
        }

        void line(String text) {
            writeText(text == null ? "" : text);
            bytes.write('\n');
        }

        /**
         * Blank text prints nothing; other text is broken into lines no wider than the column
         * count.
         */
        void wrapped(String text) {
            if (text == null || text.trim().isEmpty()) {
                return;
            }

            for (String line : wrap(text, settings.columns)) {
                line(line);
            }
        }

        /**
         * Puts the left text and the right value on one row with the value flush right. A right
         * value as wide as the line makes both print as separate wrapped blocks. Otherwise the
         * left text wraps to columns - right length - 1, and only its last piece shares the row:
         * with 32 columns, "РАЗОМ:" and "957.00" are padded with 20 spaces. Lengths are counted in
         * characters, which are single bytes in both supported code pages.
         */
        void pair(String left, String right) {
            String safeLeft = left == null ? "" : left.trim();
            String safeRight = right == null ? "" : right.trim();

            if (safeRight.length() >= settings.columns) {
                wrapped(safeLeft);
                wrapped(safeRight);
                return;
            }

            int availableLeft = settings.columns - safeRight.length() - 1;
            List<String> wrappedLeft = wrap(safeLeft, Math.max(1, availableLeft));
            if (wrappedLeft.isEmpty()) {
                wrappedLeft.add("");
            }

            for (int index = 0; index < wrappedLeft.size() - 1; index += 1) {
                line(wrappedLeft.get(index));
            }

            String lastLeft = wrappedLeft.get(wrappedLeft.size() - 1);
            // At least one space always separates the two sides, even if rounding leaves the row
            // full.
            int spaces = Math.max(1, settings.columns - lastLeft.length() - safeRight.length());
            line(lastLeft + repeat(' ', spaces) + safeRight);
        }

        /**
         * A full-width row of dashes.
         */
        void separator() {
            line(repeat('-', settings.columns));
        }

        /**
         * Resets bold and alignment, feeds the given number of blank lines, then sends GS V 0 for
         * a full cut only when cutting is enabled.
         */
        void finish(boolean cut, int feedLines) {
            bold(false);
            alignLeft();
            for (int index = 0; index < feedLines; index += 1) {
                line("");
            }
            if (cut) {
                command(GS, 'V', 0x00);
            }
        }

        byte[] toByteArray() {
            return bytes.toByteArray();
        }

        private void command(int... values) {
            for (int value : values) {
                // Each value is masked to its low byte, so the char and int arguments are written
                // as single bytes.
                bytes.write(value & 0xFF);
            }
        }

        private void writeText(String value) {
            // For CP866 the text is normalised before encoding; CP1251 text is encoded as given.
            String normalized = settings.codePageName.equals("CP866") ? normalizeForCp866(value) : value;
            byte[] encoded = normalized.getBytes(settings.charset);
            bytes.write(encoded, 0, encoded.length);
        }

        /**
         * Replaces І and Ї with Latin I, Є with Cyrillic Е and Ґ with Г, in both cases, before
         * CP866 encoding.
         */
        private static String normalizeForCp866(String text) {
            return text
                .replace('І', 'I')
                .replace('і', 'i')
                .replace('Ї', 'I')
                .replace('ї', 'i')
                .replace('Є', 'Е')
                .replace('є', 'е')
                .replace('Ґ', 'Г')
                .replace('ґ', 'г');
        }

        /**
         * Drops carriage returns and splits on newlines, keeping empty paragraphs as empty lines.
         * Each paragraph breaks at the last space at or before the width, or is cut hard at the
         * width when there is none. With width 10, "hello big world" gives "hello big" and
         * "world".
         */
        private static List<String> wrap(String source, int width) {
            List<String> result = new ArrayList<>();
            if (source == null) {
                return result;
            }

            String[] paragraphs = source.replace("\r", "").split("\n", -1);
            for (String paragraph : paragraphs) {
                String remaining = paragraph.trim();
                if (remaining.isEmpty()) {
                    result.add("");
                    continue;
                }

                while (remaining.length() > width) {
                    int splitAt = remaining.lastIndexOf(' ', width);
                    if (splitAt <= 0) {
                        splitAt = width;
                    }
                    result.add(remaining.substring(0, splitAt).trim());
                    remaining = remaining.substring(splitAt).trim();
                }

                if (!remaining.isEmpty()) {
                    result.add(remaining);
                }
            }

            return result;
        }

        private static String repeat(char value, int count) {
            // A zero or negative count gives an empty string.
            StringBuilder result = new StringBuilder(Math.max(0, count));
            for (int index = 0; index < count; index += 1) {
                result.append(value);
            }
            return result.toString();
        }
    }

    // Immutable per-call print options built by from; each field has already been clamped or
    // normalised there.
    private static final class PrintSettings {

        final int columns;
        final String printMode;
        final boolean graphics;
        final int dotWidth;
        final String codePageName;
        final Charset charset;
        final int codePageNumber;
        final boolean cut;
        final int feedLines;

        PrintSettings(int columns, String printMode, boolean graphics, int dotWidth, String codePageName, Charset charset, int codePageNumber, boolean cut, int feedLines) {
            this.columns = columns;
            this.printMode = printMode;
            this.graphics = graphics;
            this.dotWidth = dotWidth;
            this.codePageName = codePageName;
            this.charset = charset;
            this.codePageNumber = codePageNumber;
            this.cut = cut;
            this.feedLines = feedLines;
        }

        /**
         * paperWidth decides the columns when the key exists, even if unparsable; width is read
         * only when paperWidth is absent. Any mode other than "text" means graphics. The dot width
         * snaps to 576 when the request is at least 500, otherwise 384, and "80mm" therefore
         * defaults to 576. Code page numbers are clamped to 0–255 and feed lines to 1–8 (default
         * 4); cutting is off by default.
         */
        static PrintSettings from(JSObject options) {
            int columns = parseColumns(options.opt("paperWidth"));
            if (!options.has("paperWidth")) {
                columns = parseColumns(options.opt("width"));
            }

            String mode = options.optString("printMode", "graphics").trim().toLowerCase(Locale.ROOT);
            boolean graphics = !mode.equals("text");
            String printMode = graphics ? "graphics" : "text";
            int defaultDotWidth = columns >= WIDE_PAPER_COLUMNS ? 576 : 384;
            int requestedDotWidth = options.optInt("dotWidth", defaultDotWidth);
            int dotWidth = requestedDotWidth >= 500 ? 576 : 384;
            String namedCodePage = options.optString("codePage", "CP1251").trim().toUpperCase(Locale.ROOT);
            String codePageName = "CP1251";
            Charset charset = Charset.forName("windows-1251");
            int defaultCodePageNumber = 46;
            // Only these three spellings select CP866 with its own default table number; every
            // other name falls back to CP1251.
            if (namedCodePage.equals("CP866") || namedCodePage.equals("IBM866") || namedCodePage.equals("866")) {
                codePageName = "CP866";
                charset = Charset.forName("IBM866");
                defaultCodePageNumber = 17;
            }
            int codePageNumber = options.optInt("codePageNumber", defaultCodePageNumber);
            codePageNumber = Math.max(0, Math.min(255, codePageNumber));
            boolean cut = options.optBoolean("cut", false);
            int feedLines = Math.max(1, Math.min(8, options.optInt("feedLines", 4)));

            return new PrintSettings(columns, printMode, graphics, dotWidth, codePageName, charset, codePageNumber, cut, feedLines);
        }

        /**
         * Strips "mm", parses the rest as a number and rounds it. Exactly 48, or 76 and above,
         * gives 48 columns; anything else, including unparsable text, gives 32. So "58mm" gives
         * 32, while "80" and "48" give 48.
         */
        private static int parseColumns(Object rawWidth) {
            if (rawWidth == null || rawWidth == JSONObject.NULL) {
                return DEFAULT_PAPER_COLUMNS;
            }

            String raw = String.valueOf(rawWidth).toLowerCase(Locale.ROOT).replace("mm", "").trim();
            try {
                int mm = (int) Math.round(Double.parseDouble(raw));
                return mm == 48 || mm >= 76 ? WIDE_PAPER_COLUMNS : DEFAULT_PAPER_COLUMNS;
            } catch (NumberFormatException ignored) {
                return DEFAULT_PAPER_COLUMNS;
            }
        }
    }
}
