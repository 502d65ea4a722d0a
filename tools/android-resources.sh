#!/usr/bin/env bash
# Build step (generate-sources): unpacks the AndroidX AARs that maven-dependency-plugin copied,
# puts their classes into target/classes, and runs Debian's aapt for the R classes of the app and
# of each library and for the resource APK that Robolectric reads.
set -euo pipefail
cd "$1"
out=target
rm -rf "$out/aar-unpacked" "$out/aar-classes" "$out/generated-sources/r"
mkdir -p "$out/aar-unpacked" "$out/aar-classes" "$out/generated-sources/r" "$out/classes" \
  "$out/test-classes/com/android/tools"
res_args=()
packages=
for aar in "$out"/aars/*.aar; do
  dir="$out/aar-unpacked/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out/aar-classes"
  done
  if [ -d "$dir/res" ]; then
    # aapt1 does not read aapt2's short form of an id declaration
    find "$dir/res" -path '*/values*' -name '*.xml' \
      -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$dir/res")
    packages="${packages:+$packages:}$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
  fi
done
cp -r "$out/aar-classes/." "$out/classes/"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out/generated-sources/r" --extra-packages "$packages" -F "$out/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$out/resources.ap_
android_custom_package=com.htcangelfund.hconnect
PROPS
