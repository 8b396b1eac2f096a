/*
 * Drives ActivationActivity under Robolectric against a local server chosen through the ztv.api
 * system property. The tests cover a refused code, an empty code that never reaches the network,
 * an address with no server, and the order in which mapError matches error text. Server replies
 * arrive off the main thread, so the tests wait with idleUntil before reading the error view.
 */
package id.sumi.ztv

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ActivationActivityTest {

    /**
     * Clearing the property keeps one test's server address from leaking into the next test.
     */
    @After
    fun clearApi() { System.clearProperty("ztv.api") }

    private fun open() = Robolectric.buildActivity(ActivationActivity::class.java).setup().get()

    @Test
    fun codeIsRefusedByTheLicenceServerStub() {
        LicenceServerStub().use { stub ->
            System.setProperty("ztv.api", stub.url)
            val a = open()
            val btn = a.findViewById<Button>(R.id.btn_activate)
            val error = a.findViewById<TextView>(R.id.tv_error)
            // The surrounding spaces check that the code is accepted for sending rather than
            // rejected as empty.
            a.findViewById<EditText>(R.id.code_input).setText(" ZTV-1234 ")
            btn.performClick()
            // While the request is in flight the button is disabled and the progress bar is shown.
            assertFalse(btn.isEnabled)
            assertEquals(View.VISIBLE, a.findViewById<ProgressBar>(R.id.progress).visibility)

            idleUntil { error.visibility == View.VISIBLE }
            assertEquals("Kode aktivasi tidak valid. Periksa kembali kode Anda.", error.text.toString())
            // After the refusal the form is usable again, and the activity stays open without
            // being activated.
            assertTrue(btn.isEnabled)
            assertEquals(View.GONE, a.findViewById<ProgressBar>(R.id.progress).visibility)
            assertFalse(Prefs.isActivated(a))
            assertFalse(a.isFinishing)
        }
    }

    @Test
    fun emptyCodeSendsNothingAndDoneKeyActivatesLikeTheButton() {
        LocalHttp().use { http ->
            System.setProperty("ztv.api", http.url(""))
            val a = open()
            val input = a.findViewById<EditText>(R.id.code_input)
            input.setText("   ")
            // The IME done action has to behave like the activate button.
            input.onEditorAction(EditorInfo.IME_ACTION_DONE)
            assertEquals("Masukkan kode aktivasi terlebih dahulu", a.findViewById<TextView>(R.id.tv_error).text.toString())
            assertTrue(a.findViewById<Button>(R.id.btn_activate).isEnabled)
            // The pause gives any request that was wrongly sent time to reach the server before
            // the list is checked.
            Thread.sleep(200)
            assertTrue(http.requests.isEmpty())
        }
    }

    @Test
    fun noServerAtTheAddressIsAConnectionError() {
        // Nothing listens on port 1, so the connection is refused at once.
        System.setProperty("ztv.api", "http://127.0.0.1:1")
        val a = open()
        val error = a.findViewById<TextView>(R.id.tv_error)
        a.findViewById<EditText>(R.id.code_input).setText("ZTV-1234")
        a.findViewById<Button>(R.id.btn_activate).performClick()
        idleUntil { error.visibility == View.VISIBLE }
        assertEquals("Tidak dapat terhubung ke server. Periksa koneksi internet Anda.", error.text.toString())
    }

    @Test
    fun mapErrorChecksRunInOrder() {
        val a = open()
        // Connection text beats "expired" and "invalid"; "expired" beats "not found".
        assertEquals("Tidak dapat terhubung ke server. Periksa koneksi internet Anda.",
            a.mapError("Network timeout: token expired"))
        assertEquals("Tidak dapat terhubung ke server. Periksa koneksi internet Anda.",
            a.mapError("<!DOCTYPE html><p>invalid</p>"))
        assertEquals("Kode aktivasi sudah kedaluwarsa. Hubungi penyedia layanan Anda.",
            a.mapError("Code EXPIRED, not found"))
        assertEquals("Kode aktivasi tidak valid. Periksa kembali kode Anda.", a.mapError("Invalid code"))
        // Blank text falls back to the generic failure message.
        assertEquals("Aktivasi gagal. Silakan coba lagi.", a.mapError("  "))
        // Text that matches no check is shown unchanged.
        assertEquals("Server busy", a.mapError("Server busy"))
    }
}
