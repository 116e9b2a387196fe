// Stand-in for the phone's Downloads (MediaStore, authority "media"): what Saver inserts is written
// as <earlyecho.home, or the app's files folder>/<RELATIVE_PATH>/<DISPLAY_NAME>. Robolectric's own
// fake provider refuses the MIME type audio/wav that a real phone takes.
package dev.norneto.earlyecho

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File

class Downloads : ContentProvider() {
    private val files = ArrayList<File>()

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val home = System.getProperty("earlyecho.home")?.let(::File) ?: context!!.filesDir
        val dir = File(home, values!!.getAsString(MediaStore.Downloads.RELATIVE_PATH))
        dir.mkdirs()
        synchronized(files) {
            files += File(dir, values.getAsString(MediaStore.Downloads.DISPLAY_NAME))
            return Uri.withAppendedPath(uri, (files.size - 1).toString())
        }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = synchronized(files) { files[uri.lastPathSegment!!.toInt()] }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode) or ParcelFileDescriptor.MODE_CREATE)
    }

    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
}
