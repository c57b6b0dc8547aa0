#!/usr/bin/env bash
# Run by pom.xml (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin
# has copied the AARs to <target>/aar/main (compile scope) and <target>/aar/test (test scope).
#  1. unpacks each AAR and puts its classes.jar (+ libs/*.jar) into target/classes
#     (test-scope AARs: target/test-classes), because Maven puts no AAR on a class path;
#  2. compiles src/main/res together with every AAR's res/ with aapt (v1), giving
#     target/resources.ap_ and an R.java for the app and for every library package;
#     The assets are src/main/assets plus the ffmpeg stand-in (stubs/ffmpeg), packed as the
#     asset ffmpeg/ffmpeg that FFmpegRunner copies and runs. jar packs them, since Debian's aapt
#     refuses asset names outside ASCII (font/ttf-ko/...);
#  3. writes com/android/tools/test_config.properties, which tells Robolectric (binary
#     resources mode) where the manifest, the compiled resources and the assets are.
set -euo pipefail
cd "$(dirname "$0")/.."                                   # project root
T=$(mkdir -p "${1:-target}" && cd "${1:-target}" && pwd)  # build directory, absolute
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
APP_PACKAGE=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)

res=() pkgs=()
for scope in main test; do
  out=$T/classes; [ "$scope" = test ] && out=$T/test-classes
  mkdir -p "$out"
  for aar in "$T"/aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    [ "$scope" = main ] || continue
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  done
done

rm -rf "$T/ap" && mkdir -p "$T/ap/assets/ffmpeg"
cp -r src/main/assets/. "$T/ap/assets/"
cp stubs/ffmpeg "$T/ap/assets/ffmpeg/ffmpeg"

mkdir -p "$T/generated-sources/r"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -I "$FRAMEWORK_RES" \
  -S src/main/res "${res[@]}" \
  --extra-packages "$extra" \
  -J "$T/generated-sources/r" \
  -F "$T/resources.ap_"
(cd "$T/ap" && jar uf "$T/resources.ap_" assets)

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$T/ap/assets
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PACKAGE
PROPS
