/*
 * Shows an activation-code form and, when the user submits, sends the trimmed code to
 * ApiClient.activate on a background thread. On success it stores the session token, EPG URL and
 * expiry through Prefs and opens MainActivity; on failure it shows a message from mapError. The
 * button and the keyboard's Done action both go through doActivate, which disables the button and
 * shows the progress bar until the result comes back on the UI thread.
 */
package id.sumi.ztv

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import kotlin.concurrent.thread

class ActivationActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_activation)

        val codeInput  = findViewById<EditText>(R.id.code_input)
        val btnActivate = findViewById<Button>(R.id.btn_activate)
        val progress   = findViewById<ProgressBar>(R.id.progress)
        val tvError    = findViewById<TextView>(R.id.tv_error)

        btnActivate.setOnClickListener {
            doActivate(codeInput, tvError, btnActivate, progress)
        }
        // Only the Done action is consumed by returning true; any other action returns false so
        // the default handling still runs.
        codeInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                doActivate(codeInput, tvError, btnActivate, progress)
                true
            } else false
        }
    }

    private fun doActivate(
        codeInput: EditText, tvError: TextView, btn: Button, progress: ProgressBar
    ) {
        val code = codeInput.text.toString().trim()
        // Empty or whitespace-only input never reaches the network, and the button stays enabled.
        if (code.isEmpty()) {
            tvError.text = "Masukkan kode aktivasi terlebih dahulu"
            tvError.visibility = View.VISIBLE
            return
        }
        btn.isEnabled = false
        progress.visibility = View.VISIBLE
        tvError.visibility = View.GONE

        // ApiClient.activate blocks on the network, so it runs off the main thread, and every view
        // update is posted back through runOnUiThread.
        thread {
            val result = ApiClient.activate(code)
            runOnUiThread {
                progress.visibility = View.GONE
                btn.isEnabled = true
                // An ok result with an empty token still goes to the error branch.
                if (result.ok && result.sessionToken.isNotEmpty()) {
                    Prefs.saveActivation(this, result.sessionToken, result.epgUrl, result.expires)
                    startActivity(Intent(this, MainActivity::class.java))
                    // Finishing removes this screen from the back stack, so Back from MainActivity
                    // does not return to the form.
                    finish()
                } else {
                    tvError.text = mapError(result.error)
                    tvError.visibility = View.VISIBLE
                }
            }
        }
    }

    // Maps raw error text to user-facing Indonesian messages
    fun mapError(raw: String): String {
        val r = raw.lowercase()
        // The checks run in order and the first match wins: "Code expired (timeout)" gets the
        // connection message, not the expiry one. Text containing an HTML doctype also counts as a
        // connection failure.
        return when {
            r.contains("<!doctype") || r.contains("hostname") ||
            r.contains("failed to connect") || r.contains("connection refused") || r.contains("unable to resolve") ||
            r.contains("network") || r.contains("timeout") ->
                "Tidak dapat terhubung ke server. Periksa koneksi internet Anda."
            r.contains("expired") ->
                "Kode aktivasi sudah kedaluwarsa. Hubungi penyedia layanan Anda."
            r.contains("not found") || r.contains("invalid") ->
                "Kode aktivasi tidak valid. Periksa kembali kode Anda."
            // A blank error can match no keyword, so it always gets the generic retry message; any
            // other unmatched text is shown unchanged.
            raw.isBlank() -> "Aktivasi gagal. Silakan coba lagi."
            else -> raw
        }
    }
}
