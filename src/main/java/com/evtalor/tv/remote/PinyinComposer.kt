package com.evtalor.tv.remote

/**
 * Turns typed pinyin into Chinese text through [PinyinDecoder]. Candidates are copied out of the
 * decoder after every engine call.
 */
class PinyinComposer {

  /** Text the current spelling composes to, rebuilt after every engine call. */
  var composing: String = ""
    private set

  /**
   * The same list object, so it changes after each engine call; copy it to keep a snapshot.
   */
  val candidates: List<String> get() = mutableCandidates
  private val mutableCandidates = ArrayList<String>()

  /** Raw spelling buffer, as typed. */
  val spelling = StringBuilder()

  /** Length the decoder reports as fixed by the choices made so far. */
  private var fixedLength: Int = 0
  private var syllableStarts: IntArray = IntArray(0)

  val isComposing: Boolean get() = spelling.isNotEmpty()

  /** Appends a character, up to [MAX_SPELLING] of them, and searches again. */
  fun type(c: Char) {
    // Extra characters are dropped silently; this limit stays below the decoder's own limit of 50.
    if (spelling.length >= MAX_SPELLING) return
    spelling.append(c)
    search()
  }

  /** False when there was nothing to delete. */
  fun backspace(): Boolean {
    if (spelling.isEmpty()) return false
    // The spelling is left unchanged here; only the last fixed choice is undone.
    if (fixedLength > 0) {
      // Undo the last fixed choice instead of deleting a letter.
      refresh(PinyinDecoder.nativeImCancelLastChoice())
      return true
    }
    spelling.setLength(spelling.length - 1)
    // An emptied spelling resets the decoder instead of searching an empty string.
    if (spelling.isEmpty()) cancel() else search()
    return true
  }

  fun cancel() {
    spelling.setLength(0)
    fixedLength = 0
    syllableStarts = IntArray(0)
    mutableCandidates.clear()
    composing = ""
    // Guarded so cancel() also works when the engine never opened.
    if (PinyinDecoder.isAvailable) PinyinDecoder.nativeImResetSearch()
  }

  /** Chosen text to commit — when the choice has consumed the whole spelling. */
  fun choose(index: Int): String? {
    // An out-of-range index returns null without touching the decoder.
    if (index !in candidates.indices) return null
    refresh(PinyinDecoder.nativeImChoose(index))

    val starts = syllableStarts
    // Commits when there are no syllable starts or the fixed length reaches starts.size - 2, e.g.
    // 3 with five starts; otherwise the choice is partial and composing keeps the rest.
    if (starts.isEmpty() || fixedLength >= starts.size - 2) {
      val text = this.composing
      cancel()
      return text
    }
    return null
  }

  /** Forced commit: whatever the decoder currently composes, or the raw spelling. */
  fun commitAsIs(): String {
    // Falls back to the raw letters when the decoder composed nothing.
    val text = this.composing.ifEmpty { spelling.toString() }
    cancel()
    return text
  }

  private fun search() {
    val bytes = spelling.toString().toByteArray(Charsets.US_ASCII)
    refresh(PinyinDecoder.nativeImSearch(bytes, bytes.size))
  }

  /** Rebuild the composition and candidates from the engine. */
  private fun refresh(homophoneCount: Int) {
    // Read before composing is built, because composing depends on both values.
    fixedLength = PinyinDecoder.nativeImGetFixedLen()
    syllableStarts = PinyinDecoder.nativeImGetSplStart()

    val full = PinyinDecoder.nativeImGetPyStr(false)
    val top = if (homophoneCount > 0) PinyinDecoder.nativeImGetChoice(0) else ""

    val splits = syllableStarts
    composing = when {
      // Chosen prefix first, then the raw spelling after the last fixed syllable
      splits.size > fixedLength + 1 -> top.take(fixedLength) + full.substring(splits[fixedLength + 1].coerceAtMost(full.length))
      top.isNotEmpty() -> top
      else -> full
    }

    mutableCandidates.clear()
    // At most 60 are fetched, and an empty string stops the loop early.
    for (i in 0 until homophoneCount.coerceAtMost(CANDIDATE_LIMIT)) {
      val candidate = PinyinDecoder.nativeImGetChoice(i)
      if (candidate.isEmpty()) break
      mutableCandidates.add(candidate)
    }
  }

  private companion object {
    /** Longest spelling accepted. */
    const val MAX_SPELLING = 40

    /** Most candidates fetched after each engine call. */
    const val CANDIDATE_LIMIT = 60
  }
}
