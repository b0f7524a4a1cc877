#!/usr/bin/env bash
# Unpacks the support library's aars (classes onto the classpath, res for aapt) and runs aapt,
# which writes the R classes and the resource apk that Robolectric loads.
set -euo pipefail
FRAMEWORK_RES="$1"
T=target
mkdir -p "$T/classes" "$T/test-classes" "$T/aar" "$T/generated-sources/r"
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
  fi
  # androidx.test's monitor is needed by Robolectric only, so it goes on the test classpath.
  out="$T/classes"; [ "$name" = monitor ] && out="$T/test-classes"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out" -x 'META-INF/*'
done
RES=(-S src/main/res)
for lib in appcompat-v7 recyclerview-v7 coordinatorlayout support-compat support-media-compat; do
  RES+=(-S "$T/aar/$lib/res")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${RES[@]}" \
  --extra-packages android.support.v7.appcompat:android.support.v7.recyclerview:android.support.coordinatorlayout:android.support.compat:android.support.mediacompat \
  -I "$FRAMEWORK_RES" -J "$T/generated-sources/r" -F "$T/resources.ap_"
