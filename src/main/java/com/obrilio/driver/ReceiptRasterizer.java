/*
 * Turns a receipt given as a JSON object into one byte stream of printer commands that carries the
 * whole receipt as monochrome raster images. build picks one of three layouts by the "type" field
 * (a cash handover sheet, a lines-only slip or the default invoice) and collects rows into a
 * ReceiptLayout, which wraps and measures text with Android Paint and holds any decoded bitmaps.
 * toEscPos then takes the layout's total height and draws it band by band onto one reused 128-dot
 * bitmap. It thresholds each pixel with a 4x4 ordered dither and packs eight pixels into each
 * byte. Layout bitmaps are recycled after encoding ends, or just before a validation error is
 * thrown.
 */
package com.obrilio.driver;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has only static members, and all per-receipt state lives in the ReceiptLayout built for each
 * call.
 */
final class ReceiptRasterizer {
  /**
   * Height in dots of each raster band sent as one image command; one ARGB bitmap of this height
   * is reused for every band, so memory stays at width × 128 pixels however long the receipt is.
   */
  private static final int RASTER_STRIP_HEIGHT = 128;
  /**
   * Upper limit on the decoded logo byte count; larger payloads are dropped and the receipt prints
   * without a logo.
   */
  private static final int MAX_LOGO_BYTES = 2_500_000;
  /**
   * Largest total layout height in dots that height() accepts before refusing the whole job.
   */
  private static final int MAX_RECEIPT_HEIGHT = 24000;
  /**
   * Threshold offsets 0..15 indexed by the low two bits of y and x; isBlack shifts them to gray
   * thresholds between 144 and 219.
   */
  private static final int[][] DITHER_MATRIX = {
      {0, 8, 2, 10},
      {12, 4, 14, 6},
      {3, 11, 1, 9},
      {15, 7, 13, 5}
  };

  private ReceiptRasterizer() {}

  /**
   * Returns the full command bytes or throws; the finally block recycles logo and QR bitmaps only
   * after toEscPos has drawn them, and also when the height check fails during encoding.
   */
  static byte[] build(JSONObject receipt, int dotWidth, boolean cut, int feedLines) {
    ReceiptLayout layout = createLayout(receipt, dotWidth);
    try {
      return toEscPos(layout, cut, feedLines);
    } finally {
      layout.recycleImages();
    }
  }

  /**
   * Reads an optional multiplier for every font size and clamps it to 0.80..1.50, so 2.0 becomes
   * 1.5 and 0.5 becomes 0.8; a missing or non-numeric value gives 1.
   */
  private static float textScale(JSONObject receipt) {
    double raw = receipt.optDouble("textScale", 1);
    // NaN would pass through Math.max and Math.min unchanged, so non-finite input is reset before
    // clamping.
    if (Double.isNaN(raw) || Double.isInfinite(raw)) raw = 1;
    return (float) Math.max(0.80, Math.min(1.50, raw));
  }

  /**
   * Builds the default invoice in a fixed top-to-bottom order: logo, header, parties, items, free
   * lines, totals, QR, signatures and footer. Blank header fields add no rows because wrapped
   * skips blank text. The two other receipt types branch off before the scale is read or the logo
   * decoded.
   */
  private static ReceiptLayout createLayout(JSONObject receipt, int requestedWidth) {
    int width = normalizeWidth(requestedWidth);
    String receiptType = text(receipt, "type");
    if ("cash_handover".equals(receiptType)) return createCashHandoverLayout(receipt, width);
    if ("cash_slip".equals(receiptType)) return createLinesOnlyLayout(receipt, width);
    float scale = textScale(receipt);
    ReceiptLayout layout = new ReceiptLayout(width, scale);
    // Any decode failure gives null, so a bad logo never stops printing; the 5-dot gap follows
    // only a logo that is present.
    Bitmap logo = decodeLogo(receipt.optString("logoDataUrl", ""), width);
    if (logo != null) {
      layout.image(logo);
      layout.gap(5);
    }
    layout.centered(text(receipt, "businessName"), 27, true);
    layout.centered(text(receipt, "documentTitle"), 20, true);
    layout.centered(text(receipt, "copyLabel"), 17, true);
    layout.centered(text(receipt, "owner"), 19, false);
    JSONArray addressLines = receipt.optJSONArray("addressLines");
    if (addressLines != null) {
      for (int i = 0; i < addressLines.length(); i++) {
        layout.centered(addressLines.optString(i, ""), 17, false);
      }
    }
    layout.centered(text(receipt, "account"), 16, false);
    layout.centered(text(receipt, "taxId"), 17, false);
    layout.rule();

    String cashier = text(receipt, "cashier");
    if (!cashier.isEmpty()) layout.left("Водій: " + cashier, 19, false);
    String posName = text(receipt, "posName");
    if (!posName.isEmpty()) layout.left("Авто: " + posName, 19, false);
    String customerName = text(receipt, "customerName");
    if (!customerName.isEmpty()) layout.left("Клієнт: " + customerName, 20, true);
    String customerCode = text(receipt, "customerCode");
    if (!customerCode.isEmpty()) layout.left("Код: " + customerCode, 17, false);
    String customerAddress = text(receipt, "customerAddress");
    if (!customerAddress.isEmpty()) layout.left("Адреса: " + customerAddress, 17, false);
    String priceVersion = text(receipt, "priceVersion");
    if (!priceVersion.isEmpty()) layout.left("Прайс: " + priceVersion, 15, false);
    // The divider after the party block appears only when at least one of these five fields
    // printed; a lone price-list line gets no divider of its own.
    if (!cashier.isEmpty() || !posName.isEmpty() || !customerName.isEmpty()
        || !customerCode.isEmpty() || !customerAddress.isEmpty()) {
      layout.rule();
    }

    JSONArray items = receipt.optJSONArray("items");
    long total = 0;
    if (items != null) {
      for (int i = 0; i < items.length(); i++) {
        JSONObject item = items.optJSONObject(i);
        if (item == null) continue;
        String name = item.optString("name", "Товар").trim();
        double quantity = item.optDouble("quantity", 1);
        long unitPrice = item.optLong("unitPriceCents", 0);
        // An explicit line total wins; otherwise unit price times quantity is rounded to whole
        // cents, e.g. 1250 cents × 2.5 gives 3125.
        long lineTotal = item.has("lineTotalCents")
            ? item.optLong("lineTotalCents", 0)
            : Math.round(unitPrice * quantity);
        total += lineTotal;
        // Each item prints its name and line total on one row, then an optional code line and a
        // bold quantity line such as "2.5 шт x 12.50".
        layout.pair(name.isEmpty() ? "Товар" : name, formatMoney(lineTotal), 20, false, true);
        String sku = item.optString("skuCode", "").trim();
        String unit = item.optString("unit", "шт").trim();
        if (!sku.isEmpty()) layout.left("Код: " + sku, 15, false);
        layout.left(formatQuantity(quantity) + " " + unit + " x " + formatMoney(unitPrice), 19, true);
        layout.gap(7);
      }
    }
    JSONArray lines = receipt.optJSONArray("lines");
    if (lines != null) {
      for (int i = 0; i < lines.length(); i++) {
        JSONObject line = lines.optJSONObject(i);
        if (line == null) continue;
        if (line.optBoolean("rule", false)) {
          layout.rule();
          continue;
        }
        String left = line.optString("left", "");
        String right = line.optString("right", "");
        boolean bold = line.optBoolean("bold", false);
        // A size of 0 or below means none was given, and each branch picks its own default; a
        // given size is clamped to 12..48 before scaling.
        float fontSize = (float) line.optDouble("size", 0);
        if (fontSize > 0) fontSize = Math.max(12, Math.min(48, fontSize));
        // "center" wins over "right": a centered line drops any right-hand text.
        if (line.optBoolean("center", false)) {
          layout.centered(left, fontSize > 0 ? fontSize : (bold ? 20 : 18), bold);
        } else if (right.isEmpty()) {
          layout.left(left, fontSize > 0 ? fontSize : (bold ? 20 : 18), bold);
        } else {
          layout.pair(left, right, fontSize > 0 ? fontSize : (bold ? 22 : 19), bold, true);
        }
      }
    }
    long documentTotal = receipt.optLong("totalCents", 0);
    // The sum check runs only when an items array exists; e.g. items adding up to 3125 against
    // totalCents 3000 fail. Images are recycled here because an exception from createLayout means
    // build never gets a layout to recycle.
    if (items != null && documentTotal != total) {
      layout.recycleImages();
      throw new IllegalArgumentException("Сума накладної не дорівнює сумі її позицій");
    }
    // The printed total always comes from totalCents; the summed items serve only the check above.
    if (!receipt.optBoolean("hideTotal", false)) {
      layout.rule();
      layout.pair("РАЗОМ", formatMoney(documentTotal), 29, true);
      String paymentLabel = text(receipt, "paymentLabel");
      if (!paymentLabel.isEmpty()) {
        // Without paidCents the payment row repeats totalCents.
        long paid = receipt.has("paidCents") ? receipt.optLong("paidCents", 0) : receipt.optLong("totalCents", 0);
        layout.pair(paymentLabel, formatMoney(paid), 21, false, true);
      }
      if (receipt.has("changeCents")) {
        layout.pair("Решта", formatMoney(receipt.optLong("changeCents", 0)), 21, false, true);
      }
    }

    String qrPayload = text(receipt, "qrPayload");
    if (!qrPayload.isEmpty()) {
      layout.rule();
      // A 384-dot receipt gets a 344-dot QR image and a 576-dot receipt a 480-dot one.
      int qrSize = width <= 400 ? 344 : 480;
      try {
        layout.image(QrCodeRenderer.create(qrPayload, qrSize));
        layout.gap(4);
        String caption = text(receipt, "qrCaption");
        layout.centered(caption.isEmpty() ? "QR НАКЛАДНОЇ" : caption, 16, true);
        String shortId = text(receipt, "qrShortId");
        if (!shortId.isEmpty()) layout.centered(shortId, 15, false);
      } catch (Exception e) {
        layout.recycleImages();
        throw new IllegalArgumentException("Не вдалося сформувати QR-код: " + e.getMessage(), e);
      }
    }

    JSONArray signatures = receipt.optJSONArray("signatures");
    // Signature blocks print only for one to four entries; five or more print none. Blank names
    // are skipped, but the opening divider is still drawn.
    if (signatures != null && signatures.length() > 0 && signatures.length() <= 4) {
      layout.rule();
      for (int i = 0; i < signatures.length(); i++) {
        String signer = signatures.optString(i, "").trim();
        if (signer.isEmpty()) continue;
        layout.gap(10);
        layout.left(signer + ":", 19, true);
        layout.gap(30);
        layout.rule();
      }
    }

    layout.rule();
    layout.centered(text(receipt, "phone"), 17, false);
    String date = text(receipt, "createdAt");
    String number = text(receipt, "receiptNumber");
    // The date sits left and the receipt number right on one row; if only one exists, the other
    // side stays blank.
    if (!date.isEmpty() || !number.isEmpty()) layout.pair(date, number, 17, false);
    String footer = text(receipt, "footer");
    if (!footer.isEmpty()) {
      layout.gap(4);
      layout.centered(footer, 18, true);
    }
    appendVersion(layout, receipt);
    layout.gap(8);
    return layout;
  }

  /**
   * Lays out a slip made only of the "lines" array, with no header, total or sum check. Each text
   * line gets a size clamped to 14..40 (default 20) and a 3-dot gap after it.
   */
  private static ReceiptLayout createLinesOnlyLayout(JSONObject receipt, int width) {
    JSONArray lines = receipt.optJSONArray("lines");
    // Zero or more than 60 lines are refused before any layout exists, so nothing needs recycling;
    // null entries inside the array are skipped.
    if (lines == null || lines.length() == 0 || lines.length() > 60) {
      throw new IllegalArgumentException("Чек купюр має містити від 1 до 60 рядків");
    }
    ReceiptLayout layout = new ReceiptLayout(width, textScale(receipt));
    for (int i = 0; i < lines.length(); i++) {
      JSONObject line = lines.optJSONObject(i);
      if (line == null) continue;
      if (line.optBoolean("rule", false)) {
        layout.rule();
        continue;
      }
      String left = line.optString("left", "");
      String right = line.optString("right", "");
      boolean bold = line.optBoolean("bold", false);
      float fontSize = (float) Math.max(14, Math.min(40, line.optDouble("size", 20)));
      if (right.isEmpty()) {
        layout.left(left, fontSize, bold);
      } else {
        layout.pair(left, right, fontSize, bold, true);
      }
      layout.gap(3);
    }
    layout.gap(16);
    appendVersion(layout, receipt);
    return layout;
  }

  /**
   * Checks every denomination row before building any layout, then prints a counted-cash sheet.
   * Each row needs an integer denomination, count and line total, with the line total equal to
   * denomination × count, and the line totals must add up to totalCents. Rows with count 0 are
   * checked but not printed.
   */
  private static ReceiptLayout createCashHandoverLayout(JSONObject receipt, int width) {
    JSONArray denominations = receipt.optJSONArray("denominations");
    if (denominations == null || denominations.length() == 0 || denominations.length() > 30) {
      throw new IllegalArgumentException("Відомість має містити від 1 до 30 номіналів");
    }
    long total = 0;
    long quantity = 0;
    List<long[]> rows = new ArrayList<>();
    for (int i = 0; i < denominations.length(); i++) {
      JSONObject row = denominations.optJSONObject(i);
      if (row == null) {
        throw new IllegalArgumentException("Некоректний рядок номіналу");
      }
      long denomination = cashInteger(row, "denominationCents", 1, 100_000_000L);
      long count = cashInteger(row, "count", 0, 99_999L);
      long lineTotal = cashInteger(row, "lineTotalCents", 0, 299_997_000_000_000L);
      // Exact arithmetic throws ArithmeticException instead of wrapping; within the field limits
      // these products and sums stay far below the long range.
      long expectedLine = Math.multiplyExact(denomination, count);
      // E.g. denomination 50000 with count 3 requires lineTotalCents to be exactly 150000.
      if (lineTotal != expectedLine) {
        throw new IllegalArgumentException("Сума рядка не дорівнює номіналу, помноженому на кількість");
      }
      total = Math.addExact(total, lineTotal);
      quantity = Math.addExact(quantity, count);
      if (count > 0) rows.add(new long[] {denomination, count, lineTotal});
    }
    long declaredTotal = cashInteger(receipt, "totalCents", 1, 299_997_000_000_000L);
    // A sheet whose counts are all 0 is refused, because rows stays empty even though each line
    // total matched.
    if (rows.isEmpty() || declaredTotal != total) {
      throw new IllegalArgumentException("Загальна сума відомості не дорівнює сумі номіналів");
    }
    ReceiptLayout layout = new ReceiptLayout(width, textScale(receipt));
    layout.centered(text(receipt, "businessName"), 27, true);
    String title = text(receipt, "documentTitle");
    layout.centered(title.isEmpty() ? "ВІДОМІСТЬ ЗДАЧІ ГОТІВКИ" : title, 20, true);
    layout.centered(text(receipt, "copyLabel"), 17, true);
    layout.rule();
    String receiptNumber = text(receipt, "receiptNumber");
    if (!receiptNumber.isEmpty()) layout.left("№ " + receiptNumber, 19, true);
    String driver = text(receipt, "driverName");
    if (!driver.isEmpty()) layout.left("Водій: " + driver, 19, false);
    String vehicle = text(receipt, "vehicleName");
    if (!vehicle.isEmpty()) layout.left("Авто: " + vehicle, 19, false);
    String businessDate = cashBusinessDate(text(receipt, "businessDate"));
    if (!businessDate.isEmpty()) layout.left("Дата: " + businessDate, 18, false);
    String createdAt = text(receipt, "createdAt");
    if (!createdAt.isEmpty()) layout.left("Складено: " + createdAt, 17, false);
    String receiverName = text(receipt, "receiverName");
    if (!receiverName.isEmpty()) layout.left("Отримувач: " + receiverName, 19, false);
    layout.rule();
    layout.pair("Номінал × к-сть", "Сума, грн", 17, true);
    layout.gap(4);
    for (long[] row : rows) {
      // Each row reads like "500.00 × 3" on the left, with its line total on the right.
      layout.pair(formatMoney(row[0]) + " × " + row[1], formatMoney(row[2]), 20, false);
      layout.gap(5);
    }
    layout.rule();
    layout.pair("Кількість", quantity + " шт", 18, false);
    layout.pair("РАЗОМ", formatMoney(declaredTotal) + " грн", 25, true);
    String notes = text(receipt, "notes");
    if (!notes.isEmpty()) {
      layout.rule();
      layout.left("Примітка:", 17, true);
      layout.left(notes, 18, false);
    }
    layout.gap(18);
    layout.left("Здав: __________________", 19, false);
    layout.gap(15);
    layout.left("Прийняв: _______________", 19, false);
    layout.rule();
    layout.centered("Підрахунок не підтверджує прийняття касою", 17, false);
    appendVersion(layout, receipt);
    layout.gap(8);
    return layout;
  }

  /**
   * Adds a small centered app-version line; a missing value or one longer than 20 characters adds
   * nothing, not even the gap.
   */
  private static void appendVersion(ReceiptLayout layout, JSONObject receipt) {
    String appVersion = text(receipt, "appVersion");
    if (appVersion.isEmpty() || appVersion.length() > 20) return;
    layout.gap(4);
    layout.centered("Acme Works · застосунок " + appVersion, 14, false);
  }

  /**
   * Приймає лише скінченне ціле JSON-число в межах [min, max]; інакше кидає
   * IllegalArgumentException з назвою поля.
   */
  private static long cashInteger(JSONObject object, String field, long min, long max) {
    Object value = object.opt(field);
    // A JSON string such as "5" fails here; only values stored as numbers pass.
    if (!(value instanceof Number)) {
      throw new IllegalArgumentException("Некоректне числове поле: " + field);
    }
    Number number = (Number) value;
    double decimal = number.doubleValue();
    long integer = number.longValue();
    // Comparing the double with its long truncation rejects fractions, e.g. 12.5 truncates to 12
    // and fails.
    if (!Double.isFinite(decimal) || decimal != integer
        || integer < min || integer > max) {
      throw new IllegalArgumentException("Некоректне значення поля: " + field);
    }
    return integer;
  }

  /**
   * Rewrites YYYY-MM-DD or YYYYMMDD as DD.MM.YYYY; any other text, including empty, is returned
   * unchanged.
   */
  private static String cashBusinessDate(String value) {
    String digits = value.replace("-", "");
    if (!digits.matches("\\d{8}")) return value;
    return digits.substring(6, 8) + "." + digits.substring(4, 6) + "." + digits.substring(0, 4);
  }

  /**
   * Emits two fixed setup commands, then one raster image command per band, then a line feed and
   * an optional cut. Each band header carries the row length in bytes and the band height, each as
   * a 16-bit value with the low byte first.
   */
  private static byte[] toEscPos(ReceiptLayout layout, boolean cut, int feedLines) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    write(out, 0x1B, 0x40);
    write(out, 0x1B, 0x61, 0);
    int width = layout.width();
    // height() also enforces MAX_RECEIPT_HEIGHT, so an overlong receipt fails here before any band
    // is drawn.
    int height = layout.height();
    // Rounds up to whole bytes: 384 dots give 48 bytes per row and 576 give 72.
    int bytesPerRow = (width + 7) / 8;
    int[] pixels = new int[width * RASTER_STRIP_HEIGHT];
    Bitmap strip = Bitmap.createBitmap(width, RASTER_STRIP_HEIGHT, Bitmap.Config.ARGB_8888);
    try {
      for (int stripTop = 0; stripTop < height; stripTop += RASTER_STRIP_HEIGHT) {
        // The last band is usually shorter, e.g. a 300-dot receipt yields bands of 128, 128 and 44
        // dots; the bitmap stays 128 high and only its top rows are read.
        int stripHeight = Math.min(RASTER_STRIP_HEIGHT, height - stripTop);
        layout.drawStrip(strip, stripTop);
        strip.getPixels(pixels, 0, width, 0, 0, width, stripHeight);
        write(out, 0x1D, 0x76, 0x30, 0);
        write(out, bytesPerRow & 0xFF, (bytesPerRow >>> 8) & 0xFF, stripHeight & 0xFF, (stripHeight >>> 8) & 0xFF);
        for (int y = 0; y < stripHeight; y++) {
          int rowBase = y * width;
          for (int byteX = 0; byteX < bytesPerRow; byteX++) {
            int packed = 0;
            // The leftmost pixel goes into the most significant bit; pixels past the width stay 0
            // as white padding.
            for (int bit = 0; bit < 8; bit++) {
              int x = byteX * 8 + bit;
              if (x >= width) continue;
              if (isBlack(pixels[rowBase + x], x, stripTop + y)) packed |= 0x80 >>> bit;
            }
            out.write(packed);
          }
        }
      }
    } finally {
      strip.recycle();
    }
    // The feed count is clamped to 1..8, so any caller value becomes one in-range byte.
    write(out, 0x1B, 0x64, Math.max(1, Math.min(8, feedLines)));
    if (cut) write(out, 0x1D, 0x56, 0x42, 0x00);
    return out.toByteArray();
  }

  /**
   * Turns a pixel into luma with 299/587/114 weights, blends it over white by its alpha, then
   * compares it with a threshold that depends on position. Pixels with alpha below 32 count as
   * white outright.
   */
  private static boolean isBlack(int color, int x, int y) {
    int alpha = Color.alpha(color);
    if (alpha < 32) return false;
    int red = Color.red(color);
    int green = Color.green(color);
    int blue = Color.blue(color);
    int gray = (red * 299 + green * 587 + blue * 114) / 1000;
    // Змішуємо напівпрозорий піксель з білим тлом перед порогуванням з упорядкованим дизерингом.
    gray = (gray * alpha + 255 * (255 - alpha)) / 255;
    // Matrix value 0 gives threshold 144 and 15 gives 219; a gray of 180 is black only where the
    // value is 8 or more, so half the cells of each 4x4 block are black.
    int targetGray = 184 + (DITHER_MATRIX[y & 3][x & 3] - 8) * 5;
    return gray < targetGray;
  }

  /**
   * Accepts raw Base64 or a data URL, dropping everything up to the first comma. Returns null for
   * empty, oversized or undecodable input, bad Base64 or out-of-memory. Otherwise the bitmap is at
   * most the receipt width minus 24 (but no less than 120) wide and 420 high, and is never
   * enlarged.
   */
  private static Bitmap decodeLogo(String value, int receiptWidth) {
    if (value == null || value.trim().isEmpty()) return null;
    try {
      String encoded = value.trim();
      int comma = encoded.indexOf(',');
      if (comma >= 0) encoded = encoded.substring(comma + 1);
      byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
      if (bytes.length == 0 || bytes.length > MAX_LOGO_BYTES) return null;
      int maxWidth = Math.max(120, receiptWidth - 24);
      int maxHeight = 420;
      BitmapFactory.Options bounds = new BitmapFactory.Options();
      bounds.inJustDecodeBounds = true;
      // The first pass reads only the dimensions, so no full pixel buffer is allocated before a
      // sample size is chosen.
      BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
      if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
      int sample = 1;
      // Doubles the power-of-two sample while the halved image would still cover both limits; e.g.
      // 2000×1600 on a 384-dot receipt (limits 360×420) stops at sample 2, because 1600/4 = 400 is
      // below 420.
      while (bounds.outWidth / (sample * 2) >= maxWidth
          && bounds.outHeight / (sample * 2) >= maxHeight) {
        sample *= 2;
      }
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inSampleSize = sample;
      options.inPreferredConfig = Bitmap.Config.ARGB_8888;
      Bitmap decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
      if (decoded == null) return null;
      // Continuing the example, the 1000×800 decode scales by min(0.36, 0.525) = 0.36 to 360×288;
      // capping the ratio at 1 keeps small logos at their size.
      float ratio = Math.min((float) maxWidth / decoded.getWidth(),
          (float) maxHeight / decoded.getHeight());
      ratio = Math.min(1f, ratio);
      int scaledWidth = Math.max(1, Math.round(decoded.getWidth() * ratio));
      int scaledHeight = Math.max(1, Math.round(decoded.getHeight() * ratio));
      // When no scaling is needed, the decoded bitmap itself is returned without a copy.
      if (scaledWidth == decoded.getWidth() && scaledHeight == decoded.getHeight()) return decoded;
      Bitmap scaled = Bitmap.createScaledBitmap(decoded, scaledWidth, scaledHeight, true);
      // The unscaled source is recycled once the copy exists, so only the returned bitmap needs
      // recycling later.
      decoded.recycle();
      return scaled;
    } catch (IllegalArgumentException | OutOfMemoryError error) {
      return null;
    }
  }

  /**
   * Snaps any requested width to one of two widths: 500 or more gives 576, and anything else,
   * including zero or negative, gives 384. Both are multiples of 8, so raster rows fill whole
   * bytes.
   */
  private static int normalizeWidth(int requested) {
    int width = requested >= 500 ? 576 : 384;
    return width - (width % 8);
  }

  /**
   * Missing keys give an empty string and every value is trimmed, so callers can test isEmpty() to
   * skip absent fields.
   */
  private static String text(JSONObject object, String key) {
    String value = object.optString(key, "");
    return value == null ? "" : value.trim();
  }

  /**
   * Locale.US keeps a dot separator whatever the device locale, e.g. 3125 becomes "31.25" and -5
   * becomes "-0.05".
   */
  private static String formatMoney(long cents) {
    return String.format(Locale.US, "%.2f", cents / 100.0);
  }

  /**
   * Whole quantities print without decimals, so 2.0 becomes "2"; others round to three places and
   * lose trailing zeros, so 1.25 gives "1.25" and 0.1234 gives "0.123".
   */
  private static String formatQuantity(double value) {
    if (Math.abs(value - Math.rint(value)) < 0.000001) {
      return String.valueOf((long) Math.rint(value));
    }
    return String.format(Locale.US, "%.3f", value)
        .replaceAll("0+$", "")
        .replaceAll("\\.$", "");
  }

  /**
   * Masks each int to its low byte, so command codes and computed lengths can be passed as plain
   * ints.
   */
  private static void write(ByteArrayOutputStream out, int... bytes) {
    for (int value : bytes) out.write(value & 0xFF);
  }

  /**
   * Collects rows in print order and derives the geometry from them; each added bitmap is also
   * kept in images so recycleImages can free it. Rows keep their Paint objects, so text is drawn
   * with the same metrics it was measured with.
   */
  private static final class ReceiptLayout {
    private final int width;
    private final int margin;
    private final float scale;
    private final List<Row> rows = new ArrayList<>();
    private final List<Bitmap> images = new ArrayList<>();

    ReceiptLayout(int width) {
      this(width, 1.0f);
    }

    ReceiptLayout(int width, float scale) {
      this.scale = scale;
      this.width = width;
      // Receipts up to 400 dots wide use a 12-dot side margin and wider ones use 18, which also
      // sets the text wrap width.
      this.margin = width <= 400 ? 12 : 18;
      // Every layout starts with a 7-dot blank band at the top.
      gap(7);
    }

    void image(Bitmap bitmap) {
      if (bitmap == null) return;
      images.add(bitmap);
      rows.add(Row.image(bitmap, width));
    }

    void centered(String text, float size, boolean bold) {
      wrapped(text, size, bold, Paint.Align.CENTER);
    }

    void left(String text, float size, boolean bold) {
      wrapped(text, size, bold, Paint.Align.LEFT);
    }

    /**
     * Null or blank text adds no rows; otherwise each wrapped line becomes its own TEXT row with
     * the scaled paint, fitted to the width inside both margins.
     */
    void wrapped(String text, float size, boolean bold, Paint.Align align) {
      if (text == null || text.trim().isEmpty()) return;
      Paint paint = textPaint(size * scale, bold, align);
      for (String line : wrap(text, paint, width - margin * 2)) {
        rows.add(Row.text(line, paint, margin, width));
      }
    }

    /**
     * The single-flag form gives both sides the same weight.
     */
    void pair(String left, String right, float size, boolean bold) {
      pair(left, right, size, bold, bold);
    }

    /**
     * Measures the right text first and wraps only the left text into the space that remains,
     * minus a 12-dot gutter; the right side is never wrapped. The first left line shares a PAIR
     * row with the right text, and any further lines follow as TEXT rows.
     */
    void pair(String left, String right, float size, boolean leftBold, boolean rightBold) {
      String safeLeft = left == null ? "" : left.trim();
      String safeRight = right == null ? "" : right.trim();
      Paint leftPaint = textPaint(size * scale, leftBold, Paint.Align.LEFT);
      Paint rightPaint = textPaint(size * scale, rightBold, Paint.Align.RIGHT);
      float rightWidth = rightPaint.measureText(safeRight);
      float leftWidth = width - margin * 2f - rightWidth - 12f;
      // The left space never drops below 38% of the width: on a 384-dot receipt with 12-dot
      // margins, a 250-dot right value leaves 98 dots, which is raised to about 146.
      leftWidth = Math.max(width * 0.38f, leftWidth);
      List<String> leftLines = wrap(safeLeft, leftPaint, leftWidth);
      // An empty left side still yields one row, so the right-hand value prints.
      if (leftLines.isEmpty()) leftLines.add("");
      rows.add(Row.pair(leftLines.get(0), safeRight, leftPaint, rightPaint, margin, width));
      for (int i = 1; i < leftLines.size(); i++) {
        rows.add(Row.text(leftLines.get(i), leftPaint, margin, width));
      }
    }

    void rule() {
      rows.add(Row.rule(margin, width));
    }

    void gap(int height) {
      rows.add(Row.gap(height));
    }

    int width() {
      return width;
    }

    /**
     * Sums the row heights on each call, with a floor of 1 so an empty layout still has one raster
     * row, and rejects totals above MAX_RECEIPT_HEIGHT.
     */
    int height() {
      int total = 0;
      for (Row row : rows) total += row.height;
      total = Math.max(1, total);
      if (total > MAX_RECEIPT_HEIGHT) {
        throw new IllegalArgumentException("Чек занадто довгий для одного завдання друку (максимум 24000 точок).");
      }
      return total;
    }

    /**
     * Paints only the rows that overlap the band starting at stripTop. The canvas is shifted up by
     * stripTop so rows can use absolute y; a row that crosses a band edge is drawn in both bands,
     * and each band keeps the part inside its bitmap.
     */
    void drawStrip(Bitmap bitmap, int stripTop) {
      Canvas canvas = new Canvas(bitmap);
      // Clearing to white is required because the same bitmap is reused for every band.
      canvas.drawColor(Color.WHITE);
      canvas.save();
      canvas.translate(0, -stripTop);
      int y = 0;
      for (Row row : rows) {
        if (y + row.height <= stripTop || y >= stripTop + bitmap.getHeight()) {
          y += row.height;
          continue;
        }
        row.draw(canvas, y);
        y += row.height;
      }
      canvas.restore();
    }

    /**
     * Recycled bitmaps are skipped and the list is cleared, so later calls find nothing to free.
     */
    void recycleImages() {
      for (Bitmap image : images) {
        if (image != null && !image.isRecycled()) image.recycle();
      }
      images.clear();
    }

    private static Paint textPaint(float size, boolean bold, Paint.Align align) {
      Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
      paint.setColor(Color.BLACK);
      paint.setTextSize(size);
      paint.setTextAlign(align);
      // The monospace family gives every character the same advance width.
      paint.setTypeface(Typeface.create(Typeface.MONOSPACE, bold ? Typeface.BOLD : Typeface.NORMAL));
      return paint;
    }

    /**
     * Splits on line breaks, dropping carriage returns, and keeps blank paragraphs as empty lines.
     * Each paragraph breaks at the last whitespace that fits within maxWidth, or mid-word when one
     * word is wider than the line.
     */
    private static List<String> wrap(String text, Paint paint, float maxWidth) {
      List<String> result = new ArrayList<>();
      if (text == null) return result;
      for (String paragraph : text.replace("\r", "").split("\n", -1)) {
        String rest = paragraph.trim();
        if (rest.isEmpty()) {
          result.add("");
          continue;
        }
        while (!rest.isEmpty()) {
          int count = paint.breakText(rest, true, maxWidth, null);
          // Forcing at least one character keeps the loop moving even when a single glyph is wider
          // than maxWidth.
          if (count <= 0) count = 1;
          if (count >= rest.length()) {
            result.add(rest);
            break;
          }
          // Backs up to just after the nearest whitespace before the break point; if there is
          // none, the line is cut at count.
          int split = count;
          while (split > 0 && !Character.isWhitespace(rest.charAt(split - 1))) split--;
          if (split <= 0) split = count;
          String line = rest.substring(0, split).trim();
          if (!line.isEmpty()) result.add(line);
          rest = rest.substring(split).trim();
        }
      }
      return result;
    }
  }

  /**
   * Describes one horizontal band of the receipt: its type decides which fields matter, and its
   * height is fixed at creation so the layout height and drawing positions always agree.
   */
  private static final class Row {
    private enum Type { TEXT, PAIR, RULE, GAP, IMAGE }

    final Type type;
    final String left;
    final String right;
    final Paint leftPaint;
    final Paint rightPaint;
    final int margin;
    final int width;
    final int height;
    final Bitmap image;

    private Row(Type type, String left, String right, Paint leftPaint, Paint rightPaint,
        int margin, int width, int height, Bitmap image) {
      this.type = type;
      this.left = left;
      this.right = right;
      this.leftPaint = leftPaint;
      this.rightPaint = rightPaint;
      this.margin = margin;
      this.width = width;
      this.height = height;
      this.image = image;
    }

    static Row text(String text, Paint paint, int margin, int width) {
      // A TEXT row keeps its text in left and leaves rightPaint null.
      return new Row(Type.TEXT, text, "", paint, null, margin, width, textHeight(paint), null);
    }

    static Row pair(String left, String right, Paint leftPaint, Paint rightPaint,
        int margin, int width) {
      // A pair row is as tall as the taller of its two fonts.
      int height = Math.max(textHeight(leftPaint), textHeight(rightPaint));
      return new Row(Type.PAIR, left, right, leftPaint, rightPaint, margin, width, height, null);
    }

    static Row rule(int margin, int width) {
      // A rule takes a fixed 17 dots, and its 1.4-dot line is drawn through the middle at 8.5.
      return new Row(Type.RULE, "", "", null, null, margin, width, 17, null);
    }

    static Row gap(int height) {
      // Negative gaps are stored with zero height.
      return new Row(Type.GAP, "", "", null, null, 0, 0, Math.max(0, height), null);
    }

    static Row image(Bitmap bitmap, int width) {
      // An image row is exactly as tall as its bitmap; width is the receipt width, used for
      // centering.
      return new Row(Type.IMAGE, "", "", null, null, 0, width, bitmap.getHeight(), bitmap);
    }

    void draw(Canvas canvas, int y) {
      switch (type) {
        case TEXT:
          drawText(canvas, y, left, leftPaint);
          break;
        case PAIR:
          drawText(canvas, y, left, leftPaint);
          drawText(canvas, y, right, rightPaint);
          break;
        case RULE:
          Paint rule = new Paint(Paint.ANTI_ALIAS_FLAG);
          rule.setColor(Color.BLACK);
          rule.setStrokeWidth(1.4f);
          canvas.drawLine(margin, y + height / 2f, width - margin, y + height / 2f, rule);
          break;
        case IMAGE:
          // Centers the bitmap horizontally at (receipt width − bitmap width) / 2 from the left
          // edge.
          canvas.drawBitmap(image, (width - image.getWidth()) / 2f, y, null);
          break;
        case GAP:
        default:
          break;
      }
    }

    private void drawText(Canvas canvas, int y, String text, Paint paint) {
      Paint.FontMetrics metrics = paint.getFontMetrics();
      // Ascent is negative, so the baseline sits 2 dots plus the ascent below the row top; with
      // the 5 extra dots in textHeight, about 3 dots remain under the descent.
      float baseline = y + 2f - metrics.ascent;
      float x;
      // The alignment picks the anchor x: the receipt center, the right margin edge or the left
      // margin edge.
      if (paint.getTextAlign() == Paint.Align.CENTER) x = width / 2f;
      else if (paint.getTextAlign() == Paint.Align.RIGHT) x = width - margin;
      else x = margin;
      canvas.drawText(text == null ? "" : text, x, baseline, paint);
    }

    private static int textHeight(Paint paint) {
      Paint.FontMetrics metrics = paint.getFontMetrics();
      // Adds 5 dots of spacing to the font's ascent-to-descent span, e.g. a span of 22.3 becomes
      // 23 + 5 = 28.
      return Math.max(1, (int) Math.ceil(metrics.descent - metrics.ascent) + 5);
    }
  }
}
