/*
 * Checks ArkiProDownloads.savePdf against a MediaProvider registered under Robolectric. A base64
 * PDF with an accepted name must end up as one published entry in Downloads, with the same bytes.
 * A refused file must leave the collection empty. Both tests read the collection back through the
 * application's ContentResolver.
 */
package al.arkipro.arcore

import al.arkipro.Host
import android.content.ContentUris
import android.provider.MediaStore
import android.util.Base64
import com.android.providers.media.MediaProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ArkiProDownloadsModuleTest {
    /**
     * A small document that begins with the PDF header and ends with the end-of-file marker.
     */
    private val pdf = "%PDF-1.4\n1 0 obj << /Type /Catalog >> endobj\ntrailer << /Root 1 0 R >>\n%%EOF\n".toByteArray()
    private val name = "ARK-0123456789ABCDEF01234567-sq.pdf"
    private lateinit var host: Host

    @Before
    fun downloads() {
        // Registering the provider under MediaStore's authority makes MediaStore URIs resolve to
        // it.
        Robolectric.setupContentProvider(MediaProvider::class.java, MediaStore.AUTHORITY)
        host = Host()
    }

    @Test
    fun publishesThePdfInDownloads() {
        val saved = host.call("ArkiProDownloads", "savePdf", name, Base64.encodeToString(pdf, Base64.NO_WRAP))
        // Success resolves with no value and no error message.
        assertEquals(listOf(true, null, null), listOf(saved.settled, saved.message, saved.value))
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        val columns = arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.IS_PENDING)
        resolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, columns, null, null, null)!!.use { rows ->
            assertEquals(1, rows.count)
            rows.moveToFirst()
            // IS_PENDING 0 shows the entry was published rather than left pending.
            assertEquals(listOf(name, 0), listOf(rows.getString(1), rows.getInt(2)))
            val entry = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, rows.getLong(0))
            assertArrayEquals(pdf, resolver.openInputStream(entry)!!.use { it.readBytes() })
        }
    }

    @Test
    fun refusesABadNameOrTextThatIsNotAPdf() {
        // One case changes only the -sq part of the name, and the other keeps the name but sends
        // HTML. Both get the same error.
        listOf(
            name.replace("-sq", "-fr") to Base64.encodeToString(pdf, Base64.NO_WRAP),
            name to Base64.encodeToString("<html><body>not a pdf at all, only some text</body></html>".toByteArray(), Base64.NO_WRAP),
        ).forEach { (fileName, base64) ->
            val refused = host.call("ArkiProDownloads", "savePdf", fileName, base64)
            assertEquals("Invalid estimate PDF", refused.message)
        }
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        // Neither refusal may leave a row behind.
        resolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.MediaColumns._ID), null, null, null)!!.use {
            assertEquals(0, it.count)
        }
    }
}
