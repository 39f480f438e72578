/*
 * Turns a JSON request into a RemoteCommand. The action name is trimmed and upper-cased before
 * lookup, and only TEXT, DIGIT and VOLUME_SET keep a text argument, each checked by its own rule.
 */
package com.evtalor.tv.remote

import org.json.JSONObject

object RemoteCommandParser {
  const val MAX_TEXT_CHARS = 2_000

  /** Throws [IllegalArgumentException] for a missing or unknown action or an invalid argument. */
  fun parse(json: String): RemoteCommand {
    val payload = JSONObject(json)
    // optString gives an empty string for a missing key, which the require below rejects.
    val actionName = payload.optString("action").trim().uppercase()
    require(actionName.isNotEmpty()) { "Missing action" }

    val action = runCatching { RemoteAction.valueOf(actionName) }
      .getOrElse { throw IllegalArgumentException("Unknown action") }

    val text = when (action) {
      RemoteAction.TEXT -> {
        val value = payload.optString("text")
        require(value.isNotEmpty()) { "Text is empty" }
        require(value.length <= MAX_TEXT_CHARS) { "Text is too long" }
        value
      }

      RemoteAction.DIGIT -> {
        val value = payload.optString("text").trim()
        require(value.length == 1 && value[0] in '0'..'9') { "Digit must be 0-9" }
        value
      }

      RemoteAction.VOLUME_SET -> {
        val value = payload.optString("text").trim()
        val percent = value.toIntOrNull()
        // The trimmed string is kept, not the parsed number; for example, " 42 " is stored as
        // "42".
        require(percent != null && percent in 0..100) { "Volume must be 0-100" }
        value
      }

      else -> null
    }

    return RemoteCommand(action, text)
  }
}
