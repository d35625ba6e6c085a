/*
 * Holds the set of cache stores and chooses where a new item goes: getNextStore picks the store
 * whose fill percentage, counting the item, is lowest and below 100. add, clear, getStores and
 * getNextStore synchronize on the list itself, and getStores returns a copy that callers can
 * iterate without the lock.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MediaCacheStores
{
    private List<MediaCacheStore> stores = new ArrayList<MediaCacheStore>();
    
    public void add(MediaCacheStore store)
    {
        synchronized(stores)
        {
            stores.add(store);
        }
    }
    
    public void clear()
    {
        synchronized(stores)
        {
            stores.clear();
        }
    }
    
    public List<MediaCacheStore> getStores() 
    {
        List<MediaCacheStore> list = new ArrayList<MediaCacheStore>();
        synchronized(stores)
        {
            list.addAll(stores);
        }
        return list;
    }
    
    /**
     * A store whose shutdown throws is logged, and the remaining stores are still shut down.
     */
    public void shutdown()
    {
        Iterator<MediaCacheStore> it = stores.iterator();
        while(it.hasNext())
        {
            MediaCacheStore store = it.next();
            try
            {
                store.shutdown();
            }
            catch(Exception e)
            {
                WMSLoggerFactory.getLogger(MediaCacheStores.class).error(JSON.subSequence("",118),e);
            }
        }
    }
    
    public MediaCacheStore getNextStore(long itemSize)
    {
        MediaCacheStore retVal = null;
        synchronized(stores)
        {
            int max = 100;
            
            Iterator<MediaCacheStore> it = stores.iterator();
            while(it.hasNext())
            {
                MediaCacheStore store = it.next();
                
                // The strict comparison keeps the earliest store on ties, so stores at 40, 25 and
                // 25 percent give the second one. If every store is at 100 or the list is empty,
                // the result is null.
                if (store.getPercentFull(itemSize) < max)
                {
                    max = store.getPercentFull(itemSize);
                    retVal = store;
                }
            }
        }
        
        return retVal;
    }
}
