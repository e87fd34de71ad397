#!/usr/bin/env bash
# Android build steps that Maven has no plugin for here.
#   unpack: each AAR (and the viewpagerindicator apklib) from target/aar-files into target/aar/NAME,
#           its classes into target/classes (androidx.test monitor into target/test-classes).
#   aapt:   R for the app's four packages and each library package with resources, and target/resources.ap_.
#   server-key: the server stand-in's key (stubs/server/key.sh).
set -euo pipefail
T=target
case "$1" in
unpack)
  mkdir -p $T/aar $T/classes $T/test-classes
  for f in $T/aar-files/*.aar $T/aar-files/*.apklib; do
    n=$(basename "${f%.*}")
    [ "${f##*.}" = apklib ] && n=viewpagerindicator
    d=$T/aar/$n
    [ -d "$d" ] && [ "$d" -nt "$f" ] && continue
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"
    out=$T/classes; case "$n" in androidx.test.*) out=$T/test-classes ;; esac
    # The apklib's libs/ holds an old support-v4 that would shadow the served one.
    [ "$n" = viewpagerindicator ] && continue
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out" -x 'META-INF/*'; done
  done
  # Its private hasDividerBeforeChildAt clashes with the protected one that LinearLayout has since API 29.
  sed -i 's/private boolean hasDividerBeforeChildAt/protected boolean hasDividerBeforeChildAt/' \
    $T/aar/viewpagerindicator/src/com/viewpagerindicator/IcsLinearLayout.java ;;
aapt)
  res=() pkgs=nl.jalnedex.core:nl.sybelix.common:com.sybelix.trainingplans
  for d in $T/aar/*/; do
    [ -d "$d/res" ] || continue
    res+=(-S "$d/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs="$pkgs:$p"
  done
  mkdir -p $T/generated-sources/r src/main/assets
  aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J $T/generated-sources/r -F $T/resources.ap_ --custom-package nl.jalnedex.mmt --extra-packages "$pkgs" ;;
server-key)
  # The server stand-in's self-signed key and the trust store of the JVM that runs the app.
  bash stubs/server/key.sh "$T/server" ;;
esac
