/*
 * Turns an XMLTV document into programme lists grouped by each programme's channel attribute. It
 * makes one pass with a pull parser and keeps the current programme's fields in local variables. A
 * programme is recorded only when its end tag arrives, so a title anywhere inside it counts.
 * Channels keep the order of their first programme, and programmes keep document order.
 */
package id.sumi.ztv

import android.util.Xml
import java.io.StringReader
import java.text.SimpleDateFormat
import java.util.Locale
import org.xmlpull.v1.XmlPullParser

data class EpgProgram(val title: String, val start: Long, val stop: Long)

object EpgParser {

    /** XMLTV programmes keyed by their channel attribute, the M3U's tvg-id. */
    fun parse(xmltv: String): Map<String, List<EpgProgram>> {
        // Matches times such as "20260101120000 +0700", with the offset after a space.
        val time = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US)
        val out = LinkedHashMap<String, MutableList<EpgProgram>>()
        val p = Xml.newPullParser()
        p.setInput(StringReader(xmltv))
        // These values carry over between programmes, and a programme start tag resets each of
        // them.
        var channel = ""; var start = 0L; var stop = 0L; var title = ""
        while (p.next() != XmlPullParser.END_DOCUMENT) {
            if (p.eventType == XmlPullParser.START_TAG && p.name == "programme") {
                channel = p.getAttributeValue(null, "channel") ?: ""
                // The start attribute is required: if it is missing or cannot be read, the call
                // throws and returns no partial map.
                start = time.parse(p.getAttributeValue(null, "start"))!!.time
                // A programme with no stop attribute gets a stop of 0.
                stop = p.getAttributeValue(null, "stop")?.let { time.parse(it)!!.time } ?: 0L
                title = ""
            } else if (p.eventType == XmlPullParser.START_TAG && p.name == "title") {
                // nextText reads the title's text, and a second title in the same programme
                // replaces the first.
                title = p.nextText()
            } else if (p.eventType == XmlPullParser.END_TAG && p.name == "programme") {
                // A programme with no channel attribute is stored under the empty key.
                out.getOrPut(channel) { mutableListOf() }.add(EpgProgram(title, start, stop))
            }
        }
        return out
    }
}
