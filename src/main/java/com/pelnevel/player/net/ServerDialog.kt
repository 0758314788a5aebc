package com.pelnevel.player.net

import android.content.DialogInterface
import android.text.InputType
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope

import com.pelnevel.player.R
import com.pelnevel.player.ui.focusButtons
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * "Connect to server…" dialog. The server type is picked from a list and the user fills in
 * host and credentials. Runs one connect+list probe before accepting, so failures show here.
 */
object ServerDialog {

    /**
     * TYPES, LABELS and PORTS are parallel lists: a spinner position indexes all three, so they
     * must keep the same order and length.
     */
    private val TYPES = listOf("smb", "ftp", "sftp", "dav")
    private val LABELS = listOf("SMB / SMB2 / SMB3", "FTP", "SFTP", "WebDAV")
    private val PORTS = listOf(445, 21, 22, 80)

    fun show(activity: ComponentActivity, presetHost: String? = null, presetType: String? = null, onConnected: (NetServer) -> Unit) {
        val last = NetStore.load(activity)
        val dp = activity.resources.displayMetrics.density

        val form = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(px(dp, 20), px(dp, 8), px(dp, 20), 0)
        }
        val type = Spinner(activity).apply {
            adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, LABELS)
            // indexOf gives -1 for an unknown stored type, which coerceAtLeast turns into the
            // first entry (smb).
            setSelection(TYPES.indexOf(presetType ?: last?.type ?: "smb").coerceAtLeast(0))
        }
        form.addView(type)
        val host = field(activity, activity.getString(R.string.net_host), presetHost ?: last?.host ?: "")
        val port = field(activity, activity.getString(R.string.net_port), "", InputType.TYPE_CLASS_NUMBER)
        // A stored port of 0 or less counts as unset and falls back to 445.
        port.setText(if (last != null && last.port > 0) last.port.toString() else PORTS[0].toString())
        // When the protocol changes, only autofill the port if it is empty or still one of the
        // known default ports, so a deliberately typed port isn't clobbered.
        type.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                val cur = port.text.toString().trim()
                // Example: "21" becomes "22" when SFTP is chosen, but a custom "2121" is left
                // alone.
                if (cur.isEmpty() || cur in PORTS.map { it.toString() }) port.setText(PORTS[pos].toString())
            }
            override fun onNothingSelected(p: AdapterView<*>?) = Unit
        }
        val user = field(activity, activity.getString(R.string.net_user), last?.user ?: "")
        val pass = field(activity, activity.getString(R.string.net_pass), last?.pass ?: "", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        val path = field(activity, activity.getString(R.string.net_path), last?.startPath ?: "")
        listOf(host, port, user, pass, path).forEach {
            it.setPadding(0, px(dp, 10), 0, 0)
            form.addView(it)
        }

        val dlg = MaterialAlertDialogBuilder(activity)
            .setTitle(R.string.net_connect)
            .setView(ScrollView(activity).apply { addView(form) })
            .setNegativeButton(R.string.net_cancel, null)
            .setPositiveButton(R.string.net_ok, null)
            .create()
        dlg.setOnShowListener {
            focusButtons(dlg, path)
            // Replacing the positive button's listener after show, instead of passing one to the
            // builder, keeps the dialog open when validation or the probe fails; only a successful
            // probe dismisses it.
            dlg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                val h = host.text.toString().trim()
                if (h.isEmpty()) {
                    Toast.makeText(activity, R.string.net_host_required, Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                val server = NetServer(
                    type = TYPES[type.selectedItemPosition],
                    host = h,
                    port = port.text.toString().trim().toIntOrNull() ?: PORTS[type.selectedItemPosition],
                    user = user.text.toString(),
                    pass = pass.text.toString(),
                    startPath = path.text.toString().trim(),
                )
                // Probe off the main thread before handing the server back to the caller.
                dlg.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = false
                activity.lifecycleScope.launch {
                    val result = withContext(Dispatchers.IO) {
                        runCatching {
                            // Listing the start path checks the host, credentials and path
                            // together, on a client of its own: a failed probe leaves the current
                            // connection and settings as they were. Only a good server, in a
                            // dialog not cancelled meanwhile, becomes the current one.
                            NetStore.create(server).use { it.list(normalizePath(server.startPath)) }
                            if (dlg.isShowing) NetStore.connect(activity, server)
                        }
                    }
                    // Re-enabled before the result is handled so the user can retry after a
                    // failure.
                    dlg.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = true
                    result.onSuccess {
                        if (!dlg.isShowing) return@onSuccess
                        dlg.dismiss()
                        onConnected(server)
                    }.onFailure { e ->
                        Toast.makeText(activity, activity.getString(R.string.net_failed, e.message ?: e.javaClass.simpleName), Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
        dlg.show()
    }

    private fun field(ctx: ComponentActivity, hint: String, value: String, inputType: Int = InputType.TYPE_CLASS_TEXT) =
        EditText(ctx).apply {
            this.hint = hint
            setText(value)
            isSingleLine = true
            this.inputType = inputType
        }

    /**
     * Converts dp to whole pixels by truncation, e.g. 20 dp at density 2.0 gives 40 px.
     */
    private fun px(dp: Float, v: Int) = (v * dp).toInt()
}
