/*
 * Writes text or WAV output into the shared Downloads collection under an app folder. Both entry
 * points go through open, which inserts a MediaStore row and opens its stream. Either step failing
 * raises IllegalStateException via error().
 */
package dev.norneto.earlyecho

import android.content.ContentValues
import android.content.Context
import android.os.Environment
import android.provider.MediaStore
import java.io.OutputStream

object Saver {
    private const val FOLDER = "Early Echo"

    // opens <FOLDER>/<name> in Downloads and hands back the stream; caller writes and closes
    private fun open(context: Context, name: String, mime: String): OutputStream {
        val cv = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, name)
            put(MediaStore.Downloads.MIME_TYPE, mime)
            put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/" + FOLDER)
        }
        // The insert returns null when no row could be created, which ends the call with an error.
        val uri = context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv)
            ?: error("no room in Downloads")
        return context.contentResolver.openOutputStream(uri)
            ?: error("couldn't open $name")
    }

    // Downloads/Early Echo/<name>
    fun text(context: Context, name: String, mime: String, body: String) {
        // toByteArray encodes the text as UTF-8.
        open(context, name, mime).use { it.write(body.toByteArray()) }
    }

    // Downloads/Early Echo/<name>, WAV
    fun sound(context: Context, name: String, file: SoundFile) {
        // finish yields the completed WAV, which is copied into the new Downloads entry.
        val wav = file.finish()
        open(context, name, "audio/wav").use { out ->
            wav.inputStream().use { it.copyTo(out) }
        }
        // Runs only after the copy succeeds, removing the finished WAV.
        wav.delete()
    }
}
