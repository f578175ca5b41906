/*
 * Static helpers for page expressions: truncation, rounding, turning line breaks into <br/>, and
 * reformatting dates through a SimpleDateFormat pattern.
 */
package cn.com.telsadex.taglib;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Functions
{
    public static int toint(double d)
    {
        return (int) d;
    }

    public static long tolong(double d)
    {
        return (long) d;
    }

    public static long round(double d)
    {
        return Math.round(d);
    }

    public static String br(String str)
    {
        // CRLF is replaced before LF, so "a\r\nb" gives one break, "a<br/>b", not "a\r<br/>b".
        if (str == null)
            return "";
        else
            return str.replaceAll("\r\n", "<br/>").replaceAll("\n", "<br/>");
    }

    public static String date(Object obj, String format)
            throws ParseException
    {
        if (obj == null)
            return "";

        SimpleDateFormat sdf = new SimpleDateFormat(format);

        if (obj instanceof Date)
        {
            return sdf.format(obj);
        }
        else
        {
            // A non-Date value is parsed with the same pattern and formatted again, so its text
            // must already match the format or ParseException is thrown.
            Date d = sdf.parse(obj.toString());
            return sdf.format(d);
        }
    }
}
