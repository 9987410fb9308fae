/*
 * Lets helper objects follow an activity's create, start, stop and destroy callbacks without
 * subclassing it. Each overridden callback first runs the superclass version, then walks the
 * listener list and passes the activity itself to every listener. LifecycleAdapter supplies empty
 * bodies so a listener can override just the events it cares about.
 */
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
     * never receives onActivityCreated.
     */
    private final ArrayList<LifecycleListener> listeners = new ArrayList<LifecycleListener>();

    public void removeListener(LifecycleListener listener) {
        // Removing a listener that was never added leaves the list unchanged.
        listeners.remove(listener);
    }

    public void addListener(LifecycleListener listener) {
        // The contains check makes adding idempotent, so a listener registered twice still
        // receives each callback once.
        if (listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Listeners must not add or remove listeners from inside a callback, because the for-each
        // iterator over the ArrayList would then throw ConcurrentModificationException.
        for (LifecycleListener listener : listeners) {
            listener.onActivityCreated(this);
        }
    }

    @Override
    protected void onDestroy() {
        // Listeners are told only after the framework's own teardown has run.
        super.onDestroy();
        for (LifecycleListener listener : listeners) {
            listener.onActivityDestroyed(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        for (LifecycleListener listener : listeners) {
            listener.onActivityStarted(this);
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
        for (LifecycleListener listener : listeners) {
            listener.onActivityStopped(this);
        }
    }

    public interface LifecycleListener {
        public void onActivityCreated(LifecycleActivity activity);

        public void onActivityDestroyed(LifecycleActivity activity);

        public void onActivityStarted(LifecycleActivity activity);

        public void onActivityStopped(LifecycleActivity activity);

    }

    /**
     * Extend this instead of implementing LifecycleListener to override only the callbacks you
     * need.
     */
    public static class LifecycleAdapter implements LifecycleListener {

        @Override
        public void onActivityCreated(LifecycleActivity activity) {

        }

        @Override
        public void onActivityDestroyed(LifecycleActivity activity) {

        }

        @Override
        public void onActivityStarted(LifecycleActivity activity) {

        }

        @Override
        public void onActivityStopped(LifecycleActivity activity) {

        }
    }
}
