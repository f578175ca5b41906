/*
 * Contract for converting one value into another object of any type.
 */
package cn.com.telsadex.util;

public interface Converter
{
    public Object convert(Object value);
}
