#!/usr/bin/env bash
# Unpacks the Support Library AARs that Maven copied into target/aars, puts their classes on the
# class path (target/classes, or target/test-classes for test-scope AARs) and runs aapt once over
# the app's res/ and every AAR's res/: R for the app and each library package, and the resource
# APK that Robolectric reads (target/resources.ap_).
set -euo pipefail
framework=$1
gen=$2
cd "$(dirname "$0")/.."
target=target
mkdir -p "$gen" "$target/classes" "$target/test-classes"
res_args=()
packages=()
for scope_dir in "$target"/aars/*; do
  [ -d "$scope_dir" ] || continue
  classes="$target/classes"
  [ "$(basename "$scope_dir")" = test ] && classes="$target/test-classes"
  for aar in "$scope_dir"/*.aar; do
    out="$target/aar-unpacked/$(basename "$aar" .aar)"
    rm -rf "$out"; mkdir -p "$out"
    unzip -q -o "$aar" -d "$out"
    for jar in "$out"/classes.jar "$out"/libs/*.jar; do
      [ -f "$jar" ] || continue
      rc=0; unzip -q -o "$jar" -d "$classes" -x 'META-INF/*' || rc=$?
      [ "$rc" -eq 0 ] || [ "$rc" -eq 11 ]
    done
    if [ "$classes" = "$target/classes" ] && [ -d "$out/res" ] && [ -n "$(ls -A "$out/res")" ]; then
      res_args+=(-S "$out/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -n 1)")
    fi
  done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
  -I "$framework" -F "$target/resources.ap_" -J "$gen" --extra-packages "$extra"
