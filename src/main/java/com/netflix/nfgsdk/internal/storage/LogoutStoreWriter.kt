package com.netflix.nfgsdk.internal.storage

import com.netflix.mediaclient.util.GsonUtil

/** Writes the shared-logout record into every other game's store. */
class LogoutStoreWriter(store: StoreLocator, blob: NgpStoreApi.LogoutStoreBlob) :
    StoreWriter<NgpStoreApi.LogoutStoreBlob>(store, blob) {
    override fun getColumnName(): String = StoreLocator.COLUMN_LOGOUT

    override fun toColumnValue(value: NgpStoreApi.LogoutStoreBlob): String = GsonUtil.getGson().toJson(value)
}
