/* Stand-in for QMUI's QMUIPagerAdapter (not served by any registry here): only the members this app calls. */
package com.qmuiteam.qmui.widget;

import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

/**
 * Splits instantiateItem into hydrate (make the page object, once per position) and populate
 * (put it into the container, every time the page comes back), and destroyItem into destroy.
 * The object made for a position is kept for the adapter's life, so a page that was destroyed
 * and comes back is populated with the same object it had before.
 */
public abstract class QMUIPagerAdapter extends PagerAdapter {

    private final SparseArray<Object> mItems = new SparseArray<>();

    protected abstract Object hydrate(ViewGroup container, int position);

    protected abstract void populate(ViewGroup container, Object item, int position);

    protected abstract void destroy(ViewGroup container, int position, Object object);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object item = mItems.get(position);
        if (item == null) {
            item = hydrate(container, position);
            mItems.put(position, item);
        }
        populate(container, item, position);
        return item;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        destroy(container, position, object);
    }
}
