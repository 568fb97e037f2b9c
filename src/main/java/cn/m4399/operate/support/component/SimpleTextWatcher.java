/*
 * Gives the three TextWatcher callbacks empty bodies, for subclasses that need one event.
 */
package cn.m4399.operate.support.component;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * A text watcher that does nothing: a subclass overrides only the events it needs.
 */
public abstract class SimpleTextWatcher implements TextWatcher {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // no action by default
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // no action by default
    }

    /**
     * Editing s in an override fires the watchers again, so such an override needs a guard against
     * looping.
     */
    @Override
    public void afterTextChanged(Editable s) {
        // no action by default
    }
}
