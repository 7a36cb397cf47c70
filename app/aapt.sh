#!/bin/sh
# Makes R (for the app and every AAR package) and the resource APK that Robolectric loads, with Debian's aapt.
set -e
app=$(cd "$(dirname "$0")" && pwd); top=$(dirname "$app"); out="$app/target"
mkdir -p "$out/generated-sources/r" "$out/aapt-config/com/android/tools"
res="-S $top/src/main/res -S $top/stubs/src/main/res"; pkgs=""
for d in "$top"/aars/target/aars/*/; do
  [ -d "$d/res" ] && res="$res -S $d/res"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ -d "$d/res" ] && pkgs="$pkgs:$p"
done
aapt package -f -m --auto-add-overlay -J "$out/generated-sources/r" -M "$top/src/main/AndroidManifest.xml" $res \
  --extra-packages "${pkgs#:}" -I /usr/share/android-framework-res/framework-res.apk \
  -A "$top/src/main/assets" -F "$out/resources.ap_"
cat > "$out/aapt-config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_assets=$top/src/main/assets
android_custom_package=cn.calnovo.ty
PROPS
