package com.quarovan.makeimageqin.crop;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Activity that forwards its create, start, stop and destroy callbacks to registered listeners.
 */
abstract class LifecycleActivity extends Activity {
    /**
     * Callbacks reach listeners in the order they were added. A listener added after onCreate
     * never receives onCreate2.
     */
    private final ArrayList<LifecycleListener> listeners = new ArrayList<LifecycleListener>();

    public void removeListener(LifecycleListener listener) {
        listeners.remove(listener);
    }

    public void addListener(LifecycleListener listener) {
        // Duplicates are ignored, so each listener gets one callback per lifecycle event.
        if (listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Listeners run after the framework callback. Removing a listener from inside a callback
        // changes the list while it is being iterated, and ArrayList's iterator then throws
        // ConcurrentModificationException.
        for (LifecycleListener listener : listeners) {
            listener.onCreate2(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        for (LifecycleListener listener : listeners) {
            listener.onDestroy2(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        for (LifecycleListener listener : listeners) {
            listener.onStart2(this);
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
        for (LifecycleListener listener : listeners) {
            listener.onStop2(this);
        }
    }

    public interface LifecycleListener {
        public void onCreate2(LifecycleActivity activity);

        public void onDestroy2(LifecycleActivity activity);

        public void onStart2(LifecycleActivity activity);

        public void onStop2(LifecycleActivity activity);

    }

    /**
     * These are no-op defaults, so a subclass overrides only the events it needs.
     */
    public static class LifecycleAdapter implements LifecycleListener {

        @Override
        public void onCreate2(LifecycleActivity activity) {

        }

        @Override
        public void onDestroy2(LifecycleActivity activity) {

        }

        @Override
        public void onStart2(LifecycleActivity activity) {

        }

        @Override
        public void onStop2(LifecycleActivity activity) {

        }
    }
}
