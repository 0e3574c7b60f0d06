// Stands in for androidx.core.content.FileProvider (Android only, no JVM build): the manifest's
// <provider> shares files under the roots its android.support.FILE_PROVIDER_PATHS xml names (here
// <cache-path> and <files-path>) as content://<authority>/<root name>/<path> Uris, and opens them for
// reading for the app that gets such a Uri (the package installer).
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.webkit.MimeTypeMap
import org.xmlpull.v1.XmlPullParser
import java.io.File

open class FileProvider : ContentProvider() {
    override fun onCreate(): Boolean = true

    /**
     * Always opens read-only and ignores mode, unlike androidx FileProvider, which opens the file
     * with the requested mode.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileForUri(context!!, uri), ParcelFileDescriptor.MODE_READ_ONLY)

    /**
     * An unknown or missing extension gives null here, where androidx FileProvider gives
     * application/octet-stream.
     */
    override fun getType(uri: Uri): String? =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(uri.lastPathSegment?.substringAfterLast('.', ""))

    /**
     * Gives null here, where androidx FileProvider returns a cursor with the file's display name
     * and size.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException("No external inserts")
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int = throw UnsupportedOperationException("No external updates")
    /**
     * Throws here, where androidx FileProvider deletes the file and returns 1 or 0.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = throw UnsupportedOperationException("No external deletes")

    companion object {
        @JvmStatic
        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            val path = file.canonicalPath
            val (name, root) = roots(context, authority).entries.firstOrNull { path.startsWith(it.value.path + "/") }
                ?.toPair() ?: throw IllegalArgumentException("Failed to find configured root that contains $path")
            return Uri.Builder().scheme("content").authority(authority)
                .encodedPath(Uri.encode(name) + "/" + Uri.encode(path.substring(root.path.length + 1), "/")).build()
        }

        private fun fileForUri(context: Context, uri: Uri): File {
            val root = roots(context, uri.authority!!)[uri.pathSegments.first()]
                ?: throw IllegalArgumentException("Unable to find configured root for $uri")
            val file = File(root, uri.pathSegments.drop(1).joinToString("/")).canonicalFile
            // A "../" in the Uri must not reach outside the shared root.
            require(file.path.startsWith(root.path + "/")) { "Resolved path jumped beyond configured root" }
            return file
        }

        /** Root name -> canonical folder, from the provider's paths xml. */
        private fun roots(context: Context, authority: String): Map<String, File> {
            val info = context.packageManager.resolveContentProvider(authority, PackageManager.GET_META_DATA)
                ?: throw IllegalArgumentException("Couldn't find meta-data for provider with authority $authority")
            val parser = info.loadXmlMetaData(context.packageManager, "android.support.FILE_PROVIDER_PATHS")
                ?: throw IllegalArgumentException("Missing android.support.FILE_PROVIDER_PATHS meta-data")
            val roots = mutableMapOf<String, File>()
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType != XmlPullParser.START_TAG) continue
                val base = when (parser.name) {
                    "cache-path" -> context.cacheDir
                    "files-path" -> context.filesDir
                    else -> continue
                }
                val name = parser.getAttributeValue(null, "name")
                roots[name] = File(base, parser.getAttributeValue(null, "path") ?: "").canonicalFile
            }
            return roots
        }
    }
}
