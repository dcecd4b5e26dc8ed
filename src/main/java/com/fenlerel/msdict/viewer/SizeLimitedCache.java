/*
 * Image cache keyed by string, with a byte budget (2 MiB by default) counted from each
 * CachedImage's getCount(). keyOrder records use from oldest to newest. put and update move a key
 * to the end and first call evict, which frees the data of the oldest entries until the new size
 * fits. Evicted entries are reset but keep their keys, so containsKey still reports them.
 */
package com.fenlerel.msdict.viewer;

import java.util.Hashtable;
import java.util.Vector;

public class SizeLimitedCache
{
    private Hashtable cache;
    /**
     * 1024 * 1024 * 2 = 2,097,152, counted in the units of CachedImage.getCount().
     */
    private int maxSize = 1024 * 1024 * 2;
    private int currentSize = 0;
    private Vector keyOrder = new Vector();

    public SizeLimitedCache()
    {
        cache = new Hashtable();
    }

    public SizeLimitedCache(int sizeLimit)
    {
        cache = new Hashtable();
        maxSize = sizeLimit;
    }

    public CachedImage get(String key)
    {
        return (CachedImage) cache.get(key);
    }

    /**
     * Walks from the oldest key and stops as soon as currentSize plus usingSize fits. Each
     * non-empty entry on the way has its count subtracted and its data reset. It does not lock by
     * itself; put and update call it inside synchronized (cache).
     */
    void evict(int usingSize)
    {
        for (int i = 0; i < keyOrder.size(); ++i)
        {
            if ((currentSize + usingSize) <= maxSize)
                break;
            String key = (String) keyOrder.elementAt(i);
            CachedImage value = (CachedImage) cache.get(key);
            if (value != null && value.getCount() > 0)
            {
                currentSize -= value.getCount();
                value.reset();
            }
        }
    }

    public void put(String key, CachedImage value)
    {
        synchronized (cache)
        {
            // The old entry's size is released before eviction, so replacing an image only needs
            // room for the difference.
            CachedImage old = (CachedImage) cache.remove(key);
            if (old != null)
                currentSize -= old.getCount();
            if (value != null)
            {
                evict(value.getCount());
                currentSize += value.getCount();
            }
            // move to end
            for (int i = 0; i < keyOrder.size(); ++i)
            {
                if (((String) keyOrder.elementAt(i)).compareTo(key) == 0)
                    keyOrder.removeElementAt(i);
            }
            keyOrder.addElement(key);
            cache.put(key, value);
        }
    }

    public void update(String key, Object data, int width, int height, int count)
    {
        synchronized (cache)
        {
            // make room for the new size before updating the entry
            CachedImage value = (CachedImage) cache.get(key);
            if (value == null)
                return;
            // Evicts for the full new count before the old count is subtracted, so the entry being
            // updated may itself be reset if it is among the oldest.
            evict(count);
            currentSize -= value.getCount();
            value.toggleData(data);
            value.setWidth(width);
            value.setHeight(height);
            value.setCount(count);
            // After this, the cached image owns the data passed in.
            value.setOwnsData(true);
            currentSize += value.getCount();
            // move to end
            for (int i = 0; i < keyOrder.size(); ++i)
            {
                if (((String) keyOrder.elementAt(i)).compareTo(key) == 0)
                    keyOrder.removeElementAt(i);
            }
            keyOrder.addElement(key);
        }
    }

    public boolean isFull()
    {
        return (currentSize >= maxSize);
    }

    public boolean containsKey(Object key)
    {
        synchronized (cache)
        {
            return cache.containsKey(key);
        }
    }
}
