// Stand-in for the widgets provider of the companion suite org.renlebex.android, another app that
// can't be had here. query gives one row (widget JSON, active id); call "use" makes an id the
// active one, "edit" and "create" keep the request that the suite opens on when it is launched.
package org.renlebex.android.widgets

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle

open class WidgetsProvider : ContentProvider() {
    var json = "[]"
    var active: String? = null
    var opening: String? = null

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
        MatrixCursor(arrayOf("json", "active")).apply { addRow(arrayOf(json, active)) }

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        when (method) {
            "use" -> active = arg
            "edit", "create" -> opening = listOfNotNull(method, arg).joinToString(" ")
        }
        return null
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
