package com.netflix.nfgsdk.internal.storage

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri

/**
 * This game's shared store: other games write the logout and device-id records into it with
 * update(); query() gives one row with every column.
 */
class NgpStoreProvider : ContentProvider() {
    override fun onCreate(): Boolean = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val columns = projection ?: COLUMNS
        return MatrixCursor(columns).apply { addRow(columns.map { read(context!!, it) }) }
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val accepted = values?.keySet()?.filter { it in COLUMNS }.orEmpty()
        if (accepted.isEmpty()) return 0
        prefs(context!!).edit().apply { accepted.forEach { putString(it, values!!.getAsString(it)) } }.apply()
        return 1
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = uri.takeIf { update(uri, values, null, null) > 0 }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun getType(uri: Uri): String? = null

    companion object {
        private val COLUMNS = arrayOf(StoreLocator.COLUMN_LOGOUT, StoreLocator.COLUMN_DEVICE_ID)

        private fun prefs(context: Context) = context.getSharedPreferences("ngp_store", Context.MODE_PRIVATE)

        /** A column of this game's own store, or null when no game wrote it yet. */
        @JvmStatic
        fun read(context: Context, column: String): String? = prefs(context).getString(column, null)
    }
}
