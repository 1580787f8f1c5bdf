#!/usr/bin/env bash
# Maven's generate-sources step (pom.xml): unpacks the AARs that maven-dependency-plugin copied to
# target/aar/{main,test} (their classes into target/classes or target/test-classes), then has
# Debian's aapt make R for the app and each library with resources, and the resource APK that
# Robolectric reads through com/android/tools/test_config.properties.
# Usage: android-build.sh <project dir> <framework-res.apk>
set -e
base=$1
cd "$base/target"
mkdir -p classes test-classes/com/android/tools generated-sources/r aar/x
res=()
pkgs=""
for a in aar/main/*.aar aar/test/*.aar; do
  d=aar/x/$(basename "$a" .aar)
  rm -rf "$d"
  unzip -qo "$a" -d "$d"
  case $a in aar/test/*) out=test-classes ;; *) out=classes ;; esac
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $out; fi
  if [ $out = classes ] && [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    res+=(-S "$d/res")
    pkgs="$pkgs:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"
  fi
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
  "${res[@]}" --extra-packages "${pkgs#:}" -I "$2" -J generated-sources/r -F resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.quaritix.appcharge\n' \
  "$base/src/main/AndroidManifest.xml" "$PWD/resources.ap_" > test-classes/com/android/tools/test_config.properties
