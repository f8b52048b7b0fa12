/*
 * Checks the rules Validators applies to names, PEM keys, Base64 and plain text, and the RSA
 * fallback of KeyAlgorithm.fromId. Each case compares the returned errorMessage, which is null
 * when the input passes.
 */
package com.example.cryptopad.core.validation

import com.example.cryptopad.core.KeyAlgorithm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ValidatorsTest {

    private fun nameError(name: String) = Validators.validateName(name).errorMessage

    @Test
    fun namesAcceptLettersOfAnyScriptAndRejectSymbols() {
        assertEquals(null, nameError("  José O'Neil-Smith "))
        // U+200C, the zero-width non-joiner, passes between letters, so it is accepted as part of
        // a word.
        assertEquals(null, nameError("می\u200Cخواهم"))
        assertEquals(null, nameError("李雷"))
        assertEquals("Name cannot be empty", nameError(" \t "))
        // This is two UTF-16 units yet still too short, so the length check does not count raw
        // chars.
        assertEquals("Name must be at least 2 characters", nameError("e\u0301"))
        assertEquals("Name must be at most 50 characters", nameError("a".repeat(51)))
        assertEquals("Name contains invalid characters", nameError("Bob 😀"))
        // The joiner passed above, so the digit is what makes this name invalid.
        assertEquals("Name contains invalid characters", nameError("ab\u200C1"))
    }

    @Test
    fun namesCompareWithoutCaseAndNormalisation() {
        // nameKey trims and folds case so that ß and SS give the same key.
        assertEquals(Validators.nameKey("STRASSE"), Validators.nameKey(" straße"))
        assertEquals(Validators.nameKey("Jose\u0301"), Validators.nameKey("José"))
        assertTrue(Validators.nameMatches("Anna Smith", "SMI"))
        assertFalse(Validators.nameMatches("Anna", "bob"))
    }

    @Test
    fun pemBase64AndPlainTextRules() {
        assertTrue(Validators.validatePemKey("-----BEGIN PUBLIC KEY-----\nAA==\n-----END PUBLIC KEY-----").isValid)
        assertEquals("Invalid key format: missing END PUBLIC KEY",
            Validators.validatePemKey("-----BEGIN PUBLIC KEY-----\nAA==").errorMessage)
        assertEquals("Invalid key format: missing BEGIN PRIVATE KEY",
            Validators.validatePemKey("-----BEGIN PUBLIC KEY-----", isPrivate = true).errorMessage)
        assertTrue(Validators.validateBase64(" QUJD= ").isValid)
        assertEquals("Invalid Base64 format", Validators.validateBase64("QU-JD").errorMessage)
        assertEquals("Data cannot be empty", Validators.validateBase64("  ").errorMessage)
        // A lone space counts as text, while blank names and Base64 are reported as empty.
        assertTrue(Validators.validatePlainText(" ").isValid)
        assertEquals("Text cannot be empty", Validators.validatePlainText("").errorMessage)
        // Each emoji is two UTF-16 units, so 5001 of them make 10,002 chars and exceed the 10,000
        // limit, although they are only 5001 code points.
        assertEquals("Text is too long (max 10,000 characters)", Validators.validatePlainText("😀".repeat(5001)).errorMessage)
    }

    @Test
    fun unknownAlgorithmIdsFallBackToRsa() {
        assertEquals(KeyAlgorithm.X25519, KeyAlgorithm.fromId("X25519"))
        assertEquals(KeyAlgorithm.RSA, KeyAlgorithm.fromId("DSA"))
    }
}
