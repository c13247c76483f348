package cz.prideria.scantool.ui.screens

/**
 * One scan result: decoded value plus the name of its format.
 */
private data class ScanResultUi(
    val value: String,
    val formatName: String,
)
