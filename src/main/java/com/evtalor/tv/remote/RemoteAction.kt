package com.evtalor.tv.remote

import android.view.KeyEvent

/** What the phone remote can ask for; the names are the "action" values the page sends. */
enum class RemoteAction(private val keyCode: Int) {
  UP(KeyEvent.KEYCODE_DPAD_UP),
  DOWN(KeyEvent.KEYCODE_DPAD_DOWN),
  LEFT(KeyEvent.KEYCODE_DPAD_LEFT),
  RIGHT(KeyEvent.KEYCODE_DPAD_RIGHT),
  OK(KeyEvent.KEYCODE_DPAD_CENTER),
  BACK(KeyEvent.KEYCODE_BACK),
  HOME(KeyEvent.KEYCODE_HOME),
  APP_HOME(KeyEvent.KEYCODE_UNKNOWN),
  MEDIA(KeyEvent.KEYCODE_UNKNOWN),
  PLAY_PAUSE(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE),
  STOP(KeyEvent.KEYCODE_MEDIA_STOP),
  SEEK_BACK(KeyEvent.KEYCODE_MEDIA_REWIND),
  SEEK_FORWARD(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD),
  CHANNEL_UP(KeyEvent.KEYCODE_CHANNEL_UP),
  CHANNEL_DOWN(KeyEvent.KEYCODE_CHANNEL_DOWN),
  /** The digit itself is in the command's text; see [RemoteCommand.keyCode]. */
  DIGIT(KeyEvent.KEYCODE_0),
  VOLUME_DOWN(KeyEvent.KEYCODE_VOLUME_DOWN),
  VOLUME_UP(KeyEvent.KEYCODE_VOLUME_UP),
  VOLUME_SET(KeyEvent.KEYCODE_UNKNOWN),
  MUTE(KeyEvent.KEYCODE_VOLUME_MUTE),
  TEXT(KeyEvent.KEYCODE_UNKNOWN),
  BACKSPACE(KeyEvent.KEYCODE_DEL),
  ENTER(KeyEvent.KEYCODE_ENTER),
  POWER(KeyEvent.KEYCODE_POWER),
  REBOOT(KeyEvent.KEYCODE_UNKNOWN),
  SHUTDOWN(KeyEvent.KEYCODE_UNKNOWN);

  /** The key the action stands for; KEYCODE_UNKNOWN for actions that are not a key. */
  fun toKeyCode(): Int = keyCode
}
