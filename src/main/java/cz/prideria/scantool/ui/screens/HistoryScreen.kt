/*
 * Shows the saved scan history as a searchable list, with actions to copy or delete a single entry
 * or to clear them all. Entries whose format is OCR also open a detail dialog, where the text can
 * be viewed, copied, shared, edited or deleted. HistoryScreen holds the dialog state, and every
 * change goes through the view model's update, delete and clear. The card and the dialog only
 * raise callbacks. After a save, the selected entity is replaced by the updated copy, so the open
 * dialog shows the new text right away.
 */
package cz.prideria.scantool.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.OpenInFull
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import cz.prideria.scantool.R
import cz.prideria.scantool.data.history.HistoryViewModel
import cz.prideria.scantool.data.history.ScanHistoryEntity
import cz.prideria.scantool.ui.components.ScanToolHeader
import cz.prideria.scantool.ui.sharePlainText
import java.text.DateFormat
import java.util.Date

@Composable
fun HistoryScreen(viewModel: HistoryViewModel) {
    val context = LocalContext.current
    // The search field writes straight into viewModel.query. The list below shows whatever
    // viewModel.items emits, so any filtering by the query happens in the view model.
    val query by viewModel.query.collectAsStateWithLifecycle()
    val scans by viewModel.items.collectAsStateWithLifecycle()
    // Both flags use plain remember, so they survive recomposition but reset if the composable
    // leaves the composition. When selectedOcr is null, no detail dialog is shown.
    var confirmClear by remember { mutableStateOf(false) }
    var selectedOcr by remember { mutableStateOf<ScanHistoryEntity?>(null) }

    Column(Modifier.fillMaxSize()) {
        ScanToolHeader(
            title = stringResource(R.string.history_title),
            subtitle = stringResource(R.string.history_subtitle),
        )
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 18.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OutlinedTextField(
                value = query,
                onValueChange = { viewModel.query.value = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text(stringResource(R.string.history_search)) },
                leadingIcon = { Icon(Icons.Rounded.Search, contentDescription = null) },
                singleLine = true,
                shape = RoundedCornerShape(18.dp),
            )
            // An empty list makes this button do nothing, so the clear confirmation never opens
            // when there is nothing to clear.
            IconButton(onClick = { if (scans.isNotEmpty()) confirmClear = true }) {
                Icon(Icons.Rounded.Delete, stringResource(R.string.history_clear))
            }
        }
        if (scans.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Icon(Icons.Rounded.History, null, tint = MaterialTheme.colorScheme.primary)
                    // A query that is only whitespace counts as blank, so "  " shows the
                    // empty-history text rather than the no-results text.
                    Text(
                        stringResource(if (query.isBlank()) R.string.history_empty else R.string.history_no_results),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Keying by id ties each card's composition to its entity as items are added or
                // removed. Ids must be unique within one emission, because LazyColumn rejects
                // duplicate keys.
                items(scans, key = { it.id }) { scan ->
                    HistoryCard(
                        scan = scan,
                        onOpen = { selectedOcr = scan },
                        onCopy = {
                            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            clipboard.setPrimaryClip(
                                ClipData.newPlainText(
                                    context.getString(R.string.ocr_clipboard_label),
                                    scan.value,
                                ),
                            )
                            Toast.makeText(context, R.string.ocr_copied, Toast.LENGTH_SHORT).show()
                        },
                        onDelete = { viewModel.delete(scan) },
                    )
                }
            }
        }
    }
    // The clear-all action first calls viewModel.clear and only then closes the confirmation.
    // Dismissing the dialog or pressing cancel only resets the flag.
    if (confirmClear) {
        AlertDialog(
            onDismissRequest = { confirmClear = false },
            confirmButton = {
                TextButton(onClick = { viewModel.clear(); confirmClear = false }) {
                    Text(stringResource(R.string.history_clear_confirm))
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmClear = false }) { Text(stringResource(R.string.history_cancel)) }
            },
            title = { Text(stringResource(R.string.history_clear_title)) },
            text = { Text(stringResource(R.string.history_clear_text)) },
        )
    }

    // Saving stores the copy through the view model and also makes it the selected entity. Because
    // the dialog's draft is keyed on item.value, the draft then resets to the saved text. Deleting
    // from the dialog removes the entity and closes the dialog by clearing the selection.
    selectedOcr?.let { entity ->
        OcrHistoryDetailDialog(
            item = entity,
            onDismiss = { selectedOcr = null },
            onSave = { updated ->
                viewModel.update(updated)
                selectedOcr = updated
            },
            onDelete = {
                viewModel.delete(entity)
                selectedOcr = null
            },
        )
    }
}

/**
 * Renders one history entry. The card click is enabled only for OCR entries, so non-OCR cards
 * react only to their copy and delete buttons.
 */
@Composable
private fun HistoryCard(scan: ScanHistoryEntity, onOpen: () -> Unit, onCopy: () -> Unit, onDelete: () -> Unit) {
    // scannedAt is read as epoch milliseconds by Date. It is formatted with the device locale's
    // short date and time styles and recomputed only when scannedAt changes.
    val date = remember(scan.scannedAt) {
        DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(scan.scannedAt))
    }
    // The match ignores case, so a format of "ocr" or "Ocr" is treated the same as "OCR".
    val isOcr = scan.format.equals("OCR", ignoreCase = true)
    Card(
        modifier = Modifier.fillMaxWidth().clickable(enabled = isOcr, onClick = onOpen),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(2.dp),
    ) {
        Row(Modifier.fillMaxWidth().padding(18.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                // OCR text may be up to three lines before the ellipsis, while other values get
                // one line. Copy still takes the full value, not the visible part.
                Text(
                    scan.value,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleLarge,
                    maxLines = if (isOcr) 3 else 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(scan.format, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium)
                Text(date, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            if (isOcr) {
                Icon(
                    Icons.Rounded.OpenInFull,
                    contentDescription = stringResource(R.string.history_open_detail),
                )
            }
            IconButton(onClick = onCopy) { Icon(Icons.Rounded.ContentCopy, stringResource(R.string.action_copy)) }
            // Deleting from a card happens at once, with no confirmation, unlike clearing all or
            // deleting from the detail dialog.
            IconButton(onClick = onDelete) {
                Icon(Icons.Rounded.Delete, stringResource(R.string.history_clear_confirm), tint = MaterialTheme.colorScheme.error)
            }
        }
    }
}

/**
 * Detail dialog for one OCR entry, switching between a read-only view and an edit mode. The stats
 * line follows the shown text: "a\nb" gives 3 characters and 2 lines. A trailing newline adds a
 * line, since lineSequence yields an empty last element, so "a\n" counts 2 lines.
 */
@Composable
private fun OcrHistoryDetailDialog(
    item: ScanHistoryEntity,
    onDismiss: () -> Unit,
    onSave: (ScanHistoryEntity) -> Unit,
    onDelete: () -> Unit,
) {
    val context = LocalContext.current
    // Keying on item.id resets edit mode and the delete confirmation when a different entry is
    // shown.
    var editing by remember(item.id) { mutableStateOf(false) }
    var confirmDelete by remember(item.id) { mutableStateOf(false) }
    // Keying the draft on item.value as well means that once a save comes back as the new item,
    // the draft restarts from the stored text.
    var draft by remember(item.id, item.value) { mutableStateOf(item.value) }
    // This uses the LONG date style, fuller than the card's SHORT style, with a short time.
    val date = remember(item.scannedAt) {
        DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT).format(Date(item.scannedAt))
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            if (editing) TextButton(onClick = { onSave(item.copy(value = draft)); editing = false }, enabled = draft.isNotBlank()) {
                Text(stringResource(R.string.history_save_changes))
            } else {
                TextButton(onClick = onDismiss) { Text(stringResource(R.string.history_close)) }
            }
        },
        dismissButton = {
            if (editing) TextButton(onClick = { draft = item.value; editing = false }) { Text(stringResource(R.string.history_cancel)) }
        },
        title = { Text(stringResource(R.string.history_open_detail)) },
        text = {
            val shown = if (editing) draft else item.value
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(date, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                // Edit mode shows a growing text field between 220 and 420 dp tall. View mode
                // shows the stored text capped at 360 dp and scrollable, so long OCR results do
                // not push the stats and actions out of the dialog.
                if (editing) {
                    OutlinedTextField(
                        value = shown,
                        onValueChange = { draft = it },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 220.dp, max = 420.dp),
                        label = { Text(stringResource(R.string.ocr_edit)) },
                    )
                } else {
                    Text(
                        item.value,
                        modifier = Modifier.fillMaxWidth().heightIn(max = 360.dp).verticalScroll(rememberScrollState()),
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
                // Character count and line count (an empty text has no lines)
                Text(
                    stringResource(
                        R.string.ocr_text_stats,
                        shown.length,
                        if (shown.isEmpty()) 0 else shown.lineSequence().count(),
                    ),
                    modifier = Modifier.align(Alignment.End),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
                // The action row exists only in view mode. In edit mode the dialog's own buttons
                // become Save and Cancel instead.
                if (!editing) {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceEvenly,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Copy and share always use the stored item.value, never an unsaved draft,
                        // which cannot exist outside edit mode anyway.
                        HistoryDetailAction(Icons.Rounded.ContentCopy, R.string.action_copy) {
                            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            clipboard.setPrimaryClip(
                                ClipData.newPlainText(context.getString(R.string.ocr_clipboard_label), item.value),
                            )
                            Toast.makeText(context, R.string.ocr_copied, Toast.LENGTH_SHORT).show()
                        }
                        HistoryDetailAction(Icons.Rounded.Share, R.string.action_share) {
                            sharePlainText(context, item.value)
                        }
                        HistoryDetailAction(Icons.Rounded.Edit, R.string.ocr_edit) { editing = true }
                        // This button only raises the confirmation. The actual deletion waits for
                        // the nested dialog's confirm button.
                        HistoryDetailAction(Icons.Rounded.Delete, R.string.history_clear_confirm) { confirmDelete = true }
                    }
                }
            }
        },
    )
    // The confirmation is drawn over the detail dialog. Confirming calls onDelete, which in
    // HistoryScreen deletes the entity and clears the selection, closing both dialogs. Cancel only
    // hides the confirmation.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = { TextButton(onClick = onDelete) { Text(stringResource(R.string.history_clear_confirm)) } },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text(stringResource(R.string.history_cancel)) } },
            title = { Text(stringResource(R.string.history_delete_ocr_title)) },
            text = { Text(stringResource(R.string.history_delete_ocr_text)) },
        )
    }
}

/**
 * label is a string resource id, used both as the icon's content description and as the caption.
 * The fixed 62 dp width and single ellipsized line keep the four actions the same size under
 * SpaceEvenly.
 */
@Composable
private fun HistoryDetailAction(icon: ImageVector, label: Int, onClick: () -> Unit) {
    Column(
        modifier = Modifier.width(62.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        IconButton(onClick = onClick) {
            Icon(icon, stringResource(label), tint = MaterialTheme.colorScheme.primary)
        }
        Text(
            stringResource(label),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
