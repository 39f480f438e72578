// Stand-in for libjni_pinyinime, the native half of com.evtalor.tv.remote.PinyinDecoder, which the
// first commit lacks. It binds the decoder calls PinyinComposer makes (and the open they need) to
// Debian's libgooglepinyin; the other external functions stay unbound. Built by
// build/android-prepare.sh into target/native.
#include <jni.h>
#include <string.h>
#include <string>
#include <unistd.h>
#include <pinyinime.h>

using namespace ime_pinyin;

#define FN(name) JNICALL Java_com_evtalor_tv_remote_PinyinDecoder_##name

static const size_t kMaxCandidate = 64;

extern "C" {

JNIEXPORT jboolean FN(nativeImOpenDecoderFd)(JNIEnv *env, jobject, jobject fd, jlong start, jlong length,
                                              jbyteArray userDict) {
  jclass type = env->GetObjectClass(fd);
  int sysFd = env->GetIntField(fd, env->GetFieldID(type, "fd", "I"));
  jsize size = env->GetArrayLength(userDict);
  char path[4096];
  if (sysFd < 0 || size >= (jsize)sizeof(path)) return JNI_FALSE;
  env->GetByteArrayRegion(userDict, 0, size, (jbyte *)path);
  path[size] = '\0';
  // The library closes the descriptor it is given; the caller closes its own.
  return im_open_decoder_fd(dup(sysFd), (long)start, (long)length, path) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void FN(nativeImSetMaxLens)(JNIEnv *, jobject, jint maxSpelling, jint maxChoice) {
  im_set_max_lens(maxSpelling, maxChoice);
}

JNIEXPORT jint FN(nativeImSearch)(JNIEnv *env, jobject, jbyteArray spelling, jint len) {
  char buf[128];
  if (len < 0 || len >= (jint)sizeof(buf)) return 0;
  env->GetByteArrayRegion(spelling, 0, len, (jbyte *)buf);
  buf[len] = '\0';
  return (jint)im_search(buf, len);
}

JNIEXPORT jint FN(nativeImChoose)(JNIEnv *, jobject, jint index) { return (jint)im_choose(index); }

JNIEXPORT jint FN(nativeImCancelLastChoice)(JNIEnv *, jobject) { return (jint)im_cancel_last_choice(); }

JNIEXPORT jint FN(nativeImGetFixedLen)(JNIEnv *, jobject) { return (jint)im_get_fixed_len(); }

JNIEXPORT void FN(nativeImResetSearch)(JNIEnv *, jobject) { im_reset_search(); }

// The spelling as typed (needCompleted false) or as far as it decoded.
JNIEXPORT jstring FN(nativeImGetPyStr)(JNIEnv *env, jobject, jboolean needCompleted) {
  size_t decoded = 0;
  const char *spelling = im_get_sps_str(&decoded);
  size_t len = needCompleted ? decoded : strlen(spelling);
  return env->NewStringUTF(std::string(spelling, len).c_str());
}

// [n, start_0 .. start_n]: the number of syllables, then where each starts in the spelling and
// where the last ends, which is how PinyinComposer reads it.
JNIEXPORT jintArray FN(nativeImGetSplStart)(JNIEnv *env, jobject) {
  const uint16 *starts = NULL;
  size_t n = im_get_spl_start_pos(starts);
  jintArray result = env->NewIntArray((jsize)(n + 2));
  jint *body = env->GetIntArrayElements(result, NULL);
  body[0] = (jint)n;
  for (size_t i = 0; i <= n && starts != NULL; i++) body[i + 1] = starts[i];
  env->ReleaseIntArrayElements(result, body, 0);
  return result;
}

// The candidate's UTF-16 text, or "" past the last one.
JNIEXPORT jstring FN(nativeImGetChoice)(JNIEnv *env, jobject, jint index) {
  char16 buf[kMaxCandidate + 1] = {0};
  if (index < 0 || im_get_candidate(index, buf, kMaxCandidate) == NULL) return env->NewStringUTF("");
  size_t len = 0;
  while (len < kMaxCandidate && buf[len] != 0) len++;
  return env->NewString((const jchar *)buf, (jsize)len);
}

}  // extern "C"
