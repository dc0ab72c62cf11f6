#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs (Maven puts none on a class path), makes R and
# resources.ap_ with Debian's aapt, tells Robolectric where they are, and builds the stand-in JNI library.
# Arguments: framework-res.apk, the JDK's home.
set -euo pipefail
framework=$1 jdk=$2
cd "$(dirname "$0")/.."
t=$PWD/target
mkdir -p "$t/aars" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/native"
res=() packages=()
unpack() { # $1: file listing AARs, $2: where their classes go, $3: a list of AARs to pass over
  { tr ':' '\n' < "$1"; echo; } | while read -r aar; do
    [ -n "$aar" ] && ! grep -qF "$aar" "${3:-/dev/null}" || continue
    d=$t/aars/$(echo "${aar%.aar}" | tr / _)
    [ -d "$d" ] || unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$2"
    for jar in "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$2"; done
    echo "$d"
  done
}
main=$(unpack "$t/aars-main.txt" "$t/classes")
unpack "$t/aars-test.txt" "$t/test-classes" "$t/aars-main.txt" > /dev/null
for d in $main; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
  -S src/main/res "${res[@]}" -J "$t/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=io.belrelia
PROPS
gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" \
  stubs/native/belrelia-native-lib.c -o "$t/native/libbelrelia-native-lib.so"
