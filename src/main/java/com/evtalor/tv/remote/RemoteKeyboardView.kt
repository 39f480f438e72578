package com.evtalor.tv.remote

import android.annotation.SuppressLint
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.evtalor.tv.R

/**
 * The keyboard [RemoteKeyboardService] shows: a hint line, the pinyin being composed with its
 * candidates, and rows of keys that the D-pad moves through.
 */
@SuppressLint("ViewConstructor")
class RemoteKeyboardView(private val service: RemoteKeyboardService) : LinearLayout(service) {
  private val hint = TextView(context)
  private val composing = TextView(context)
  private val candidateRow = LinearLayout(context)
  private val keyRows = LinearLayout(context)
  private var candidatePage = 0
  private var symbols = false
  private var shifted = false

  init {
    orientation = VERTICAL
    setBackgroundColor(context.getColor(R.color.panel_deep))
    val padding = dp(8)
    setPadding(padding, padding, padding, padding)
    hint.setTextColor(context.getColor(R.color.text_secondary))
    composing.setTextColor(context.getColor(R.color.text_primary))
    composing.setHint(R.string.remote_keyboard_hint_pinyin)
    candidateRow.addView(composing, LayoutParams(dp(160), LayoutParams.WRAP_CONTENT))
    keyRows.orientation = VERTICAL
    addView(hint)
    addView(candidateRow)
    addView(keyRows)
    buildKeys()
    refresh()
  }

  /** Redraws the hint, the composition and the candidates. */
  fun refresh() {
    hint.setText(
      if (RemoteKeyboardBridge.phoneRemoteReachable) R.string.remote_keyboard_hint_phone_ready
      else R.string.remote_keyboard_hint_phone
    )
    val composer = service.composer
    candidateRow.visibility = if (service.chinese) VISIBLE else GONE
    composing.text = composer.composing
    candidateRow.removeViews(1, candidateRow.childCount - 1)
    if (!composer.isComposing) {
      candidatePage = 0
      candidateRow.addView(label(context.getString(R.string.remote_keyboard_pinyin_idle)))
      return
    }
    val candidates = composer.candidates
    if (candidatePage * PAGE_SIZE >= candidates.size) candidatePage = 0
    val first = candidatePage * PAGE_SIZE
    for (index in first until minOf(first + PAGE_SIZE, candidates.size)) {
      candidateRow.addView(key(candidates[index]) { service.choose(index) })
    }
    if (candidates.size > PAGE_SIZE) {
      candidateRow.addView(key(context.getString(R.string.remote_keyboard_candidate_page)) {
        candidatePage++
        refresh()
      })
    }
  }

  /** Moves the focus between keys, or presses the focused key; false for other keys. */
  fun handleDpad(keyCode: Int): Boolean {
    val focused = findFocus()
    val direction = when (keyCode) {
      KeyEvent.KEYCODE_DPAD_UP -> FOCUS_UP
      KeyEvent.KEYCODE_DPAD_DOWN -> FOCUS_DOWN
      KeyEvent.KEYCODE_DPAD_LEFT -> FOCUS_LEFT
      KeyEvent.KEYCODE_DPAD_RIGHT -> FOCUS_RIGHT
      KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> return focused?.performClick() ?: requestFocus()
      else -> return false
    }
    if (focused == null) return requestFocus()
    focused.focusSearch(direction)?.requestFocus(direction)
    return true
  }

  private fun buildKeys() {
    keyRows.removeAllViews()
    val rows = if (symbols) SYMBOL_ROWS else LETTER_ROWS
    for (row in rows) {
      keyRows.addView(LinearLayout(context).apply {
        gravity = Gravity.CENTER_HORIZONTAL
        for (c in row) {
          val typed = if (shifted) c.uppercaseChar() else c
          addView(key(typed.toString()) { service.type(typed) })
        }
      })
    }
    keyRows.addView(LinearLayout(context).apply {
      gravity = Gravity.CENTER_HORIZONTAL
      addView(key(context.getString(R.string.remote_keyboard_key_shift)) {
        shifted = !shifted
        buildKeys()
      })
      addView(key(context.getString(if (symbols) R.string.remote_keyboard_key_letters else R.string.remote_keyboard_key_symbols)) {
        symbols = !symbols
        buildKeys()
      })
      addView(key(context.getString(if (service.chinese) R.string.remote_keyboard_key_english else R.string.remote_keyboard_key_chinese)) {
        service.chinese = !service.chinese
        buildKeys()
        refresh()
      })
      addView(key(context.getString(R.string.remote_keyboard_key_space), span = 3) { service.space() })
      addView(key(context.getString(R.string.remote_keyboard_key_backspace)) { service.backspace() })
      addView(key(context.getString(R.string.remote_keyboard_key_enter), accent = true) { service.enter() })
      addView(key(context.getString(R.string.remote_keyboard_key_switch)) { service.switchInputMethod() })
    })
  }

  /** A key [span] keys wide, or as wide as its text when 0. */
  private fun key(text: String, span: Int = 0, accent: Boolean = false, action: () -> Unit) = Button(context).apply {
    this.text = text
    isAllCaps = false
    isFocusable = true
    setTextColor(context.getColor(R.color.text_primary))
    setBackgroundResource(if (accent) R.drawable.key_accent_selector else R.drawable.key_selector)
    setOnClickListener { runAction(action, it) }
    layoutParams = LayoutParams(if (span > 0) dp(48) * span else ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
      .apply { setMargins(dp(2), dp(2), dp(2), dp(2)) }
  }

  private fun label(text: String) = TextView(context).apply {
    this.text = text
    setTextColor(context.getColor(R.color.text_tertiary))
  }

  private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

  companion object {
    private const val PAGE_SIZE = 8
    private val LETTER_ROWS = listOf("1234567890", "qwertyuiop", "asdfghjkl", "zxcvbnm,.")
    private val SYMBOL_ROWS = listOf("1234567890", "@#\$%&*-+=/", "()'\":;!?_~", "<>[]{}\\|^")

    /** The click of a key; the key keeps the focus, so the D-pad goes on from where it was. */
    @JvmStatic
    fun runAction(action: () -> Unit, view: View) {
      action()
      if (view.isAttachedToWindow) view.requestFocus()
    }
  }
}
