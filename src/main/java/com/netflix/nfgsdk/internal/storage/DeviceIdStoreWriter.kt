/*
 * Maps a device-id blob to the device-id column and to its JSON text from the shared Gson
 * instance, for the StoreWriter base.
 */
package com.netflix.nfgsdk.internal.storage

import com.netflix.mediaclient.util.GsonUtil

/** Writes the device-id record into every other game's store. */
class DeviceIdStoreWriter(store: StoreLocator, blob: NgpStoreApi.NgpDeviceIdStoreBlob) :
    StoreWriter<NgpStoreApi.NgpDeviceIdStoreBlob>(store, blob) {
    override fun getColumnName(): String = StoreLocator.COLUMN_DEVICE_ID

    override fun toColumnValue(value: NgpStoreApi.NgpDeviceIdStoreBlob): String = GsonUtil.getGson().toJson(value)
}
