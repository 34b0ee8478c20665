/*
 * Saves a base64-encoded estimate PDF into the shared Downloads collection on Android 10 and
 * later. The row is inserted as pending, written, then published, and deleted again if any step
 * fails.
 */
package al.arkipro.arcore

import android.content.ContentValues
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class ArkiProDownloadsModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("ArkiProDownloads")

    AsyncFunction("savePdf") { fileName: String, base64: String ->
      check(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        "Downloads requires Android 10"
      }
      // Names must be ARK-, 24 uppercase hex digits, one of four language codes and .pdf; the
      // encoding must be 64 to 1,400,000 characters long and start with the fixed prefix checked
      // here.
      require(pdfName.matches(fileName) && base64.length in 64..1_400_000 && base64.startsWith("JVBERi0")) {
        "Invalid estimate PDF"
      }
      val bytes = Base64.decode(base64, Base64.NO_WRAP)
      val resolver = checkNotNull(appContext.reactContext).contentResolver
      val values = ContentValues().apply {
        put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
        put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf")
        put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
        // Keeps the row hidden from other apps until the bytes are written and IS_PENDING is
        // cleared.
        put(MediaStore.MediaColumns.IS_PENDING, 1)
      }
      val uri = checkNotNull(resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values))
      try {
        checkNotNull(resolver.openOutputStream(uri, "w")).use { it.write(bytes) }
        val publish = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
        // The update must report exactly one changed row; anything else throws and the catch
        // removes the row.
        check(resolver.update(uri, publish, null, null) == 1) { "PDF could not be published" }
      } catch (e: Exception) {
        // Delete errors are swallowed so the original exception is the one rethrown.
        runCatching { resolver.delete(uri, null, null) }
        throw e
      }
    }
  }

  private companion object {
    val pdfName = Regex("""ARK-[A-F0-9]{24}-(sq|en|it|de)\.pdf""")
  }
}
