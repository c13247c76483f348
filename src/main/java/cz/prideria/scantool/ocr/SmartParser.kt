package cz.prideria.scantool.ocr

object SmartParser {
    private val email = Regex("")
    private val web = Regex("")
    private val phone = Regex("")
    private val vin = Regex("")
    private val serial = Regex("")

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
            val value = match.groupValues[1].trim().trimEnd(*charArrayOf())
            if (value.length >= 3) matches += match.groups[1]!!.range to SmartValue(SmartValueType.SERIAL, value)
        }
        phone.findAll(text).forEach { match ->
            val digits = match.value.count { it.isDigit() }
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
                matches += match.range to SmartValue(SmartValueType.WEB, match.value.trimEnd(*charArrayOf()))
            }
        }

        return matches
            .sortedBy { it.first.first }
            .map { it.second }
            .distinctBy { it.type to it.value.lowercase() }
    }

    private fun rangesOverlap(first: IntRange, second: IntRange): Boolean {
        return first.first <= second.last && second.first <= first.last
    }
}
