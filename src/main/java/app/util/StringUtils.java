/*
 * Null-tolerant string helpers: emptiness checks, case-insensitive search, XML escaping and CDATA
 * wrapping, hex encoding, random strings, file-name cleaning and IPv4 formatting. XmlEscape, both
 * hex methods and removeInvalidCharsOfFile return null for null input, while null2Empty and
 * encloseWithinCData turn null into an empty string.
 */
package app.util;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;

/** String helpers shared by the SDK. */
public final class StringUtils {
    private static final String ALPHANUMERIC =
            "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final String SYMBOLS = "!@#$%&*?";
    /**
     * One shared SecureRandom serves both randomString and randomPassword.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private StringUtils() { }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static String null2Empty(String s) {
        return s == null ? "" : s;
    }

    public static boolean containsIgnoreCase(String s, String part) {
        if (s == null || part == null) return false;
        // Both sides are lowercased with Locale.ROOT so the result does not depend on the device's
        // language. An empty part matches any non-null s.
        return s.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT));
    }

    /** Escapes the five XML special characters. */
    public static String XmlEscape(String s) {
        if (s == null) return null;
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String encloseWithinCData(String s) {
        // A "]]>" in the text would end the section early, so it is split across two sections:
        // "a]]>b" becomes "<![CDATA[a]]]]><![CDATA[>b]]>". Null yields an empty section.
        return "<![CDATA[" + null2Empty(s).replace("]]>", "]]]]><![CDATA[>") + "]]>";
    }

    /** Hex of the string's UTF-8 bytes, e.g. "Ab" gives "4162". */
    public static String stringToUTF8Hex(String s) {
        if (s == null) return null;
        return toHex(s.getBytes(StandardCharsets.UTF_8));
    }

    /** Hex of each character's low byte. */
    public static String asciiToHex(String s) {
        if (s == null) return null;
        StringBuilder sb = new StringBuilder();
        // Only the low 8 bits of each char are kept, so higher code points lose data. 'é' gives
        // "e9" here, while stringToUTF8Hex gives "c3a9".
        for (char c : s.toCharArray()) sb.append(String.format("%02x", c & 0xff));
        return sb.toString();
    }

    public static String randomString(int length) {
        return random(ALPHANUMERIC, length);
    }

    public static String randomPassword(int length) {
        // The symbols extend the alphabet to 70 characters, each drawn with equal chance.
        return random(ALPHANUMERIC + SYMBOLS, length);
    }

    /** Drops the characters a file name may not hold. */
    public static String removeInvalidCharsOfFile(String name) {
        if (name == null) return null;
        // Removes backslash, slash, colon, asterisk, question mark, double quote, angle brackets,
        // pipe and control characters; spaces and all other characters stay.
        return name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "");
    }

    /** Dotted form of an IPv4 address held little-endian in an int, as WifiInfo gives it. */
    public static String ipAddressToString(int ip) {
        return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "."
                + ((ip >> 24) & 0xff);
    }

    private static String random(String alphabet, int length) {
        StringBuilder sb = new StringBuilder(length);
        // A length of zero gives an empty string.
        for (int i = 0; i < length; i++) sb.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        return sb.toString();
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        // Masking turns signed bytes into 0..255 so each prints as two digits; for example, byte
        // -1 gives "ff".
        for (byte b : bytes) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }
}
