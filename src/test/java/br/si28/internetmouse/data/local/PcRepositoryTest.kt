/*
 * Checks how PcRepository.save merges an incoming device into stored ones: which stored entries
 * match, which stored fields it keeps, and where the merged entry ends up in getAll order.
 */
package br.si28.internetmouse.data.local

import br.si28.internetmouse.domain.model.PcDevice
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PcRepositoryTest {
    private val repo = PcRepository(RuntimeEnvironment.getApplication())
    private val key = byteArrayOf(4, 5, 6)

    @Test
    fun updateKeepsStoredFieldsItLeavesOutAndMovesToTheEnd() {
        repo.save(PcDevice("pc-1", "Sala", "AB12", key, host = "10.0.0.2", port = 9000, vpsDeviceId = "v-1"))
        repo.save(PcDevice("pc-2", "Quarto", "CD34", key))
        // "ab12" matches pc-1's "AB12" regardless of case. The empty key and missing host, port
        // and vpsDeviceId keep the stored values, while the id, name and isOnline come from the
        // new device. The merged entry goes to the end.
        repo.save(PcDevice("pc-9", "Sala nova", "ab12", ByteArray(0), isOnline = true))

        val all = repo.getAll()
        assertEquals(listOf("pc-2", "pc-9"), all.map { it.deviceId })
        val merged = all.last()
        assertEquals(listOf<Any?>("Sala nova", "10.0.0.2", 9000, "v-1", true),
            listOf(merged.displayName, merged.host, merged.port, merged.vpsDeviceId, merged.isOnline))
        assertArrayEquals(key, merged.publicKey)
    }

    @Test
    fun givenPortReplacesAndEveryMatchingEntryCollapsesIntoOne() {
        repo.save(PcDevice("pc-1", "A", "AA", key, port = 9000))
        repo.save(PcDevice("pc-2", "B", "BB", key, vpsDeviceId = "v-2"))
        repo.save(PcDevice("pc-3", "C", "CC", key))
        // This matches pc-1 by id and pc-2 by the shared "BB" and vpsDeviceId, so both collapse
        // into one entry at the end with the given port. pc-3 was saved with no port and reads
        // back 8765.
        repo.save(PcDevice("pc-1", "A", "BB", key, port = 9100, vpsDeviceId = "v-2"))

        assertEquals(listOf("pc-3" to 8765, "pc-1" to 9100), repo.getAll().map { it.deviceId to it.port })
    }
}
