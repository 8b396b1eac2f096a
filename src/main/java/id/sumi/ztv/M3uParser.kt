package id.sumi.ztv

object M3uParser {

    // Map VLC option key ke HTTP header name yang benar di ExoPlayer
    private fun mapVlcOptKey(key: String): String = when (key.lowercase()) {
        "http-user-agent" -> "User-Agent"
        "http-referrer"   -> "Referer"
        "http-origin"     -> "Origin"
        else              -> key
    }

    fun parse(content: String): List<Channel> {
        val channels = mutableListOf<Channel>()
        val lines = content.lines()
        var i = 0
        while (i < lines.size) {
            val line = lines[i].trim()

            if (line.startsWith("#EXTINF")) {
                // The name is whatever follows the last comma, so a name that contains a comma
                // keeps only its final part.
                val name = line.substringAfterLast(",").trim()
                // Attributes that are missing become "".
                val logo = Regex("""tvg-logo="([^"]*)"""").find(line)?.groupValues?.get(1) ?: ""
                var group = Regex("""group-title="([^"]*)"""").find(line)?.groupValues?.get(1) ?: ""
                val tvgId = Regex("""tvg-id="([^"]*)"""").find(line)?.groupValues?.get(1) ?: ""
                val httpHeaders = LinkedHashMap<String, String>()
                val kodiProps = LinkedHashMap<String, String>()

                // Scan baris-baris berikutnya sampai URL ditemukan — bukan hanya i+1
                // Baris setelah #EXTINF bisa berupa: #EXTVLCOPT, #KODIPROP, #EXTGRP, atau URL
                var url = ""
                var j = i + 1
                while (j < lines.size) {
                    val u = lines[j].trim()
                    if (u.isEmpty()) { j++; continue }
                    when {
                        u.startsWith("#EXTVLCOPT:") -> {
                            // Parse HTTP header: http-user-agent, http-referrer, dll
                            val kv = u.substringAfter("#EXTVLCOPT:")
                            val eqIdx = kv.indexOf('=')
                            // Lines with no '=' or a leading '=' are skipped. The value may
                            // contain further '=' characters. A repeated key overwrites the
                            // earlier value.
                            if (eqIdx > 0) {
                                val key = kv.substring(0, eqIdx).trim()
                                val value = kv.substring(eqIdx + 1).trim()
                                if (key.isNotEmpty()) {
                                    val headerKey = mapVlcOptKey(key)
                                    httpHeaders[headerKey] = value
                                }
                            }
                        }
                        u.startsWith("#KODIPROP:") -> {
                            // Parse DRM/tokenized stream properties
                            val kv = u.substringAfter("#KODIPROP:")
                            val eqIdx = kv.indexOf('=')
                            if (eqIdx > 0) {
                                val key = kv.substring(0, eqIdx).trim()
                                val value = kv.substring(eqIdx + 1).trim()
                                if (key.isNotEmpty()) {
                                    kodiProps[key] = value
                                }
                            }
                        }
                        u.startsWith("#EXTGRP:") -> {
                            // group-title alternatif
                            val g = u.substringAfter("#EXTGRP:").trim()
                            // The group-title attribute wins; otherwise the first non-empty
                            // #EXTGRP is used.
                            if (group.isEmpty() && g.isNotEmpty()) {
                                // gunakan sebagai group jika attr grp kosong
                                group = g
                            }
                        }
                        // The next entry starts, so this one has no URL. Stepping back lets
                        // i++ below land on that #EXTINF.
                        u.startsWith("#EXTINF") -> { j--; break }
                        u.startsWith("#") -> { /* baris metadata tak dikenal — abaikan */ }
                        else -> {
                            // Baris bukan diawali # — ini adalah URL stream
                            url = u
                            break
                        }
                    }
                    j++
                }
                // Advance i ke posisi URL agar tidak re-process metadata tags
                i = j

                // Entries with an empty name, or no URL starting with "http", are dropped. This
                // includes an #EXTINF with no URL line after it.
                if (name.isNotEmpty() && url.startsWith("http")) {
                    channels.add(Channel(name, url, logo, group, tvgId, httpHeaders, kodiProps))
                }
            }
            i++
        }
        return channels
    }
}
