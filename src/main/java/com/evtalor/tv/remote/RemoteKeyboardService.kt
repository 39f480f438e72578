package com.evtalor.tv.remote

import android.inputmethodservice.InputMethodService
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager

/**
 * The app's input method: an on-screen keyboard driven with the D-pad, pinyin through
 * [PinyinComposer], and the phone remote's text through [RemoteKeyboardBridge].
 */
class RemoteKeyboardService : InputMethodService() {
  internal val composer = PinyinComposer()
  private var keyboardView: RemoteKeyboardView? = null

  /** Letters go through pinyin while true. */
  internal var chinese = false
    set(value) {
      commitComposition()
      field = value
    }

  override fun onCreate() {
    super.onCreate()
    RemoteKeyboardBridge.attach(this)
  }

  override fun onDestroy() {
    RemoteKeyboardBridge.detach(this)
    super.onDestroy()
  }

  override fun onCreateInputView(): View = RemoteKeyboardView(this).also { keyboardView = it }

  // A TV keyboard never takes the whole screen.
  override fun onEvaluateFullscreenMode(): Boolean = false

  override fun onStartInput(attribute: EditorInfo?, restarting: Boolean) {
    super.onStartInput(attribute, restarting)
    composer.cancel()
    keyboardView?.refresh()
  }

  override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
    if (isInputViewShown && handleDpad(keyCode)) return true
    return super.onKeyDown(keyCode, event)
  }

  internal fun handleDpad(keyCode: Int): Boolean = keyboardView?.handleDpad(keyCode) == true

  /** A letter, digit or symbol key. */
  internal fun type(c: Char) {
    if (chinese && c in 'a'..'z' && PinyinDecoder.open(this)) {
      composer.type(c)
    } else {
      commitComposition()
      commitText(c.toString())
    }
    keyboardView?.refresh()
  }

  internal fun choose(index: Int) {
    composer.choose(index)?.let { commitText(it) }
    keyboardView?.refresh()
  }

  /** Space takes the first candidate while composing. */
  internal fun space() {
    if (composer.isComposing) choose(0) else commitText(" ")
  }

  fun commitText(text: String) {
    currentInputConnection?.commitText(text, 1)
  }

  fun backspace() {
    if (!composer.backspace()) sendDownUpKeyEvents(KeyEvent.KEYCODE_DEL)
    keyboardView?.refresh()
  }

  /** Commits what is being composed, or else confirms the field (its editor action or Enter). */
  fun enter() {
    if (composer.isComposing) commitComposition() else sendKeyChar('\n')
    keyboardView?.refresh()
  }

  internal fun switchInputMethod() {
    (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).showInputMethodPicker()
  }

  private fun commitComposition() {
    if (composer.isComposing) commitText(composer.commitAsIs())
  }
}
