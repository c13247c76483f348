/*
 * Pulls typed values out of free text, such as OCR output, by running five regexes over the whole
 * text and collecting each hit with its character range. E-mails, VINs, serials and phones are all
 * added first, so web hits can then be rejected when they overlap an e-mail. Other types may
 * overlap freely, so the same characters can yield both a VIN and a serial. The hits are finally
 * ordered by start offset and deduplicated per type, ignoring case.
 */
package cz.prideria.scantool.ocr

object SmartParser {
    private val email = Regex("""[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\.[A-Za-z]{2,}""")
    private val web = Regex("""\b(?:https?://\S+|(?:www\.)?(?:[A-Za-z0-9-]+\.)+[A-Za-z]{2,}(?:/\S*)?)""", RegexOption.IGNORE_CASE)
    private val phone = Regex("""(?<![\w+])\+?\d[\d -]{5,}\d(?!\w)""")
    /**
     * The two lookaheads demand at least one letter and one digit among the 17 characters, which
     * exclude I, O and Q.
     */
    private val vin = Regex("""\b(?=[A-HJ-NPR-Z0-9]*[A-HJ-NPR-Z])(?=[A-HJ-NPR-Z0-9]*\d)[A-HJ-NPR-Z0-9]{17}\b""", RegexOption.IGNORE_CASE)
    private val serial = Regex("""\b(?:S/N|SN|Serial(?:\s*(?:No\.?|Number|#))?)(?![A-Za-z])\s*[:#]?\s*([A-Z0-9][A-Z0-9./-]*)""", RegexOption.IGNORE_CASE)

    fun parse(text: String): List<SmartValue> {
        if (text.isBlank()) return emptyList()
        val matches = mutableListOf<Pair<IntRange, SmartValue>>()

        email.findAll(text).forEach { match ->
            matches += match.range to SmartValue(SmartValueType.EMAIL, match.value)
        }
        vin.findAll(text).forEach { match ->
            matches += match.range to SmartValue(SmartValueType.VIN, match.value.uppercase())
        }
        serial.findAll(text).forEach { match ->
            val value = match.groupValues[1].trim().trimEnd('.', ',', ';', ':', '-', '/')
            // The range is that of group 1, the value without its prefix; "SN: AB12." yields
            // "AB12", while values shorter than 3 characters are dropped.
            if (value.length >= 3) matches += match.groups[1]!!.range to SmartValue(SmartValueType.SERIAL, value)
        }
        phone.findAll(text).forEach { match ->
            val digits = match.value.count { it.isDigit() }
            // Spaces and dashes pass the regex but are not counted, so "+420 123 456" (9 digits)
            // is kept and "12 34 56" (6 digits) is dropped.
            if (digits in 7..15) {
                matches += match.range to SmartValue(SmartValueType.PHONE, match.value.trim())
            }
        }
        web.findAll(text).forEach { match ->
            // Skip web matches that fall inside an already found e-mail address
            val conflicts = matches.any { (range, value) ->
                value.type == SmartValueType.EMAIL && rangesOverlap(range, match.range)
            }
            if (!conflicts) {
                matches += match.range to SmartValue(SmartValueType.WEB, match.value.trimEnd('.', ',', ';', ':', '!', '?', ')', ']', '"', '\''))
            }
        }

        // sortedBy is stable, so hits with the same start keep insertion order (e-mail, VIN,
        // serial, phone, web), and distinctBy keeps the first of each repeat.
        return matches
            .sortedBy { it.first.first }
            .map { it.second }
            .distinctBy { it.type to it.value.lowercase() }
    }

    private fun rangesOverlap(first: IntRange, second: IntRange): Boolean {
        return first.first <= second.last && second.first <= first.last
    }
}
