package cz.prideria.scantool.camera

/**
 * Scanner state derived from one processed camera frame.
 *
 * @property codes Distinct non-blank codes found in the frame.
 * @property preferredCode User-selected code, or the largest visible code when it is not in the frame.
 * @property automaticCommit Newly seen code allowed for automatic commit, null if paused or cooling down.
 */
data class ScannerFrame(
    val codes: List<ScannerCode>,
    val preferredCode: ScannerCode?,
    val automaticCommit: ScannerCode?
)
