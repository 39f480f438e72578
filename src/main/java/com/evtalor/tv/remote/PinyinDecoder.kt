package com.evtalor.tv.remote

import android.content.Context
import com.evtalor.tv.R
import java.io.File
import java.io.FileDescriptor
import timber.log.Timber

/**
 * The PinyinIME decoder in `libjni_pinyinime`. Every call needs [open] to have succeeded first.
 */
object PinyinDecoder {

  /** Native entry points; the names are fixed by the JNI library. */
  external fun nativeImOpenDecoder(sysDict: ByteArray, userDict: ByteArray): Boolean
  external fun nativeImOpenDecoderFd(
    fd: FileDescriptor, startOffset: Long, length: Long, userDictPath: ByteArray,
  ): Boolean
  external fun nativeImCloseDecoder(): Boolean
  external fun nativeImSetMaxLens(maxSpellingLen: Int, maxChoiceLen: Int)
  external fun nativeImSearch(pyBytes: ByteArray, len: Int): Int
  external fun nativeImDelSearch(pos: Int, isPosDelSpl: Boolean, isPosDelSplId: Boolean): Int
  external fun nativeImCancelLastChoice(): Int
  external fun nativeImCancelInput(): Boolean
  external fun nativeImFlushCache(): Boolean
  external fun nativeImAddLetter(letter: Byte): Int
  external fun nativeImGetPyStr(needCompleted: Boolean): String
  external fun nativeImGetSplStart(): IntArray
  external fun nativeImGetPyStrLen(needCompleted: Boolean): Int
  external fun nativeImGetChoice(index: Int): String
  external fun nativeImChoose(index: Int): Int
  external fun nativeImGetFixedLen(): Int
  external fun nativeImResetSearch()
  external fun nativeImGetPredictsNum(key: String): Int
  external fun nativeImGetPredictItem(index: Int): String
  external fun nativeSyncBegin(lemmaBytes: ByteArray): Boolean
  external fun nativeSyncGetCapacity(): Int
  external fun nativeSyncGetLastCount(): Int
  external fun nativeSyncClearLastGot(): Boolean
  external fun nativeSyncGetLemmas(): String
  external fun nativeSyncGetTotalCount(): Int
  external fun nativeSyncPutLemmas(lemmas: String): Int
  external fun nativeSyncFinish(): Boolean

  // User dictionary file, kept in the app's files dir.
  private const val USER_DICT = "pinyin_user_dict.dat"

  // Longest spelling the decoder is told to accept.
  private const val MAX_SPELLING = 50

  /**
   * Written only inside the synchronized open(); volatile so isAvailable can read it without the
   * lock.
   */
  @Volatile private var ready = false
  @Volatile private var failed = false

  val isAvailable: Boolean get() = ready

  /**
   * Maps the dictionary out of the APK and opens the decoder, once. Any failure marks the engine
   * unavailable for the rest of the process.
   */
  @Synchronized
  fun open(context: Context): Boolean {
    // Together these flags make open() run once: success is reused and a failure is never retried.
    if (ready) return true
    if (failed) return false
    try {
      // Inside the try so an UnsatisfiedLinkError reaches the Throwable catch and marks the engine
      // failed.
      System.loadLibrary("jni_pinyinime")
      val userDict = File(context.filesDir, USER_DICT).absolutePath
      // openRawResourceFd returns null for a compressed resource; error() throws, which the catch
      // below turns into a failure.
      val descriptor = context.resources.openRawResourceFd(R.raw.dict_pinyin)
        ?: error("dict_pinyin is compressed; it must stay a raw file")
      // The decoder gets the APK file descriptor plus the dictionary's offset and length; use()
      // closes the descriptor afterwards.
      descriptor.use { fd ->
        ready = nativeImOpenDecoderFd(fd.fileDescriptor, fd.startOffset, fd.length, userDict.toByteArray())
      }
      // Limits are set only on an open decoder; a refusal is remembered like an exception.
      if (ready) nativeImSetMaxLens(MAX_SPELLING, 32) else {
        Timber.w("pinyin: decoder refused the dictionary")
        failed = true
      }
    } catch (t: Throwable) {
      Timber.w(t, "pinyin: engine unavailable")
      failed = true
    }
    return ready
  }
}
