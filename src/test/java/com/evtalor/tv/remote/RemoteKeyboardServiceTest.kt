/*
 * Drives RemoteKeyboardService's input view by clicking its buttons by label: after switching to
 * the Chinese key, typing the pinyin letters must offer the hanzi word as a candidate button.
 */
package com.evtalor.tv.remote

import android.app.Application
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.evtalor.tv.R
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RemoteKeyboardServiceTest {
  /**
   * Walks the view tree depth-first and collects every Button; candidates also show up as buttons,
   * so one list serves both keys and suggestions.
   */
  private fun keys(view: View): List<Button> = when (view) {
    is Button -> listOf(view)
    is ViewGroup -> (0 until view.childCount).flatMap { keys(view.getChildAt(it)) }
    else -> emptyList()
  }

  /**
   * first throws if no button has that label, failing the test at the missing key.
   */
  private fun press(keyboard: View, label: String) = keys(keyboard).first { it.text == label }.performClick()

  @Test
  fun pinyinOffersTheHanzi() {
    val service = Robolectric.buildService(RemoteKeyboardService::class.java).create().get()
    val keyboard = service.onCreateInputView()

    // The key's label comes from the app's resources, so the test follows any change to its text.
    press(keyboard, service.getString(R.string.remote_keyboard_key_chinese))
    "nihao".forEach { press(keyboard, it.toString()) }

    val offered = keys(keyboard).map { it.text.toString() }
    assertTrue(offered.toString(), "你好" in offered)
  }
}
