package com.evtalor.tv.media

import W.a_2
import W.b_2
import android.database.Cursor
import android.net.Uri
import android.provider.DocumentsContract
import android.util.Log

// Lists a tree document's children with one query against its own tree URI.
private fun a_2.listChildDocuments(): List<a_2> {
    val dir = this as b_2
    val context = dir.a
    val resolver = context.contentResolver
    val parentUri = dir.b
    val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(
        parentUri,
        DocumentsContract.getDocumentId(parentUri)
    )
    val uris = ArrayList<Uri>()
    var cursor: Cursor? = null
    try {
        cursor = resolver.query(childrenUri, arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID), null, null, null)
        while (cursor!!.moveToNext()) {
            uris += DocumentsContract.buildDocumentUriUsingTree(parentUri, cursor.getString(0))
        }
    } catch (query: Exception) {
        Log.w("DocumentFile", "Failed query: $query")
    } finally {
        if (cursor != null) {
            try {
                cursor.close()
            } catch (rethrown: RuntimeException) {
                throw rethrown
            } catch (ignored: Exception) {
            }
        }
    }
    return Array<a_2>(uris.size) { b_2(context, uris[it]) }.toList()
}
