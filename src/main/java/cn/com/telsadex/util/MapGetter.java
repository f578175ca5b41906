/*
 * Reads typed values from a wrapped map. The primitive numeric getters narrow a Number through its
 * xxxValue method and parse any other value's toString, so a non-numeric string throws
 * NumberFormatException; getBigDecimal parses toString unless the value is already a BigDecimal,
 * and getObject and get return the raw value.
 */
package cn.com.telsadex.util;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Map;

/**
 * Typed reads from a map. A missing key gives 0 for numbers, false for booleans, "" for strings,
 * and null for objects and BigDecimal.
 */
public class MapGetter
{
    private Map<?, ?> map;

    public MapGetter(Map<?, ?> map)
    {
        // A null map is replaced by an empty one, so every read then gives its missing-key default
        // instead of failing.
        if (map != null)
            this.map = map;
        else
            this.map = Collections.EMPTY_MAP;
    }

    public BigDecimal getBigDecimal(Object key)
    {
        Object value = map.get(key);
        if (value == null)
            return null;
        if (value instanceof BigDecimal)
            return (BigDecimal) value;
        // E.g. the Double 0.1 gives 0.1 through its toString, and the string 12.50 keeps scale 2.
        return new BigDecimal(value.toString());
    }

    public boolean getBoolean(Object key)
    {
        // String.valueOf turns a missing value into "null", which, like any text other than true
        // in any case, gives false; Boolean.TRUE and "TRUE" give true.
        return Boolean.valueOf(String.valueOf(map.get(key)));
    }

    public byte getByte(Object key)
    {
        Object value = map.get(key);
        if (value == null)
            return 0;
        // Narrowing can wrap: the Integer 300 gives byte 44, while the string 300 is out of byte
        // range and throws.
        if (value instanceof Number)
            return ((Number) value).byteValue();
        return Byte.valueOf(value.toString());
    }

    public double getDouble(Object key)
    {
        Object value = map.get(key);
        if (value == null)
            return 0;
        if (value instanceof Number)
            return ((Number) value).doubleValue();
        return Double.valueOf(value.toString());
    }

    public float getFloat(Object key)
    {
        Object value = map.get(key);
        if (value == null)
            return 0;
        if (value instanceof Number)
            return ((Number) value).floatValue();
        return Float.valueOf(value.toString());
    }

    public int getInt(Object key)
    {
        Object value = map.get(key);
        if (value == null)
            return 0;
        // A Double 3.9 gives 3 by truncation, but the string 3.9 throws, since Integer.valueOf
        // accepts only whole numbers.
        if (value instanceof Number)
            return ((Number) value).intValue();
        return Integer.valueOf(value.toString());
    }

    public long getLong(Object key)
    {
        Object value = map.get(key);
        if (value == null)
            return 0;
        if (value instanceof Number)
            return ((Number) value).longValue();
        return Long.valueOf(value.toString());
    }

    public Object getObject(Object key)
    {
        return map.get(key);
    }

    public short getShort(Object key)
    {
        Object value = map.get(key);
        if (value == null)
            return 0;
        if (value instanceof Number)
            return ((Number) value).shortValue();
        return Short.valueOf(value.toString());
    }

    public String getString(Object key)
    {
        Object value = map.get(key);
        if (value == null)
            return "";
        return value.toString();
    }

    public Object get(Object key)
    {
        return map.get(key);
    }
}
