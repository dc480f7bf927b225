#!/usr/bin/env bash
# Turns the aar dependencies into something the JVM build can use, then compiles resources with
# Debian's aapt v1. Called by the pom at generate-sources with the build folder as $1.
#  - every aar (copied to $1/aar, test-only ones to $1/aar-test, by maven-dependency-plugin) is
#    unpacked once; its classes.jar and libs/*.jar go into $1/classes (or $1/test-classes)
#  - aapt compiles src/main/res with every aar's res into $1/resources.ap_ and writes an R.java for
#    each library package into $1/generated-sources/r (the app's own R.java is hand-written)
#  - Robolectric finds the compiled resources through com/android/tools/test_config.properties
set -euo pipefail
cd "$(dirname "$0")"
out=$1
classes=$out/classes gen=$out/generated-sources/r
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$classes" "$gen" "$out/test-classes/com/android/tools"

res_args=() packages=()
for aar in "$out"/aar/*.aar "$out"/aar-test/*.aar; do
  dir=${aar%.aar} into=$classes
  # Test-only aars (all of them land in aar-test too) go to test-classes.
  if [[ $aar == "$out"/aar-test/* ]]; then
    [ -f "$out/aar/$(basename "$aar")" ] && continue
    into=$out/test-classes
  fi
  if [ ! -d "$dir" ]; then
    unzip -q -o "$aar" -d "$dir"
    # aapt v1 reads neither the short id form nor attributes newer than its framework (API 29).
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr name="android:lStar"\s*/>##g' {} +
    fi
  fi
  if [ ! -f "$into/.unpacked-$(basename "$dir")" ]; then
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$into" -x 'META-INF/MANIFEST.MF' 'module-info.class'
    done
    touch "$into/.unpacked-$(basename "$dir")"
  fi
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages+=("$pkg")
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$framework" -J "$gen" -F "$out/resources.ap_" --extra-packages "$extra"
rm -f "$gen/com/example/squarechatmobile/R.java"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$(realpath "$out/resources.ap_")
android_merged_manifest=$(realpath src/main/AndroidManifest.xml)
android_custom_package=com.example.squarechatmobile
PROPS
