/*
 * Reads UPnP SOAP control requests with a namespace-aware pull parser, and writes the matching
 * responses and UPnP faults inside one shared envelope. It also converts between milliseconds and
 * AVTransport's H:MM:SS time strings, and pulls a title out of DIDL-Lite metadata. escapeXml is
 * also called by DlnaDescriptions for the friendly name.
 */
package com.evtalor.tv.dlna

import android.util.Xml
import org.xmlpull.v1.XmlPullParser
import java.util.Locale

/**
 * SOAP envelopes of UPnP control: action parsing, responses, faults, and the time and metadata
 * formats of AVTransport.
 */
object DlnaProtocol {
    /**
     * Arguments keep document order because parseSoapAction fills a LinkedHashMap; a repeated
     * argument name keeps its last value.
     */
    data class SoapAction(val name: String, val arguments: Map<String, String>)

    /**
     * The first element in the SOAP Body is the action; its child elements are the arguments.
     */
    fun parseSoapAction(body: ByteArray): SoapAction {
        val parser = Xml.newPullParser()
        /**
         * With namespaces on, parser.name is the local name, so Body and the action match whatever
         * prefixes the sender used.
         */
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true)
        parser.setInput(body.inputStream(), null)
        var bodyDepth = -1
        var name: String? = null
        val arguments = linkedMapOf<String, String>()
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType != XmlPullParser.START_TAG) continue
            when {
                // The first Body start tag fixes bodyDepth. Depths count from the root: in
                // Envelope > Body > u:Play > InstanceID, Body is at depth 2, the action at 3 and
                // its arguments at 4.
                bodyDepth < 0 && parser.name == "Body" -> bodyDepth = parser.depth
                bodyDepth > 0 && name == null && parser.depth == bodyDepth + 1 -> name = parser.name
                // nextText reads an argument's text and moves to its end tag; an argument with
                // child elements makes the parser throw.
                name != null && parser.depth == bodyDepth + 2 -> arguments[parser.name] = parser.nextText()
            }
        }
        /**
         * A Body without any child element ends in IllegalArgumentException.
         */
        return SoapAction(requireNotNull(name) { "SOAP body holds no action" }, arguments)
    }

    fun soapResponse(serviceType: String, action: String, values: Map<String, String>): String =
        envelope(buildString {
            append("<u:${action}Response xmlns:u=\"$serviceType\">")
            // Only values are escaped; keys become element names exactly as given.
            values.forEach { (key, value) -> append("<$key>${escapeXml(value)}</$key>") }
            append("</u:${action}Response>")
        })

    /**
     * The faultcode is always s:Client, whatever errorCode is passed.
     */
    fun soapFault(errorCode: Int, errorDescription: String): String = envelope(
        "<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>" +
            "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>$errorCode</errorCode>" +
            "<errorDescription>${escapeXml(errorDescription)}</errorDescription></UPnPError></detail></s:Fault>"
    )

    private fun envelope(body: String) = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
        "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
        "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>$body</s:Body></s:Envelope>"

    fun escapeXml(text: String): String = buildString(text.length) {
        text.forEach { char ->
            when (char) {
                '&' -> append("&amp;")
                '<' -> append("&lt;")
                '>' -> append("&gt;")
                '"' -> append("&quot;")
                '\'' -> append("&apos;")
                else -> append(char)
            }
        }
    }

    /**
     * Milliseconds as H+:MM:SS, e.g. 3723000 -> 01:02:03; negative values give 00:00:00.
     */
    fun formatTime(ms: Long): String {
        // Hours are not wrapped, so 360000000 ms gives 100:00:00.
        val seconds = ms.coerceAtLeast(0L) / 1000
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
    }

    /**
     * Parses H+:MM:SS with optional fraction (.F+ or .F0/F1) into milliseconds.
     */
    fun parseTimeMillis(text: String): Long {
        val parts = text.trim().split(':')
        require(parts.size == 3) { "Invalid time $text" }
        // For 0:01:30.25 the fraction is 25, which adds 250 ms for a result of 90250. For
        // 0:00:01.1/4, numerator 1 over denominator 4 adds 250 ms, giving 1250.
        val fraction = parts[2].substringAfter('.', "").substringBefore('/')
        val numerator = fraction.toLongOrNull() ?: 0L
        val denominator = parts[2].substringAfter('/', "").toLongOrNull()
        val fractionMs = when {
            // A zero or negative denominator adds nothing instead of dividing.
            denominator != null -> if (denominator > 0) numerator * 1000 / denominator else 0L
            fraction.isNotEmpty() -> ("0.$fraction".toDouble() * 1000).toLong()
            else -> 0L
        }
        // Non-numeric fields throw NumberFormatException from toLong.
        val seconds = parts[0].toLong() * 3600 + parts[1].toLong() * 60 + parts[2].substringBefore('.').toLong()
        require(seconds >= 0) { "Invalid time $text" }
        return seconds * 1000 + fractionMs
    }

    /**
     * The dc:title of DIDL-Lite metadata, or null when there is none or the metadata is not XML.
     */
    fun metadataTitle(metadata: String): String? {
        if (metadata.isBlank()) return null
        return runCatching {
            val parser = Xml.newPullParser()
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true)
            parser.setInput(metadata.reader())
            var title: String? = null
            // Stops at the first element whose local name is title, whatever its namespace; any
            // parse error makes the whole call return null.
            while (title == null && parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType == XmlPullParser.START_TAG && parser.name == "title") title = parser.nextText().trim()
            }
            title?.ifBlank { null }
        }.getOrNull()
    }
}
