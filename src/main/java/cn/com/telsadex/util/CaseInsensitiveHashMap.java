package cn.com.telsadex.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Stores every key as the lowercase form of its toString(). Keys must therefore not be null, and
 * keySet returns lowercase strings. put(1, x) and get("1") reach the same entry.
 */
public final class CaseInsensitiveHashMap extends HashMap
{
    private static final long serialVersionUID = -4074394632548123943L;

    public CaseInsensitiveHashMap()
    {
        super();
    }

    /**
     * @param initialCapacity 初始容量
     */
    public CaseInsensitiveHashMap(int initialCapacity)
    {
        super(initialCapacity);
    }

    /**
     * @param initialCapacity 初始容量
     * @param loadFactor 负载因子
     */
    public CaseInsensitiveHashMap(int initialCapacity, float loadFactor)
    {
        super(initialCapacity, loadFactor);
    }

    /**
     * @param map map
     */
    public CaseInsensitiveHashMap(Map map)
    {
        // Copied through putAll, so the keys are lowercased like those put later.
        putAll(map);
    }

    /**
     * 是否包含key.
     * 
     * @param key key
     * @return 是否包含
     * @see java.util.Map#containsKey(Object)
     */
    @Override
    public boolean containsKey(Object key)
    {
        // Lookups lowercase the key the same way put does, so "Name" finds an entry stored as
        // "NAME".
        return super.containsKey(key.toString().toLowerCase());
    }

    /**
     * 取值.
     * 
     * @param key key
     * @return value
     * @see java.util.Map#get(Object)
     */
    @Override
    public Object get(Object key)
    {
        return super.get(key.toString().toLowerCase());
    }

    /**
     * put.
     * 
     * @param key key
     * @param value value
     * @return 老值
     * @see java.util.Map#put(Object, Object)
     */
    @Override
    public Object put(Object key, Object value)
    {
        return super.put(key.toString().toLowerCase(), value);
    }

    /**
     * putAll.
     * 
     * @param map map
     * @see java.util.Map#putAll(Map)
     */
    @Override
    public void putAll(Map map)
    {
        // Goes through put, so copied keys are lowercased too.
        for (Object key : map.keySet())
        {
            put(key, map.get(key));
        }
    }

    /**
     * remove.
     * 
     * @param key key
     * @return value
     * @see java.util.Map#remove(Object)
     */
    @Override
    public Object remove(Object key)
    {
        return super.remove(key.toString().toLowerCase());
    }
}
