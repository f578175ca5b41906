/*
 * Static helpers that keep no state and can be called in any order. Most of them delegate to
 * Commons IO, Commons Lang or PagerTag rather than doing the work themselves.
 */
package cn.com.telsadex.util;

import cn.com.telsadex.taglib.PagerTag;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Small helpers shared by the servlet, filters, tags, JDBC classes and tools.
 */
public final class Utility
{
    private Utility()
    {
    }

    /**
     * Writes &amp; &lt; &gt; &quot; and ' as entities; null stays null.
     */
    public static String escapeXml(String str)
    {
        // Delegating keeps this escaping identical to the pager tag's.
        return PagerTag.escapeHtml(str);
    }

    /**
     * Null gives "", any other text comes back as it is.
     */
    public static String fixString(String str)
    {
        return str == null ? "" : str;
    }

    public static String uuid()
    {
        // A random version 4 UUID in its 36-character form with hyphens.
        return UUID.randomUUID().toString();
    }

    /**
     * True for null, "", an empty array, an empty collection or an empty map.
     */
    public static boolean empty(Object obj)
    {
        if (obj == null)
            return true;
        if (obj instanceof String)
            return ((String) obj).length() == 0;
        // Covers primitive arrays too, because Array.getLength reads any array by reflection.
        if (obj.getClass().isArray())
            return Array.getLength(obj) == 0;
        if (obj instanceof Collection)
            return ((Collection<?>) obj).isEmpty();
        if (obj instanceof Map)
            return ((Map<?, ?>) obj).isEmpty();
        // Anything else counts as present, including a blank string such as " " or a Boolean
        // false.
        return false;
    }

    /**
     * The 32 lowercase hex digits of the MD5 of the text's UTF-8 bytes.
     */
    public static String MD5(String str)
            throws NoSuchAlgorithmException
    {
        // A null str throws NullPointerException here.
        byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
        // BigInteger(1, …) reads the 16 bytes as a positive number, and %032x pads with leading
        // zeros. A digest whose first byte is 0x0a therefore still gives 32 digits, starting "0a".
        return String.format("%032x", new BigInteger(1, digest));
    }

    /**
     * Copies the file and makes the target's missing folders. A missing source throws with a
     * message that names it.
     */
    public static void copyFile(String from, String to)
            throws IOException
    {
        FileUtils.copyFile(new File(from), new File(to));
    }

    /**
     * The number in the text, or defaultValue when the text is null, blank or no number.
     */
    public static int stringToInt(String str, int defaultValue)
    {
        // Trimming first lets " 12 " parse as 12. Input like "1.5", or a value past the int range
        // such as 3000000000, gives defaultValue.
        return NumberUtils.toInt(StringUtils.trim(str), defaultValue);
    }
}
