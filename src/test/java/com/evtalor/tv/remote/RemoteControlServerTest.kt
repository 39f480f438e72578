/*
 * Talks to the phone remote's HTTP server as a phone would: EvtaLorService is started with
 * AirPlay, Miracast and DLNA turned off, the test waits for phoneRemoteUrl, and each request goes
 * to that loopback address. Requests carry the pairing token in the X-EvtaLor-Token header by
 * default. The tests cover the token gate on the page, the status JSON, the licence gate on key
 * commands, a DOWN key moving focus in a real activity, text typed through RemoteKeyboardService,
 * and a malformed body.
 */
package com.evtalor.tv.remote

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethod
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import com.evtalor.tv.R
import com.evtalor.tv.licensing.LicenseRepository
import com.evtalor.tv.licensing.LicenseResult
import com.evtalor.tv.dlna.LoopbackNetworkUtils
import com.evtalor.tv.service.EvtaLorService
import com.evtalor.tv.settings.SettingsRepository
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.net.HttpURLConnection
import java.net.URL

/** The phone remote from the phone's side: HTTP to the server EvtaLorService starts (the TV's address is loopback here). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LoopbackNetworkUtils::class], instrumentedPackages = ["com.evtalor.tv.util"])
class RemoteControlServerTest {
  private val app = RuntimeEnvironment.getApplication()
  private val service = Robolectric.buildService(EvtaLorService::class.java)
  private lateinit var base: String

  @Before
  fun start() {
    // Those three receivers are switched off before the service starts, so its start is about the
    // phone remote server.
    SettingsRepository(app).update { it.copy(airPlayEnabled = false, miracastEnabled = false, dlnaEnabled = false) }
    service.create().startCommand(0, 1)
    // Polls up to 100 times at 50 ms (about 5 s) for the server to publish its URL; the !! below
    // fails the setup if it never does.
    repeat(100) { if (service.get().phoneRemoteUrl.value == null) Thread.sleep(50) }
    // The URL carries the token as a query; base keeps the scheme, host and port before it.
    base = service.get().phoneRemoteUrl.value!!.substringBefore("/?token=")
  }

  @After
  fun stop() {
    service.destroy()
  }

  /**
   * A non-null body makes the request a POST with that body; token = null sends no header, so the
   * query alone must carry the token.
   */
  private fun call(path: String, body: String? = null, token: String? = PhoneRemotePairing.token(app)): Pair<Int, String> {
    val connection = URL("$base$path").openConnection() as HttpURLConnection
    token?.let { connection.setRequestProperty("X-EvtaLor-Token", it) }
    if (body != null) {
      connection.requestMethod = "POST"
      connection.doOutput = true
      connection.outputStream.use { it.write(body.toByteArray()) }
    }
    val code = connection.responseCode
    // HttpURLConnection throws when inputStream is read on an error status, so the body of a 4xx
    // or 5xx reply is read from errorStream.
    val stream = if (code < 400) connection.inputStream else connection.errorStream
    return code to stream.bufferedReader().readText()
  }

  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  @Test
  fun pageNeedsTheToken() {
    val token = PhoneRemotePairing.token(app)
    val (code, page) = call("/?token=$token", token = null)
    assertEquals(200, code)
    // The served page embeds the token as a script constant, which the page's own requests then
    // send.
    assertTrue(page.contains("const token='$token'"))
    // A token with one extra character is refused with 401.
    assertEquals(401, call("/?token=x$token", token = null).first)
  }

  @Test
  fun statusAnswersTheMap() {
    val (code, body) = call("/api/status")
    assertEquals(200, code)
    val status = JSONObject(body)
    assertTrue(status.getBoolean("ok"))
    assertTrue(status.has("keyboardActive"))
    // No adbd on this machine: key injection reports itself off.
    assertFalse(status.getBoolean("keyInjection"))
  }

  @Test
  fun downMovesTheFocusWhenLicensed() {
    // Keys need a licence; the next test shows 409 without one.
    LicenseRepository(app).save(LicenseResult(true, "device", "activation", "ABCD", 2, "perpetual", 0L, System.currentTimeMillis()))
    val activity = Robolectric.buildActivity(TwoKeys::class.java).setup().get()
    val (first, second) = activity.keys
    // Focus starts on the first button, and the main looper is idled so the focus change is
    // applied before the command.
    first.requestFocus()
    idle()

    val (code, body) = call("/api/command", """{"action":"DOWN"}""")
    // The key is applied on the main looper, so it is idled before focus is checked.
    idle()

    assertEquals(200, code)
    assertTrue(JSONObject(body).getBoolean("ok"))
    assertTrue(second.isFocused)
  }

  @Test
  fun unlicensedKeysAreRefused() {
    val (code, body) = call("/api/command", """{"action":"DOWN"}""")
    // 409 with the localized requires-licence string as message.
    assertEquals(409, code)
    assertEquals(app.getString(R.string.remote_command_requires_license), JSONObject(body).getString("message"))
  }

  @Test
  fun textReachesTheFocusedFieldThroughTheKeyboard() {
    val activity = Robolectric.buildActivity(TwoKeys::class.java).setup().get()
    activity.field.requestFocus()
    // The system's part: the chosen input method starts input on the focused field.
    val keyboard = Robolectric.buildService(RemoteKeyboardService::class.java).create().get()
    val editor = EditorInfo()
    (keyboard.onCreateInputMethodInterface() as InputMethod).startInput(activity.field.onCreateInputConnection(editor), editor)

    val (code, _) = call("/api/command", """{"action":"TEXT","text":"hello"}""")
    idle()

    assertEquals(200, code)
    assertEquals("hello", activity.field.text.toString())
  }

  @Test
  fun malformedBodyIsABadRequest() {
    // Truncated JSON makes the server answer 400.
    assertEquals(400, call("/api/command", """{"action":""").first)
  }

  /**
   * Two buttons stacked vertically above a text field, so DOWN from the first button lands on the
   * second.
   */
  class TwoKeys : Activity() {
    lateinit var keys: Pair<Button, Button>
    lateinit var field: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
      super.onCreate(savedInstanceState)
      keys = Button(this) to Button(this)
      field = EditText(this)
      setContentView(LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        addView(keys.first)
        addView(keys.second)
        addView(field)
      })
    }
  }
}
