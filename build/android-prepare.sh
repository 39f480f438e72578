#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the AARs' classes on the class paths and links
# the resources with Debian's aapt into R.java and the resources apk that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk

# 1. AARs: classes onto the class path, res and manifest package kept for aapt.
pkgs=()
resdirs=()
unpack() { # $1 = aar folder, $2 = classes folder
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    out=$T/aar-unpacked/$name
    if [ ! -f "$out/.done" ]; then
      rm -rf "$out" && mkdir -p "$out" && unzip -q -o "$aar" -d "$out"
      mkdir -p "$2"
      for jar in "$out"/classes.jar "$out"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
      done
      if [ -d "$out/res" ]; then
        find "$out/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
          -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
          -e 's#<attr format="[^"]*" name="(android:[^"]+)"[[:space:]]*/>#<attr name="\1"/>#g' \
          -e 's#<attr name="(android:[^"]+)" format="[^"]*"[[:space:]]*/>#<attr name="\1"/>#g' {} +
      fi
      touch "$out/.done"
    fi
    if [ -d "$out/res" ] && [ -n "$(ls -A "$out/res")" ]; then resdirs+=(-S "$out/res"); fi
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -1)
    if [ -n "$p" ] && [ -d "$out/res" ]; then pkgs+=("$p"); fi
  done
}
unpack $T/aar/main $T/classes
unpack $T/aar/test $T/test-classes

# 2. A one-attribute "android" package for android:attr/lStar (API 31), which framework-res lacks.
LSTAR=$T/android/lstar.apk
mkdir -p $T/android
if [ ! -f $LSTAR ]; then
  d=$T/android/lstar && mkdir -p $d/res/values
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > $d/AndroidManifest.xml
  cat > $d/res/values/attrs.xml <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
  aapt package -f -x -M $d/AndroidManifest.xml -S $d/res -I $FW -F $LSTAR
fi

# 3. raw/dict_pinyin, the pinyin dictionary, comes from Debian's libgooglepinyin0; aapt stores it
#    uncompressed (-0 dat), as PinyinDecoder maps it out of the apk.
mkdir -p $T/res-gen/raw
cp /usr/lib/*/googlepinyin/data/dict_pinyin.dat $T/res-gen/raw/dict_pinyin.dat
# libjni_pinyinime, which PinyinDecoder loads: stubs/pinyin binds it to the same package's library.
JH=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p $T/native
g++ -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" -I/usr/include/googlepinyin \
  stubs/pinyin/jni_pinyinime.cpp -lgooglepinyin -o $T/native/libjni_pinyinime.so

# 4. The app's resources first, so that they override the libraries'.
rm -rf $T/generated-sources/aapt && mkdir -p $T/generated-sources/aapt
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -0 dat -M src/main/AndroidManifest.xml -S src/main/res -S $T/res-gen "${resdirs[@]}" \
  -I $LSTAR -I $FW -J $T/generated-sources/aapt --extra-packages "$extra" \
  --output-text-symbols $T/android -F $T/android/resources.ap_ 2>&1 | grep -v '0x01010647' || true
[ -f $T/generated-sources/aapt/com/evtalor/tv/R.java ] || { echo "aapt failed" >&2; exit 1; }
cp src/main/AndroidManifest.xml $T/android/AndroidManifest.xml
