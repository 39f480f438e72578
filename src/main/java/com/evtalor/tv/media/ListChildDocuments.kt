/*
 * Builds the DocumentFile children of a tree document by querying only child document IDs and
 * wrapping each one as a tree document URI. A failing query is logged, and whatever URIs were
 * gathered before the failure are returned.
 */
package com.evtalor.tv.media

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.DocumentsContract
import android.util.Log
import androidx.documentfile.provider.DocumentFile

// Lists a tree document's children with one query against its own tree URI.
private fun DocumentFile.listChildDocuments(context: Context): List<DocumentFile> {
    val resolver = context.contentResolver
    val parentUri = uri
    val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(
        parentUri,
        DocumentsContract.getDocumentId(parentUri)
    )
    val uris = ArrayList<Uri>()
    var cursor: Cursor? = null
    try {
        cursor = resolver.query(childrenUri, arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID), null, null, null)
        // A null cursor throws here; the catch logs it and the result is empty.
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
    // The !! assumes fromTreeUri never returns null for these URIs.
    return Array<DocumentFile>(uris.size) { DocumentFile.fromTreeUri(context, uris[it])!! }.toList()
}
