#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (classes into target/classes), copies the
# host's start page into target/assets/www, compiles the app's resources with theirs and those
# assets through Debian's aapt into target/resources.ap_ and the R classes into
# target/generated-sources/r, writes Robolectric's test_config.properties, and puts OpenCV's
# native library for this machine into target/native.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
mkdir -p "$T/assets" "$T/aar" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools" "$T/native"

res_args=() packages=()
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    # aapt v1 does not take <id name="x"/> in values files
    [ -d "$dir/res" ] && find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
  fi
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$T/classes"
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
done

# Packages whose code imports an R of their own, besides the AARs'
packages+=(com.minobex.mydigitalpen)
extra=$(IFS=:; echo "${packages[*]}")

# The host's start page (index.html, cordova.js, css, img, js) as the app's www/ assets
cp -r node_modules/cordova-android/templates/project/assets/www "$T/assets/"

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A "$T/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  --custom-package com.zalrelia.wmofficer --extra-packages "$extra"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$T/assets
PROPS

case "$(uname -m)" in
  x86_64|amd64) arch=x86_64 ;;
  aarch64|arm64) arch=ARMv8 ;;
  *) arch=$(uname -m) ;;
esac
unzip -qo -j "$T"/opencv/opencv-*.jar "nu/pattern/opencv/linux/$arch/libopencv_java490.so" -d "$T/native"
mv -f "$T/native/libopencv_java490.so" "$T/native/libopencv_java4.so"
