/*
 * Stand-in for the device's external-storage documents provider, which Robolectric lacks: serves
 * the real folder Environment.getExternalStorageDirectory() of this machine as the documents tree
 * of that authority. Document ids are "primary:" plus the path below that folder. It answers the
 * tree's own display name, the child listing of a folder, and opening a document for reading.
 * A folder that is not there, as on absent storage, lists as null, as a documents provider answers.
 * Register it with Robolectric.buildContentProvider(...).create(AUTHORITY).
 */
package com.example.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import java.io.File
import java.net.URLConnection

class ExternalStorageDocumentsProvider : ContentProvider() {
    companion object {
        const val AUTHORITY = "com.android.externalstorage.documents"

        fun treeUri(relativePath: String): Uri = DocumentsContract.buildTreeDocumentUri(AUTHORITY, "primary:$relativePath")
    }

    private fun file(documentId: String) = File(Environment.getExternalStorageDirectory(), documentId.removePrefix("primary:"))

    private fun documentId(file: File) = "primary:" + file.relativeTo(Environment.getExternalStorageDirectory()).path

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        val columns = projection ?: arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_MIME_TYPE, Document.COLUMN_DISPLAY_NAME, Document.COLUMN_SIZE)
        val cursor = MatrixCursor(columns)
        val segments = uri.pathSegments
        // tree/<id> alone names the tree's root; tree/<id>/document/<id>[/children] a document
        val target = file(if (segments.size == 2) DocumentsContract.getTreeDocumentId(uri) else DocumentsContract.getDocumentId(uri))
        val rows = if (segments.last() == "children") (target.listFiles() ?: return null).sortedBy { it.name } else listOf(target)
        for (f in rows) {
            cursor.addRow(columns.map { column ->
                when (column) {
                    Document.COLUMN_DOCUMENT_ID -> documentId(f)
                    Document.COLUMN_MIME_TYPE -> if (f.isDirectory) Document.MIME_TYPE_DIR
                        else URLConnection.guessContentTypeFromName(f.name) ?: "application/octet-stream"
                    Document.COLUMN_DISPLAY_NAME -> f.name
                    Document.COLUMN_SIZE -> f.length()
                    else -> null
                }
            })
        }
        return cursor
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException("read-only")

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = throw UnsupportedOperationException("read-only")

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException("read-only")
}
