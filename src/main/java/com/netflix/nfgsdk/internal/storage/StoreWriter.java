/*
 * write() hands the work to the executor. On that task, getColumnName and toColumnValue run once,
 * and then one more executor task is queued for each Uri from storeUris(). Each of those tasks
 * updates its store through an unstable ContentProviderClient and swallows any exception. The
 * update's row count, or -1 if it failed, is only logged.
 */
package com.netflix.nfgsdk.internal.storage;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.net.Uri;

import com.netflix.mediaclient.Log;

/**
 * Writes one value into one column of every store Uri returned by storeUris(), with each store on
 * its own task on the executor.
 */
public abstract class StoreWriter<T> extends StoreWriterBase {
    /**
     * Converted by toColumnValue when the executor task runs, not when the object is constructed.
     */
    private T value;

    protected abstract String getColumnName();

    protected abstract String toColumnValue(T value);

    public StoreWriter(StoreLocator storeLocator, T value) {
        super(storeLocator);
        this.value = value;
    }

    public final void write() {
        executor.execute(new Runnable() {
            @Override
            public final void run() {
                StoreWriter.this.writeToAllStores();
            }
        });
    }

    // Writes the value to each store provider on its own executor task.
    private void writeToAllStores() {
        final String columnName = getColumnName();
        final String columnValue = toColumnValue(this.value);
        for (final Uri uri : storeUris()) {
            executor.execute(new Runnable() {
                @Override
                public final void run() {
                    StoreWriter.this.writeToStore(columnName, columnValue, uri);
                }
            });
        }
    }

    private void writeToStore(String columnName, String columnValue, Uri uri) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(columnName, columnValue);
        // Stays -1 if acquiring the client or running the update throws. A null client from
        // acquireUnstableContentProviderClient ends up here too, through the caught exception.
        int result = -1;
        try (ContentProviderClient client = context().getContentResolver().acquireUnstableContentProviderClient(uri)) {
            result = client.update(uri, contentValues, null, null);
        } catch (Exception ignored) {
        }
        // The write log is produced only when Log.JSONException() returns true.
        if (Log.JSONException()) {
            Log.ParseError("nf_ngpStoreWrite", "writeStore thread=%s store=%s caller=%s uri=%s data=%s result=%d", Thread.currentThread().getName(), getColumnName(), callerName(), uri, columnValue, Integer.valueOf(result));
        }
    }
}
