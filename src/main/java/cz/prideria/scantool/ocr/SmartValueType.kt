/*
 * Kinds of value SmartParser recognises; each SmartValue carries one.
 */
package cz.prideria.scantool.ocr

enum class SmartValueType {
    EMAIL,
    PHONE,
    WEB,
    SERIAL,
    VIN,
}
