#!/usr/bin/env bash
# Android build steps Maven has no plugin for: unpacks the AARs that Maven copied to target/aars,
# puts their classes in target/classes (as an APK holds them), and compiles the app's, Capacitor's
# and the AARs' resources with Debian's aapt into target/resources.apk and the libraries' R
# classes. The app's own R is src/main/java/com/obrilio/driver/R.java, pinned by public.xml.
set -euo pipefail
cd "$(dirname "$0")/.."
out=$PWD/target
capacitor=node_modules/@capacitor/android/capacitor/src/main
res=()
packages=com.getcapacitor.android
for aar in "$out"/aars/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir"
  unzip -q "$aar" -d "$dir"
  if [[ $aar == */monitor-* ]]; then
    # Robolectric's own AAR: its classes go on the test class path only.
    cp "$dir/classes.jar" "$out/monitor.jar"
    continue
  fi
  unzip -q -o "$dir/classes.jar" -d "$out/classes"
  if [[ -d $dir/res ]]; then
    # aapt v1 rejects <id name="x"/> in values files.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$dir/res")
  fi
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
done
rm -rf "$out/assets" "$out/generated-sources/r"
mkdir -p "$out/assets" "$out/generated-sources/r" "$out/test-classes/com/android/tools"
cp -r "$capacitor/assets/." "$out/assets/"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S "$capacitor/res" "${res[@]}" \
  -A "$out/assets" -I /usr/share/android-framework-res/framework-res.apk -J "$out/generated-sources/r" \
  -F "$out/resources.apk" --custom-package com.getcapacitor.android --extra-packages "$packages"
# Robolectric reads the binary resources from these.
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$out/assets
android_resource_apk=$out/resources.apk
android_custom_package=com.obrilio.driver
PROPERTIES
