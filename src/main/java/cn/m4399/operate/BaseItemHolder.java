package cn.m4399.operate;

import android.view.View;

/**
 * Holds the views of one row (or cell) of an {@link ItemAdapter} and binds an item to them. A
 * subclass needs a constructor without arguments: the adapter makes one for each row view.
 *
 * @param <T> the item type
 */
public abstract class BaseItemHolder<T> {
    /**
     * Finds the row's views, once, when the row view is made.
     */
    protected abstract void bindViews(View view);

    /**
     * Shows the item in the row's views, each time the row is (re)used.
     */
    protected abstract void bind(int position, T item);
}
