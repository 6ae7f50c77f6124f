package ru.seltevo.common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * Общие помощники: строки, разбор чисел, потоки, маски битов.
 */
public class Utils {

    /**
     * true for null or a string of blanks only.
     */
    public static boolean isBlankString(String value) {
        return value == null || value.trim().length() == 0;
    }

    public static boolean notBlankString(String value) {
        return !isBlankString(value);
    }

    public static boolean notEmptyString(String value) {
        return value != null && value.length() > 0;
    }

    /**
     * 0 on null or bad text.
     */
    public static int parseInt(String value) {
        return parseInt(value, 0);
    }

    public static int parseInt(String value, int def) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * 0 on null or bad text.
     */
    public static long parseLong(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (Exception e) {
            return 0L;
        }
    }

    public static double parseDouble(String value, double def) {
        try {
            return Double.parseDouble(value.trim());
        } catch (Exception e) {
            return def;
        }
    }

    public static float parseFloat(String value, float def) {
        try {
            return Float.parseFloat(value.trim());
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * "1" and "true" give true, "0" and "false" give false, anything else the default.
     */
    public static boolean parseBoolean(String value, boolean def) {
        if (value == null) {
            return def;
        }
        value = value.trim();
        if ("1".equals(value) || "true".equalsIgnoreCase(value)) {
            return true;
        }
        if ("0".equals(value) || "false".equalsIgnoreCase(value)) {
            return false;
        }
        return def;
    }

    /**
     * Reads the stream to its end without closing it.
     */
    public static byte[] readByBlock(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        flush(in, out);
        return out.toByteArray();
    }

    /**
     * Copies everything from in to out; neither stream is closed.
     */
    public static void flush(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        out.flush();
    }

    /**
     * Two decimals, e.g. "1234.50".
     */
    public static String formatBigDecimalSumm(BigDecimal value) {
        return value.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * Numbers of the set bits, e.g. 37 gives "0,2,5", 0 gives "".
     */
    public static String maskToEnum(long mask) {
        return unpack(mask, 0);
    }

    /**
     * Numbers of the set bits plus add, e.g. (5, 1) gives "1,3".
     */
    public static String unpackValues(int mask, int add) {
        return unpack(mask & 0xFFFFFFFFL, add);
    }

    private static String unpack(long mask, int add) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < 64; i++) {
            if ((mask >>> i & 1L) != 0) {
                if (result.length() > 0) {
                    result.append(',');
                }
                result.append(i + add);
            }
        }
        return result.toString();
    }

    /**
     * The path with a trailing separator; null stays null.
     */
    public static String checkPath(String path) {
        if (path == null || path.endsWith("/") || path.endsWith(File.separator)) {
            return path;
        }
        return path + File.separator;
    }

    /**
     * Hex MD5 (lower case) of the text's bytes in that charset; null is taken as "".
     */
    public static String getDigest(String text, String charset) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest((text == null ? "" : text).getBytes(Charset.forName(charset)));
            StringBuilder result = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                result.append(Character.forDigit(b >> 4 & 0xF, 16));
                result.append(Character.forDigit(b & 0xF, 16));
            }
            return result.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Ints of a comma list, skipping blank or bad entries; an empty list for null.
     */
    public static List<Integer> toIntegerList(String value) {
        List<Integer> result = new ArrayList<Integer>();
        if (value != null) {
            for (String part : value.split(",")) {
                try {
                    result.add(Integer.parseInt(part.trim()));
                } catch (NumberFormatException e) {
                }
            }
        }
        return result;
    }
}
