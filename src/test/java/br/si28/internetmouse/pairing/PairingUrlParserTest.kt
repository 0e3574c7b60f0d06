/*
 * Checks PairingUrlParser.parse on unified "pair" links, legacy "lan" links and links it must
 * refuse, comparing whole PairingPayload values or null.
 */
package br.si28.internetmouse.pairing

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PairingUrlParserTest {
    @Test
    fun unifiedLinkNeedsOnlyTheFingerprint() {
        // Surrounding spaces are trimmed, the code comes back upper-cased as "ABCD-1234", and the
        // percent-encoded srv value is decoded to a plain URL.
        assertEquals(
            PairingPayload("10.0.0.5", 9000, "ab12", "ABCD-1234", "Sala", "p1", "t1", "s1", "http://127.0.0.1:8080"),
            PairingUrlParser.parse(" internetmouse://pair?fp=ab12&host=10.0.0.5&port=9000&code=abcd1234&name=Sala" +
                "&pid=p1&tok=t1&sid=s1&srv=http%3A%2F%2F127.0.0.1%3A8080 "),
        )
        // A port that is not a number becomes 8765, and a host that is only a space comes back as
        // null.
        assertEquals(PairingPayload(null, 8765, "ab12", null, null),
            PairingUrlParser.parse("internetmouse://pair?fp=ab12&port=x&host=%20&tok=%20"))
    }

    @Test
    fun legacyLinkNeedsHostFingerprintAndCode() {
        // The legacy code "ab-c" comes back upper-cased, and with no port the payload again holds
        // 8765.
        assertEquals(PairingPayload("10.0.0.5", 8765, "ab12", "AB-C", null),
            PairingUrlParser.parse("internetmouse://lan?host=10.0.0.5&fp=ab12&code=ab-c"))
        // A legacy link without code is refused, while a unified link needs only fp.
        assertNull(PairingUrlParser.parse("internetmouse://lan?host=10.0.0.5&fp=ab12"))
    }

    @Test
    fun otherSchemesHostsAndFingerprintlessLinksAreRefused() {
        // The list covers another scheme, another host, a unified link without fp, and the empty
        // string; the raw value is the assertion message.
        for (raw in listOf("https://pair?fp=ab12", "internetmouse://outro?fp=ab12", "internetmouse://pair?code=ABCD-1234", "")) {
            assertNull(raw, PairingUrlParser.parse(raw))
        }
    }
}
