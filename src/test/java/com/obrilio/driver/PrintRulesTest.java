package com.obrilio.driver;

import static com.obrilio.driver.PosPrinterConnectionTest.printer;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrintRulesTest {

    private static JSONObject textReceipt(DriverHost host, JSONObject options) throws Exception {
        return host.call("PosPrinter", "printReceipt", options.put("address", DriverHost.PRINTER_ADDRESS)
            .put("printMode", "text").put("receipt", PosPrinterPrintTest.sale())).getJSONObject("data");
    }

    @Test
    public void printSettingsPickColumnsDotWidthAndCodePage() throws Exception {
        DriverHost host = DriverHost.start(true);
        Object[][] cases = {
            // options, paperColumns, dotWidth, codePage
            { new JSONObject().put("paperWidth", JSONObject.NULL).put("width", 80), 32, 384, "CP1251" },
            { new JSONObject().put("width", "80mm"), 48, 576, "CP1251" },
            { new JSONObject().put("paperWidth", 48).put("dotWidth", 499), 48, 384, "CP1251" },
            { new JSONObject().put("paperWidth", 58).put("dotWidth", 500), 32, 576, "CP1251" },
            { new JSONObject().put("paperWidth", "abc").put("codePage", " ibm866 "), 32, 384, "CP866" },
            { new JSONObject().put("codePage", "KOI8-U"), 32, 384, "CP1251" },
        };
        for (Object[] settings : cases) {
            JSONObject printed = textReceipt(host, (JSONObject) settings[0]);
            assertEquals(settings[0].toString(), settings[1], printed.getInt("paperColumns"));
            assertEquals(settings[0].toString(), settings[2], printed.getInt("dotWidth"));
            assertEquals(settings[0].toString(), settings[3], printed.getString("codePage"));
        }
    }

    @Test
    public void codePageNumberAndFeedLinesAreClamped() throws Exception {
        DriverHost host = DriverHost.start(true);
        int length = textReceipt(host, new JSONObject().put("codePageNumber", 300).put("feedLines", 20)).getInt("bytesWritten");
        length += textReceipt(host, new JSONObject().put("codePageNumber", -4).put("feedLines", 0)).getInt("bytesWritten");
        String text = new String(DriverHost.printed(length), Charset.forName("ISO-8859-1"));
        int second = text.indexOf("\u001B@", 1);
        assertEquals((char) 255, text.charAt(4));
        assertEquals((char) 0, text.charAt(second + 4));
        assertTrue(text.substring(0, second).endsWith("-\n" + "\u001BE\u0000\u001Ba\u0000" + "\n".repeat(8)));
        assertTrue(text.endsWith("-\n" + "\u001BE\u0000\u001Ba\u0000" + "\n"));
    }

    @Test
    public void textModeWrapsLongTextAndKeepsPricesRightAligned() throws Exception {
        DriverHost host = DriverHost.start(true);
        JSONObject receipt = new JSONObject()
            .put("businessName", "ПЕКАРНЯ НА РОЗІ ВУЛИЦІ ХРЕЩАТИК 25")
            .put("owner", "ФОП-ЗРАЗОК-ПРИКЛАД-ПЕКАРНЯ-ХЛІБНИЙ-ДІМ")
            .put("items", new JSONArray().put(new JSONObject().put("name", "Хліб житній нарізаний у пакеті").put("unitPriceCents", 6000)))
            .put("totalCents", 6000);
        int length = host.call("PosPrinter", "printReceipt", printer().put("printMode", "text").put("receipt", receipt))
            .getJSONObject("data").getInt("bytesWritten");
        String text = new String(DriverHost.printed(length), Charset.forName("windows-1251"))
            .replaceAll("\u001B[@2]|\u001B[taE][\\s\\S]", "");
        List<String> lines = Arrays.asList(text.split("\n"));
        int first = lines.indexOf("ПЕКАРНЯ НА РОЗІ ВУЛИЦІ ХРЕЩАТИК");
        assertEquals(Arrays.asList("ПЕКАРНЯ НА РОЗІ ВУЛИЦІ ХРЕЩАТИК", "25", "ФОП-ЗРАЗОК-ПРИКЛАД-ПЕКАРНЯ-ХЛІБН", "ИЙ-ДІМ"),
            lines.subList(first, first + 4));
        int item = lines.indexOf("Хліб житній нарізаний у");
        assertEquals("пакеті" + " ".repeat(21) + "60.00", lines.get(item + 1));
        assertEquals("1 x 60.00", lines.get(item + 2));
    }

    private static JSONObject lines(int count, double size) throws Exception {
        JSONArray lines = new JSONArray();
        for (int index = 0; index < count; index++) {
            lines.put(new JSONObject().put("left", "Рядок " + index).put("size", size));
        }
        return new JSONObject().put("lines", lines);
    }

    @Test
    public void rasterGoesOutInStripsOf128RowsUpTo24000Dots() throws Exception {
        byte[] bytes = ReceiptRasterizer.build(lines(40, 20), 576, true, 3);
        DriverHost.Raster raster = new DriverHost.Raster(bytes);
        assertEquals(576, raster.width);
        List<Integer> strips = raster.strips;
        assertTrue(strips.size() > 2);
        for (int height : strips.subList(0, strips.size() - 1)) {
            assertEquals(128, height);
        }
        assertTrue(strips.get(strips.size() - 1) <= 128);
        assertArrayEquals(new byte[] { 0x1B, 'd', 3, 0x1D, 'V', 0x42, 0 }, Arrays.copyOfRange(bytes, raster.end, bytes.length));

        assertThrows(IllegalArgumentException.class, () -> ReceiptRasterizer.build(lines(400, 48).put("textScale", 1.5), 384, false, 4));
    }

    @Test
    public void textScaleIsClampedToFourFifthsToOneAndAHalf() throws Exception {
        JSONObject receipt = lines(3, 20);
        assertArrayEquals(ReceiptRasterizer.build(receipt.put("textScale", 1.5), 384, false, 4),
            ReceiptRasterizer.build(receipt.put("textScale", 9), 384, false, 4));
        assertArrayEquals(ReceiptRasterizer.build(receipt.put("textScale", 0.8), 384, false, 4),
            ReceiptRasterizer.build(receipt.put("textScale", 0.1), 384, false, 4));
        assertArrayEquals(ReceiptRasterizer.build(receipt.put("textScale", 1), 384, false, 4),
            ReceiptRasterizer.build(receipt.put("textScale", "NaN"), 384, false, 4));
        assertFalse(Arrays.equals(ReceiptRasterizer.build(receipt.put("textScale", 1), 384, false, 4),
            ReceiptRasterizer.build(receipt.put("textScale", 1.5), 384, false, 4)));
    }

    private static int height(JSONObject receipt) {
        return new DriverHost.Raster(ReceiptRasterizer.build(receipt, 384, false, 4)).height;
    }

    @Test
    public void signaturesPrintOnlyForOneToFourEntries() throws Exception {
        int none = height(new JSONObject());
        int one = height(new JSONObject().put("signatures", new JSONArray().put("Водій")));
        assertTrue(one > none);
        assertEquals(one, height(new JSONObject().put("signatures", new JSONArray().put(" ").put("Водій"))));
        JSONArray five = new JSONArray();
        for (int index = 0; index < 5; index++) {
            five.put("Підпис " + index);
        }
        assertEquals(none, height(new JSONObject().put("signatures", five)));
    }

    @Test
    public void logoIsReadFromADataUrlOrBareBase64AndSkippedWhenUnreadable() throws Exception {
        Bitmap logo = Bitmap.createBitmap(60, 30, Bitmap.Config.ARGB_8888);
        logo.eraseColor(Color.BLACK);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        logo.compress(Bitmap.CompressFormat.PNG, 100, png);
        String base64 = Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);

        int none = height(new JSONObject());
        assertEquals(none + 30 + 5, height(new JSONObject().put("logoDataUrl", "data:image/png;base64," + base64)));
        assertEquals(none + 30 + 5, height(new JSONObject().put("logoDataUrl", base64)));
        assertEquals(none, height(new JSONObject().put("logoDataUrl", "data:image/png;base64,bm90IGFuIGltYWdl")));
    }
}
