/*
 * Checks the bytes each PosPrinter print method writes by comparing the printer output file before
 * and after a call. call() asserts success and that exactly bytesWritten new bytes arrived, then
 * returns only that slice, so later calls in one test see just their own output. Raster output is
 * parsed with DriverHost.Raster, and text output is decoded with the code page it selects. sale(),
 * a small sale whose totals add up, is shared with PrintRulesTest.
 */
package com.obrilio.driver;

import static com.obrilio.driver.PosPrinterConnectionTest.error;
import static com.obrilio.driver.PosPrinterConnectionTest.printer;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.nio.charset.Charset;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PosPrinterPrintTest {

    private DriverHost host;
    /**
     * The last call's answer, kept so tests can read fields other than bytesWritten.
     */
    private JSONObject answer;

    @Before
    public void startApp() {
        host = DriverHost.start(true);
    }

    // Sends one call and returns the bytes it printed.
    private byte[] call(String method, JSONObject options) throws Exception {
        // Start offset of this call's bytes, since the file holds everything printed since start.
        int before = DriverHost.printed(0).length;
        answer = host.call("PosPrinter", method, options);
        assertTrue(answer.toString(), answer.getBoolean("success"));
        int written = answer.getJSONObject("data").getInt("bytesWritten");
        byte[] bytes = DriverHost.printed(before + written);
        // Exact equality catches extra bytes as well as missing ones.
        assertEquals(before + written, bytes.length);
        return Arrays.copyOfRange(bytes, before, bytes.length);
    }

    private String refusal(JSONObject receipt) throws Exception {
        return error(host.call("PosPrinter", "printReceipt", printer().put("receipt", receipt)));
    }

    /**
     * The totals add up: 2 × 3000 = 6000, plus the explicit lineTotalCents of 625 for 0.5 × 1250,
     * gives 6625.
     */
    static JSONObject sale() throws Exception {
        return new JSONObject()
            .put("businessName", "ПЕКАРНЯ")
            .put("items", new JSONArray()
                .put(new JSONObject().put("name", "Хліб").put("quantity", 2).put("unitPriceCents", 3000))
                .put(new JSONObject().put("name", "Булка").put("quantity", 0.5).put("unitPriceCents", 1250).put("lineTotalCents", 625)))
            .put("totalCents", 6625);
    }

    @Test
    public void testPrintSendsTheDemoReceiptAsRasterAlsoOverTheOpenConnection() throws Exception {
        byte[] bytes = call("testPrint", printer());
        // Reset, then left alignment, before any image data.
        assertArrayEquals(new byte[] { 0x1B, '@', 0x1B, 'a', 0 }, Arrays.copyOf(bytes, 5));
        DriverHost.Raster raster = new DriverHost.Raster(bytes);
        // 384 dots is 48 bytes per row, the width used when no options choose one.
        assertEquals(384, raster.width);
        assertTrue(raster.height > 500);
        // After the last strip comes only a 4-line feed (ESC d 4), with no cut.
        assertArrayEquals(new byte[] { 0x1B, 'd', 4 }, Arrays.copyOfRange(bytes, raster.end, bytes.length));

        // With no address given, the print goes over the connection the first call opened and
        // reports that address.
        call("testPrint", new JSONObject());
        assertEquals(DriverHost.PRINTER_ADDRESS, answer.getJSONObject("data").getString("address"));
    }

    @Test
    public void printReceiptRastersASaleWithPaymentQrAndSignatures() throws Exception {
        JSONObject receipt = sale()
            .put("paymentLabel", "Готівка").put("paidCents", 7000).put("changeCents", 375)
            .put("qrPayload", "Накладна №13-6241")
            .put("signatures", new JSONArray().put("Водій").put("Клієнт"));
        DriverHost.Raster full = new DriverHost.Raster(call("printReceipt", printer().put("receipt", receipt)));
        assertEquals("graphics", answer.getJSONObject("data").getString("printMode"));
        // The QR inside the raster decodes back to the same Cyrillic payload.
        assertEquals("Накладна №13-6241", full.qr());

        receipt.remove("paymentLabel");
        receipt.remove("changeCents");
        receipt.remove("signatures");
        // Without the payment label, change and signatures, the image is shorter.
        DriverHost.Raster bare = new DriverHost.Raster(call("printReceipt", printer().put("receipt", receipt)));
        assertTrue(full.height > bare.height);

        // 6624 is one cent off the item sum of 6625, so the receipt is refused.
        assertEquals("INVALID_RECEIPT", refusal(sale().put("totalCents", 6624)));
        // Options with no receipt at all are also INVALID_RECEIPT.
        assertEquals("INVALID_RECEIPT", error(host.call("PosPrinter", "printReceipt", printer())));
    }

    @Test
    public void printReceiptInTextModeSendsCodePageTextColumnsAndCut() throws Exception {
        byte[] bytes = call("printReceipt", printer().put("printMode", "text").put("cut", true).put("receipt", sale()));
        // ESC t 46 is sent with the default code page. Choosing "866" below sends 17 instead.
        assertArrayEquals(new byte[] { 0x1B, '@', 0x1B, 't', 46 }, Arrays.copyOf(bytes, 5));
        String text = new String(bytes, Charset.forName("windows-1251"));
        // 58 mm paper gives 32 columns: "РАЗОМ:" (6) + 21 spaces + "66.25" (5) = 32.
        assertTrue(text.contains("РАЗОМ:" + " ".repeat(21) + "66.25\n"));
        assertTrue(text.contains("-".repeat(32) + "\n") && !text.contains("-".repeat(33)));
        // With cut set, GS V 0 is the last thing sent.
        assertArrayEquals(new byte[] { 0x1D, 'V', 0 }, Arrays.copyOfRange(bytes, bytes.length - 3, bytes.length));

        bytes = call("printReceipt", printer().put("printMode", "text").put("codePage", "866").put("paperWidth", "80mm").put("receipt", sale()));
        assertArrayEquals(new byte[] { 0x1B, '@', 0x1B, 't', 17 }, Arrays.copyOf(bytes, 5));
        text = new String(bytes, Charset.forName("IBM866"));
        // 80 mm paper gives 48 columns: 6 + 37 + 5 = 48.
        assertTrue(text.contains("РАЗОМ:" + " ".repeat(37) + "66.25\n"));
        assertEquals(48, answer.getJSONObject("data").getInt("paperColumns"));
        // Without cut, the stream ends on a plain line feed.
        assertEquals('\n', bytes[bytes.length - 1]);
    }

    /**
     * The rows are 2 × 50000 = 100000 and 0 × 1000 = 0. The first row's total and the grand total
     * are parameters so either can be made inconsistent.
     */
    private static JSONObject handover(long lineTotalCents, long totalCents) throws Exception {
        return new JSONObject().put("type", "cash_handover").put("totalCents", totalCents)
            .put("denominations", new JSONArray()
                .put(new JSONObject().put("denominationCents", 50000).put("count", 2).put("lineTotalCents", lineTotalCents))
                .put(new JSONObject().put("denominationCents", 1000).put("count", 0).put("lineTotalCents", 0)));
    }

    @Test
    public void cashHandoverPrintsOnlyWhenRowsAndTotalAddUp() throws Exception {
        assertTrue(new DriverHost.Raster(call("printReceipt", printer().put("receipt", handover(100000, 100000)))).height > 300);
        // 99999 breaks the row product (2 × 50000) even though the grand total matches that row.
        assertEquals("INVALID_RECEIPT", refusal(handover(99999, 99999)));
        // Here the rows are right but the grand total exceeds their sum by one cent.
        assertEquals("INVALID_RECEIPT", refusal(handover(100000, 100001)));
    }

    private static JSONObject slip(int lines) throws Exception {
        JSONArray entries = new JSONArray();
        for (int index = 0; index < lines; index++) {
            // Every line's left text is distinct, so none can be merged away.
            entries.put(new JSONObject().put("left", "500.00 x " + index).put("right", "0.00"));
        }
        return new JSONObject().put("type", "cash_slip").put("lines", entries);
    }

    @Test
    public void cashSlipPrintsOneToSixtyLines() throws Exception {
        // Sixty lines make an image taller than 20 dots per line, while 0 and 61 lines are
        // refused.
        assertTrue(new DriverHost.Raster(call("printReceipt", printer().put("receipt", slip(60)))).height > 60 * 20);
        assertEquals("INVALID_RECEIPT", refusal(slip(0)));
        assertEquals("INVALID_RECEIPT", refusal(slip(61)));
    }

    @Test
    public void generateQrGivesAPngOfTheClampedSizeThatReadsBack() throws Exception {
        // Size 2000 is clamped to 1024, and the surrounding spaces of the payload are trimmed, as
        // the decoded text below shows.
        JSONObject qr = host.call("PosPrinter", "generateQr", new JSONObject().put("payload", " Накладна №13-6241 ").put("size", 2000)).getJSONObject("data");
        assertEquals(1024, qr.getInt("size"));
        String dataUrl = qr.getString("dataUrl");
        assertTrue(dataUrl.startsWith("data:image/png;base64,"));
        // Only the Base64 after the comma is the PNG.
        byte[] png = Base64.decode(dataUrl.substring(dataUrl.indexOf(',') + 1), Base64.DEFAULT);
        Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(1024, image.getWidth());
        assertEquals(1024, image.getHeight());
        int[] pixels = new int[1024 * 1024];
        image.getPixels(pixels, 0, 1024, 0, 0, 1024, 1024);
        assertEquals("Накладна №13-6241", DriverHost.readQr(1024, 1024, pixels));

        // A payload that is blank after trimming gives QR_PAYLOAD_REQUIRED.
        assertEquals("QR_PAYLOAD_REQUIRED", error(host.call("PosPrinter", "generateQr", new JSONObject().put("payload", " "))));
    }
}
