/*
 * Checks that ApiClient.fetchEpg downloads XMLTV and hands back the programmes for each channel
 * id, with times converted to epoch milliseconds. The first test holds two programmes for one
 * channel and one for another, and expects both lists in document order. The second test shows
 * that an empty URL, a missing file and broken XML each give an empty map rather than an
 * exception.
 */
package id.sumi.ztv

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EpgTest {

    private val xmltv = """
        <?xml version="1.0" encoding="UTF-8"?>
        <tv>
          <channel id="beta.id"><display-name>Beta News</display-name></channel>
          <programme start="20260101120000 +0700" stop="20260101130000 +0700" channel="beta.id">
            <title lang="id">Berita Siang</title>
          </programme>
          <programme start="20260101130000 +0000" stop="20260101133000 +0000" channel="beta.id">
            <title>Cuaca</title>
          </programme>
          <programme start="20260101060000 +0000" stop="20260101070000 +0000" channel="alpha.id">
            <title>Sport Pagi</title>
          </programme>
        </tv>
    """.trimIndent()

    @Test
    fun fetchesXmltvIntoProgrammesPerChannelId() = LocalHttp().use { http ->
        val epg = ApiClient.fetchEpg(http.serve("/epg.xml", xmltv))
        assertEquals(setOf("beta.id", "alpha.id"), epg.keys)
        // 12:00 at +0700 is 05:00 UTC on 2026-01-01, which is 1767225600000 plus five hours, or
        // 1767243600000 ms.
        assertEquals(listOf(
            EpgProgram("Berita Siang", 1767243600000, 1767247200000),
            EpgProgram("Cuaca", 1767272400000, 1767274200000)), epg["beta.id"])
        assertEquals("Sport Pagi", epg["alpha.id"]!!.single().title)
    }

    @Test
    fun anEmptyUrlOrAnyFailureGivesAnEmptyMap() = LocalHttp().use { http ->
        assertTrue(ApiClient.fetchEpg("").isEmpty())
        assertTrue(ApiClient.fetchEpg(http.url("/missing.xml")).isEmpty())
        // The XML is cut off and its start time is not a date, yet fetchEpg still returns an empty
        // map.
        assertTrue(ApiClient.fetchEpg(http.serve("/bad.xml", "<tv><programme start=\"soon\"")).isEmpty())
    }
}
