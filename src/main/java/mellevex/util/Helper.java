/*
 * Static helpers: every log level writes one level-prefixed line to standard error, optionally
 * naming where it comes from; the rest convert times, throwables, URL and HTML text, and paths.
 */
package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Logging, encoding and conversion helpers. */
public class Helper {
    static void log(String level, String message) {
        // All levels share this one stream, and nothing here filters DEBUG lines.
        System.err.println(level + " " + message);
    }

    public static void DEBUG(String message) {
        log("DEBUG", message);
    }

    public static void DEBUG(String where, String message) {
        log("DEBUG", where + ": " + message);
    }

    public static void INFOLOG(String message) {
        log("INFO", message);
    }

    public static void INFOLOG(String where, String message) {
        log("INFO", where + ": " + message);
    }

    public static void ERRORLOG(String message) {
        log("ERROR", message);
    }

    public static void ERRORLOG(String where, String message) {
        log("ERROR", where + ": " + message);
    }

    /** @return the time in milliseconds as yyyyMMddHHmmss */
    public static String longToDateTime(long time) {
        // A new formatter is made on each call because SimpleDateFormat keeps state between uses;
        // the result is in the JVM's default time zone.
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(time));
    }

    public static String throwable2String(Throwable t) {
        StringWriter sw = new StringWriter();
        // The string holds the full trace, including any causes.
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    public static String URLEncode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    public static String URLDecode(String s) {
        // As in form encoding, a + decodes to a space.
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /** @return the text with its markup characters as entities, "" for null */
    public static String htmlEncode(String s) {
        if (s == null) return "";
        // The & must be replaced first, or the & of each entity added afterwards would be encoded
        // again.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    /** @return the path below IMHOME with its separators as dots: IMHOME/prior gives prior */
    public static String convertPathForJavaTask(String path) {
        // With IMHOME=/im, the path /im/prior/UnAgeStudy gives prior.UnAgeStudy.
        return Paths.get(IMEnvBase.getEnv("IMHOME")).relativize(Paths.get(path)).toString().replace(File.separatorChar, '.');
    }
}
