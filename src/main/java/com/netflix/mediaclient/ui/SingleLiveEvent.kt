package com.netflix.mediaclient.ui

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.netflix.mediaclient.Log
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A lifecycle-aware observable that sends only new updates after subscription.
 *
 * This LiveData only calls the observer if there's an explicit call to setValue() or call().
 *
 * Note that only one observer is going to be notified of changes.
 */
class SingleLiveEvent<T> : MutableLiveData<T>() {
    private val pending = AtomicBoolean(false)

    companion object {
        private const val TAG = "SingleLiveEvent"
    }

    final override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        if (hasActiveObservers()) {
            Log.JSONException(
                TAG,
                "Multiple observers registered but only one will be notified of changes."
            )
        }

        // All wrappers share one pending flag, and the first wrapper to see a value clears it.
        // Each update therefore reaches at most one observer, and a value re-delivered on
        // resubscribe is dropped.
        super.observe(owner, Observer { dispatch(this, observer, it) })
    }

    private fun dispatch(event: SingleLiveEvent<T>, observer: Observer<in T>, t: T) {
        if (event.pending.compareAndSet(true, false)) {
            observer.onChanged(t)
        }
    }

    final override fun setValue(t: T?) {
        // The flag is set before super.setValue because dispatch to active observers happens
        // inside that call.
        pending.set(true)
        super.setValue(t)
    }

    fun call() {
        // The event is delivered to the observer as null.
        value = null
    }
}
