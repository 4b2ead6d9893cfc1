#!/usr/bin/env bash
# Maven's generate-sources step (pom.xml): puts the AARs' classes on the class path, links the
# resources with aapt into target/app.ap_ and their R classes, tells Robolectric where both are,
# and builds the speech engine's stand-in (stubs/whisper) into target/native.
set -euo pipefail
capacitor=$1
target=$PWD/target
rm -rf "$target/aar"
mkdir -p "$target/aar" "$target/classes" "$target/generated-sources/aapt" "$target/native" \
  "$target/test-classes/com/android/tools"

packages=com.getcapacitor.android
res_dirs=(-S src/main/res -S "$capacitor/res")
for aar in "$target"/aars/*.aar; do
  dir=$target/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 knows no <id name=".."/> shorthand.
    find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res_dirs+=(-S "$dir/res")
    packages+=:$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  fi
done

aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml "${res_dirs[@]}" \
  -A src/main/assets -A "$capacitor/assets" \
  -I "$target/aars/android-all-14.jar" \
  -J "$target/generated-sources/aapt" --custom-package com.syrotix.tdha.aapt --extra-packages "$packages" \
  -F "$target/app.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/app.ap_
EOF

java_home=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
  -o "$target/native/libwhisper.so" stubs/whisper/whisper_jni.c
