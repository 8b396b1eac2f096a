/*
 * Feeds M3U text to M3uParser and compares the Channel values it returns. The tests cover where
 * names, groups, logos and tvg-ids come from, how #EXTVLCOPT lines become HTTP headers and
 * #KODIPROP lines become properties, the Widevine helpers and the JSON round trip on Channel, and
 * which entries are dropped.
 */
package id.sumi.ztv

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class M3uParserTest {

    @Test
    fun readsNamesAttributesAndGroups() {
        // The expected name "Channel A" shows the name is taken after the last comma on the
        // #EXTINF line, trimmed.
        val list = M3uParser.parse("""
            #EXTM3U
            #PLAYLIST:Mine
            #EXTINF:-1 tvg-id="a.id" tvg-logo="http://l/a.png" group-title="News",Main, Channel A
            http://s/a
            #EXTINF:-1 group-title="Film",B
            #EXTGRP:Ignored
            http://s/b

            #EXTINF:-1,C
            #EXTGRP:
            #EXTGRP:Sport
            #EXT-X-UNKNOWN:1

            http://s/c
        """.trimIndent())
        // A group-title attribute wins over a later #EXTGRP, an empty #EXTGRP is skipped, and
        // unknown tags and blank lines before the URL are passed over.
        assertEquals(listOf(
            Channel("Channel A", "http://s/a", "http://l/a.png", "News", "a.id", emptyMap(), emptyMap()),
            Channel("B", "http://s/b", "", "Film", "", emptyMap(), emptyMap()),
            Channel("C", "http://s/c", "", "Sport", "", emptyMap(), emptyMap())), list)
    }

    @Test
    fun readsVlcOptionsAsHeadersAndKodiProps() {
        val ch = M3uParser.parse("""
            #EXTINF:-1,H
            #EXTVLCOPT:http-user-agent=Agent/1
            #EXTVLCOPT:HTTP-REFERRER=http://r/?x=1
            #EXTVLCOPT:http-origin=http://o
            #EXTVLCOPT:network-caching=1000
            #EXTVLCOPT:=nokey
            #EXTVLCOPT:novalue
            #EXTVLCOPT:http-user-agent=Agent/2
            #KODIPROP:inputstream.adaptive.license_type=widevine
            #KODIPROP:inputstream.adaptive.license_key=https://lic/k?t=1|H=v|R{SSM}|
            https://s/h.mpd
        """.trimIndent()).single()
        // The known VLC options become standard header names, matched without regard to case;
        // other keys are kept as they are; lines with an empty key or no '=' are dropped; and a
        // repeated key keeps its last value.
        assertEquals(mapOf("User-Agent" to "Agent/2", "Referer" to "http://r/?x=1", "Origin" to "http://o",
            "network-caching" to "1000"), ch.httpHeaders)
        // Kodi values are split only at the first '=', so the '|' fields and braces stay intact.
        assertEquals("https://lic/k?t=1|H=v|R{SSM}|", ch.kodiProps["inputstream.adaptive.license_key"])
        assertTrue(ch.needsWidevine())
        // Only the text before the first '|' is the licence URL.
        assertEquals("https://lic/k?t=1", ch.widevineLicenseUrl())
        // Both maps survive mapToString and stringToMap unchanged, even with '=', '|' and ':' in
        // their values.
        assertEquals(ch.httpHeaders, Channel.stringToMap(Channel.mapToString(ch.httpHeaders)))
        assertEquals(ch.kodiProps, Channel.stringToMap(Channel.mapToString(ch.kodiProps)))

        val clear = ch.copy(kodiProps = mapOf("inputstream.adaptive.license_type" to "clearkey"))
        assertFalse(clear.needsWidevine())
        // With no licence key, the licence URL is empty.
        assertEquals("", clear.widevineLicenseUrl())
    }

    @Test
    fun dropsEntriesWithoutANameOrAnHttpUrl() {
        // Dropped here: an empty name, a non-http URL, an entry followed directly by another
        // #EXTINF, and a final entry with no URL.
        val list = M3uParser.parse("""
            #EXTINF:-1,
            http://s/noname
            #EXTINF:-1,Rtmp
            rtmp://s/r
            #EXTINF:-1,NoUrl
            #EXTINF:-1,Kept
            http://s/kept
            #EXTINF:-1,NoUrlAtEnd
        """.trimIndent())
        assertEquals(listOf("Kept"), list.map { it.name })
    }
}
