/*
 * Checks that OwnerKeysRepository keeps keys across instances and keeps the saved selection a
 * valid index: it starts at 0, stays at 2 while three keys exist, falls back to 0 when the list
 * shrinks to two, and becomes -1 when the list is empty.
 */
package com.example.cryptopad.data

import com.example.cryptopad.AppTestBase
import com.example.cryptopad.core.OwnerKey
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class OwnerKeysRepositoryTest : AppTestBase() {

    @Test
    fun savesKeysAndKeepsTheSelectionInsideTheList() = runBlocking {
        val repo = OwnerKeysRepository(app)
        val keys = listOf(OwnerKey("A", "pubA", "privA"), OwnerKey("B", "pubB", "privB"), OwnerKey("C", "pubC", "privC"))
        repo.save(keys)
        assertEquals(0, repo.loadSelection())
        repo.saveSelection(2)
        assertEquals(keys, OwnerKeysRepository(app).load())
        assertEquals(2, repo.loadSelection())

        repo.save(keys.take(2))
        assertEquals(0, repo.loadSelection())
        repo.save(emptyList())
        assertEquals(-1, repo.loadSelection())
    }
}
