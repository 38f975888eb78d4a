package app.connectivity.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Branding-dependent helpers. */
public final class Branding {
    private static final Pattern SECRET_FIELD = Pattern.compile(
            "(?i)(\"?(?:password|passwd|pwd|username|user|userid|prefix|email(?:id)?|secret|token)\"?\\s*(?:=|:)\\s*\"?)([^\"&,;\\s<]+)");
    private static final Pattern SECRET_ELEMENT = Pattern.compile(
            "(?i)(<(password|passwd|username|userid|email)>)([^<]*)(</\\2>)");
    private static final Pattern EMAIL = Pattern.compile("[\\w.+-]+@[\\w.-]+");

    /** Marks a value in a log line as secret: the log filter masks what stands between. */
    private static final String ENC_START = "<enc>";
    private static final String ENC_END = "</enc>";
    private static final Pattern ENC_VALUE = Pattern.compile(Pattern.quote(ENC_START) + ".*?" + Pattern.quote(ENC_END));
    /** The version of this SDK build (it ships with app 2.5.0). */
    private static final String SDK_VERSION = "2.5.0";

    private Branding() { }

    public static String getSDKVersion() {
        return SDK_VERSION;
    }

    /** The value between the secret markers getLogFilteredString masks. */
    public static String addEncDelimiter(String value) {
        return ENC_START + value + ENC_END;
    }

    /**
     * The text with each occurrence of param shown as obfuscateUsername shows it (its first
     * {@code visible} characters; keepDomain keeps its "@domain").
     */
    public static String obfuscateParam(String text, String param, int visible, boolean keepDomain) {
        if (text == null || param == null || param.isEmpty()) return text;
        return text.replace(param, obfuscateUsername(param, visible, keepDomain, null));
    }

    /** The id this app reports itself by: its package name. */
    public static String getAppId(android.content.Context context) {
        return context.getPackageName();
    }

    /**
     * The text with its secrets masked before it is logged: at level 1 and above the values marked
     * by addEncDelimiter and those of password/user/e-mail fields (key=value, key: value, "key":"value", &lt;key&gt;value&lt;/key&gt;),
     * at level 2 and above also every e-mail address. Level 0 or below returns the text unchanged.
     */
    public static String getLogFilteredString(String text, int level) {
        if (text == null || level < 1) return text;
        String result = ENC_VALUE.matcher(text).replaceAll("***");
        result = mask(SECRET_FIELD.matcher(result), 1);
        result = mask(SECRET_ELEMENT.matcher(result), 1, 4);
        if (level >= 2) {
            result = EMAIL.matcher(result).replaceAll("***");
        }
        return result;
    }

    private static String mask(Matcher m, int keepGroup, int... tailGroups) {
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            StringBuilder replacement = new StringBuilder(m.group(keepGroup)).append("***");
            for (int g : tailGroups) replacement.append(m.group(g));
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement.toString()));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * The user name for a log line: its first {@code visible} characters, the rest as '*', and the
     * "@domain" part kept when keepDomain is set (e.g. "alice@example.com", 2, true gives
     * "al***@example.com").
     */
    public static String obfuscateUsername(String username, int visible, boolean keepDomain, android.content.Context context) {
        if (username == null) return null;
        int at = username.indexOf('@');
        String user = at < 0 ? username : username.substring(0, at);
        String masked = user.length() <= visible ? user : user.substring(0, visible) + "***";
        return (keepDomain && at >= 0) ? masked + username.substring(at) : masked;
    }

    /** The app's own folder action/subdir (e.g. SQM/Queued/SQMConnection), created when missing. */
    public static java.io.File getSubDirectory(android.content.Context context, String action, String subdir) {
        java.io.File dir = new java.io.File(new java.io.File(context.getFilesDir(), action), subdir);
        dir.mkdirs();
        return dir;
    }

    /** A branded build names its own entity (resource entity_name); its analytics go to the SDK tracker. */
    public static boolean isBranded(android.content.Context context) {
        return context.getString(com.pridevo.unifi.R.string.entity_name).length() > 0;
    }
}
