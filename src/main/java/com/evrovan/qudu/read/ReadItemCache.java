/*
 * Keeps one shared, lazily created list of NewsEntity items in which addItem skips any item
 * already present by equals.
 */
package com.evrovan.qudu.read;

import com.evrovan.qudu.read.model.NewsEntity;

import java.util.ArrayList;
import java.util.List;

public class ReadItemCache  {
    private static ReadItemCache instance = null;

    public static synchronized ReadItemCache getInstance() {
        if (instance == null) {
            instance = new ReadItemCache();
        }
        return instance;
    }

    /**
     * Null until the first addItem, so getItems returns null before then and the live list
     * afterwards; clearItems empties it but keeps it non-null.
     */
    private List<NewsEntity> items = null;

    public boolean hasItems() {
        return items != null && items.size() > 0;
    }

    public void addItem(NewsEntity item) {
        if(items == null) {
            items = new ArrayList<>();
        }
        if (!items.contains(item)) {
            items.add(item);
        }
    }

    public void clearItems() {
        if(items != null) {
            items.clear();
        }
    }

    public List<NewsEntity> getItems() {
        return items;
    }
}
