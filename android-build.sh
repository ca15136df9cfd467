#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run by pom.xml in generate-sources:
# unpacks the AARs that copy-dependencies put in target/aar, puts their classes on the class
# paths, and runs aapt over the app's resources and the AARs' into R.java and a resources apk,
# which Robolectric reads through com/android/tools/test_config.properties.
# Arguments: the project's folder and its build folder (both absolute).
set -euo pipefail
base=$1
out=$2
mkdir -p "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r"
res=(-S "$base/src/main/res")
for aar in "$out"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$out/aar/$name"
  rm -rf "$dir" && mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar")
  # Robolectric brings these two as AARs, and only the tests use them.
  case "$name" in
    monitor-*|espresso-idling-resource-*) dest="$out/test-classes" ;;
    *) dest="$out/classes" ;;
  esac
  if [ -f "$dir/classes.jar" ]; then (cd "$dest" && jar xf "$dir/classes.jar"); fi
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages android.support.v7.appcompat:com.daimajia.numberprogressbar:com.makeramen \
  -J "$out/generated-sources/r" -F "$out/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.ralnonia.listdemo3
PROPS
