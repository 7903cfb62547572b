#!/usr/bin/env bash
# Stands in for the Android Gradle plugin: unpacks the AARs' classes onto the class path, makes R
# with Debian's aapt for the app and each library, packs resources and assets into the apk that
# Robolectric reads, and tells Robolectric where the app is.
set -euo pipefail
target=target
rm -rf "$target/aar-res" "$target/r"
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/aar-res" "$target/r"
overlays=() packages=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  unzip -qo "$aar" classes.jar 'libs/*.jar' res/\* AndroidManifest.xml -d "$target/aar-res/$name" 2>/dev/null || true
  for jar in "$target/aar-res/$name"/classes.jar "$target/aar-res/$name"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
  done
  if [ -d "$target/aar-res/$name/res" ]; then
    # Debian's aapt reads no <id/> element and knows no attribute above API 29.
    find "$target/aar-res/$name/res" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' \
      -e '/<attr name="android:lStar"\s*\/>/d' {} +
    overlays+=(-S "$target/aar-res/$name/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$target/aar-res/$name/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${overlays[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
  -J "$target/r" -F "$target/resources.ap_"
javac -nowarn -d "$target/classes" $(find "$target/r" -name R.java)
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=com.mivatra.android
PROPERTIES
