package cz.prideria.scantool.camera

import android.graphics.Rect

/**
 * Smooths barcode output across camera frames and prevents repeated commits.
 */
class ScannerEngine(
    private val missingFrameTolerance: Int = 3,
    private val duplicateCooldownMs: Long = 1_800L
) {
    private data class Visibility(var missingFrames: Int = 0)
    private val visible = LinkedHashMap<String, Visibility>()
    private var lastCommittedValue: String? = null
    private var lastCommittedAt: Long = 0L

    /**
     * Merges a newly decoded frame with recent visibility history.
     *
     * Returns the current UI frame and, when appropriate, one value that may be committed.
     */
    fun processFrame(
        codes: List<ScannerCode>,
        selectedValue: String?,
        scanningPaused: Boolean,
        nowMs: Long = System.currentTimeMillis()
    ): ScannerFrame {
        val currentCodes = codes.filter { it.value.isNotBlank() }.distinctBy { it.value }
        val currentValues = currentCodes.mapTo(mutableSetOf()) { it.value }
        val newlyVisible = mutableSetOf<String>()

        currentCodes.forEach { code ->
            val state = visible[code.value]
            if (state == null) {
                visible[code.value] = Visibility()
                // Only values absent from history count as new, so a code held in view is offered
                // for commit once.
                newlyVisible += code.value
            } else {
                state.missingFrames = 0
            }
        }

        // Keep codes for a few missed frames before dropping them from the history.
        val iterator = visible.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            if (entry.key !in currentValues) {
                entry.value.missingFrames += 1
                // With tolerance 3, a code is dropped on its fourth consecutive missing frame; if
                // it returns later it is new again.
                if (entry.value.missingFrames > missingFrameTolerance) iterator.remove()
            }
        }

        val preferred = currentCodes.firstOrNull { it.value == selectedValue }
            ?: currentCodes.maxByOrNull { it.bounds.area() }
        // Pausing still records codes as seen, so one that appeared while paused is not committed
        // after resuming unless it leaves long enough to be dropped.
        val commit = currentCodes
            .asSequence()
            .filter { it.value in newlyVisible }
            // Allow a discovered different code immediately, but require a cool-down for the same one.
            .filter { it.value != lastCommittedValue || nowMs - lastCommittedAt >= duplicateCooldownMs }
            .maxByOrNull { it.bounds.area() }
            ?.takeUnless { scanningPaused }

        return ScannerFrame(currentCodes, preferred, commit)
    }

    /** Records a successful commit so that its value receives a duplicate cool-down. */
    fun markCommitted(value: String, nowMs: Long = System.currentTimeMillis()) {
        lastCommittedValue = value
        lastCommittedAt = nowMs
    }

    /** Clears visible-code history while keeping the most recent commit cool-down. */
    fun rearm() {
        // Codes in view become new again on the next frame, but the last committed value still
        // waits out its cool-down.
        visible.clear()
    }

    /** Clears all transient and committed state for a fresh scanning session. */
    fun reset() {
        visible.clear()
        lastCommittedValue = null
        lastCommittedAt = 0L
    }

    private fun Rect.area(): Long = width().toLong() * height().toLong()
}
