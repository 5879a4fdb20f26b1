#!/usr/bin/env bash
# Unpacks the support-library AARs that Maven copied, puts their classes into target/classes (Maven puts no AAR
# on a class path, and target/classes is on the compile and test class paths),
# and runs aapt over the app's res/ and the AARs' res/: R.java for the app and each library package, and the
# resource package that Robolectric loads (named in test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target/aar
GEN=target/generated-sources/r
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/x" target/classes "$GEN" "$T/test-config/com/android/tools"
if [ ! -f "$T/unpacked" ]; then
  for f in "$T"/files/*.aar; do
    d="$T/x/$(basename "$f" .aar)"
    mkdir -p "$d" && unzip -q -o "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && { unzip -q -o "$j" -d target/classes -x 'META-INF/*' || [ $? -eq 11 ]; }
    done
  done
  touch "$T/unpacked"
fi
res_args=(-S src/main/res)
pkgs=()
for d in "$T"/x/*/; do
  [ -d "$d/res" ] && res_args+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ -d "$d/res" ] && pkgs+=("$p")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res_args[@]}" \
  -A src/main/assets -I "$FRAMEWORK" -J "$GEN" -F target/resources.ap_ --extra-packages "$extra"
cat > "$T/test-config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.sysato.dosingpump
PROPS
