package com.example.cryptopad.core.validation

import java.text.Normalizer
import java.util.Locale

/**
 * Input validation utilities
 */
object Validators {

    // Contact name (nick) rules.
    private const val MIN_NAME_LENGTH = 2
    private const val MAX_NAME_LENGTH = 50
    private const val ZWNJ = 0x200C
    private const val ZWJ = 0x200D
    // Allowed separators: space, ideographic space, and word separators like
    // . _ - '. Compared by code point.
    private val SEPARATOR_CODE_POINTS = intArrayOf(
        ' '.code, 0x3000, '.'.code, '_'.code, '-'.code, '\''.code, 0x2019, 0x02BC, 0x00B7, 0x30FB
    )

    /** NFC-normalize and strip leading/trailing whitespace / control characters. */
    fun trimName(name: String): String {
        // Code points, not UTF-16 units, so supplementary characters are trimmed and checked as
        // one unit. NFC is applied only after trimming.
        val cps = name.codePoints().toArray()
        var start = 0
        var end = cps.size
        while (start < end && isTrimmed(cps[start])) start++
        while (end > start && isTrimmed(cps[end - 1])) end--
        return Normalizer.normalize(String(cps, start, end - start), Normalizer.Form.NFC)
    }

    /**
     * Canonical, case-insensitive comparison form used for duplicate detection.
     * Case-less scripts are left untouched; cased scripts compare
     * case-insensitively after upper-then-lower folding.
     */
    fun nameKey(name: String): String =
        trimName(name).uppercase(Locale.ROOT).lowercase(Locale.ROOT)

    /**
     * Case-insensitive substring match on the canonical ([nameKey]) form. The
     * upper-then-lower folding maps e.g. 'ß' to "ss".
     */
    fun nameMatches(name: String, query: String): Boolean =
        nameKey(name).contains(nameKey(query), ignoreCase = false)

    /**
     * A joiner at either end, or next to a digit or separator, is rejected.
     */
    private fun allowedAt(cps: IntArray, i: Int): Boolean = when (val cp = cps[i]) {
        // Zero-width joiners: only valid between letters/marks, any script.
        ZWNJ, ZWJ ->
            i > 0 && i < cps.lastIndex &&
                isLetterOrMark(cps[i - 1]) && isLetterOrMark(cps[i + 1])
        // Unicode letters and marks (any script/language), digits, and separators.
        else -> isLetterOrMark(cp) || isNumber(cp) || cp in SEPARATOR_CODE_POINTS
    }

    /**
     * Character.getType returns Int while the category constants are Byte, hence toByte() before
     * matching.
     */
    private fun isLetterOrMark(cp: Int): Boolean = when (Character.getType(cp).toByte()) {
        Character.UPPERCASE_LETTER, Character.LOWERCASE_LETTER,
        Character.TITLECASE_LETTER, Character.MODIFIER_LETTER,
        Character.OTHER_LETTER -> true
        else -> isMark(cp)
    }

    private fun isMark(cp: Int): Boolean = when (Character.getType(cp).toByte()) {
        Character.NON_SPACING_MARK, Character.ENCLOSING_MARK,
        Character.COMBINING_SPACING_MARK -> true
        else -> false
    }

    private fun isNumber(cp: Int): Boolean = when (Character.getType(cp).toByte()) {
        Character.DECIMAL_DIGIT_NUMBER, Character.LETTER_NUMBER,
        Character.OTHER_NUMBER -> true
        else -> false
    }

    /**
     * Zero-width characters are not trimmed here; they survive trimming and are judged by
     * allowedAt.
     */
    private fun isTrimmed(cp: Int): Boolean =
        Character.getType(cp).toByte() == Character.SPACE_SEPARATOR.toByte() ||
            cp in 0x9..0xD || cp == 0x85 || cp == 0x2028 || cp == 0x2029

    /**
     * Validate contact name.
     * Allowed: Unicode letters and marks (any alphabet/language), digits, and
     * separators (space, . _ - '), plus ZWJ/ZWNJ joining two letters (e.g. Farsi).
     * Code-point based; any other symbol/emoji/control char is rejected.
     */
    fun validateName(name: String): ValidationResult {
        val trimmed = trimName(name)
        val cps = trimmed.codePoints().toArray()
        // Marks and joiners do not count toward the length, so a base letter with combining marks
        // counts once. Digits and separators do count.
        val letterCount = cps.count { !isMark(it) && it != ZWNJ && it != ZWJ }

        return when {
            // Whitespace-only input trims to empty, so this check must come first to report
            // "empty" rather than "too short".
            trimmed.isEmpty() ->
                ValidationResult.Error("Name cannot be empty")
            letterCount < MIN_NAME_LENGTH ->
                ValidationResult.Error("Name must be at least $MIN_NAME_LENGTH characters")
            // The cap of 4 × 50 = 200 on all code points, marks and joiners included, stops a name
            // of few letters with long runs of stacked marks.
            letterCount > MAX_NAME_LENGTH || cps.size > MAX_NAME_LENGTH * 4 ->
                ValidationResult.Error("Name must be at most $MAX_NAME_LENGTH characters")
            // Runs after the length checks, so at most 200 code points are scanned.
            !cps.indices.all { allowedAt(cps, it) } ->
                ValidationResult.Error("Name contains invalid characters")
            else -> ValidationResult.Success
        }
    }

    /**
     * Validate PEM key format
     */
    fun validatePemKey(pem: String, isPrivate: Boolean = false): ValidationResult {
        val cleanPem = pem.trim()

        val beginMarker = if (isPrivate) "BEGIN PRIVATE KEY" else "BEGIN PUBLIC KEY"
        val endMarker = if (isPrivate) "END PRIVATE KEY" else "END PUBLIC KEY"

        return when {
            cleanPem.isEmpty() ->
                ValidationResult.Error("Key cannot be empty")
            // This only checks that the marker text is present; the key bytes are not parsed here.
            !cleanPem.contains(beginMarker) ->
                ValidationResult.Error("Invalid key format: missing $beginMarker")
            !cleanPem.contains(endMarker) ->
                ValidationResult.Error("Invalid key format: missing $endMarker")
            else ->
                ValidationResult.Success
        }
    }

    /**
     * Validate Base64 string
     */
    fun validateBase64(data: String): ValidationResult {
        val cleanData = data.trim()
        // Only the character set is checked, not padding placement or a length that is a multiple
        // of 4.
        val base64Pattern = Regex("^[A-Za-z0-9+/=]+$")

        return when {
            cleanData.isEmpty() ->
                ValidationResult.Error("Data cannot be empty")
            !base64Pattern.matches(cleanData) ->
                ValidationResult.Error("Invalid Base64 format")
            else ->
                ValidationResult.Success
        }
    }

    /**
     * Validate plain text message
     */
    fun validatePlainText(text: String): ValidationResult {
        val maxLength = 10000

        return when {
            // Not trimmed, so whitespace-only text passes.
            text.isEmpty() ->
                ValidationResult.Error("Text cannot be empty")
            // Counts UTF-16 units, so each supplementary character counts as 2 toward the 10,000
            // limit.
            text.length > maxLength ->
                ValidationResult.Error("Text is too long (max 10,000 characters)")
            else ->
                ValidationResult.Success
        }
    }
}
