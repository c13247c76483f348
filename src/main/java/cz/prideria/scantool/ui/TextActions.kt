/*
 * Hands plain text to other apps, either through the system share chooser or by placing it on the
 * clipboard.
 */
package cz.prideria.scantool.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.Toast

import cz.prideria.scantool.R

fun sharePlainText(context: Context, text: String) {
    val shareIntent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, text)
    }
    try {
        context.startActivity(
            Intent.createChooser(shareIntent, context.getString(R.string.ocr_share_title))
        )
    } catch (_: Throwable) {
        Toast.makeText(context, R.string.ocr_share_unavailable, Toast.LENGTH_SHORT).show()
    }
}

/**
 * Label is a string resource id, resolved here to the clip's label.
 */
fun copyPlainText(context: Context, label: Int, text: String) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText(context.getString(label), text))
}
