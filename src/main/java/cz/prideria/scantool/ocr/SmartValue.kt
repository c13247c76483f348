package cz.prideria.scantool.ocr

/** One value found in recognised text, with its kind. */
data class SmartValue(
    val type: SmartValueType,
    val value: String,
)
