#!/usr/bin/env bash
# Unpacks the AAR dependencies, puts their classes on the class path and compiles the app's
# resources with theirs into R sources and a resource apk that Robolectric loads.
# Usage: aapt-build.sh <project dir> <build dir>
set -euo pipefail
base=$1
target=$2
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt is missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework is missing: apt-get install android-framework-res" >&2; exit 1; }

unpack() { # $1: aar folder, $2: classes folder
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -f "$aar" ] || continue
    dir=${aar%.aar}
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      # unzip exits 11, with a caution, when a jar has no META-INF to leave out
      [ -f "$jar" ] || continue
      unzip -q -o "$jar" -d "$2" -x 'META-INF/*' 2> >(grep -v 'excluded filename not matched' >&2) || [ $? -eq 11 ]
    done
  done
}
unpack "$target/aar/main" "$target/classes"
unpack "$target/aar/test" "$target/test-classes"

res=(-S "$base/src/main/res")
packages=()
appcompat=$(ls -d "$target"/aar/main/appcompat-v7-*/res 2>/dev/null | head -n 1)
[ -n "$appcompat" ] && res+=(-S "$appcompat")
for dir in "$target"/aar/main/*/res; do
  [ "$dir" = "$appcompat" ] && continue
  [ -n "$(ls -A "$dir" 2>/dev/null)" ] || continue
  res+=(-S "$dir")
done
for manifest in "$target"/aar/main/*/AndroidManifest.xml; do
  dir=$(dirname "$manifest")
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res" 2>/dev/null)" ] || continue
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -n 1)")
done
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
mkdir -p "$target/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res[@]}" "${assets[@]}" \
  -I "$framework" -J "$target/generated-sources/r" ${extra:+--extra-packages "$extra"} \
  -F "$target/resources.ap_"
