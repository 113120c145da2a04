#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs copied to target/aar, puts each
# classes.jar's classes on the class path (target/classes), and runs Debian's aapt to make R.java
# for the app and every library with resources, plus the resource apk that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
aars=$target/aar
gen=$target/generated-sources/r
mkdir -p "$gen" "$target/classes/com/android/tools"
res_args=(-S src/main/res)
packages=()
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  # Debian's aapt cannot read these three aapt:attr drawables, and nothing of ours uses them.
  rm -f "$dir"/res/drawable*/avd_show_password.xml "$dir"/res/drawable*/avd_hide_password.xml \
    "$dir"/res/drawable*/design_password_eye.xml
  [ -f "$dir/res/values/values.xml" ] && sed -i '/@drawable\/design_password_eye/d' "$dir/res/values/values.xml"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -qo "$jar" '*.class' -d "$target/classes" 2>/dev/null || [ $? = 11 ] # 11: a jar without classes
  done
  # androidx parts are here for AboutPage's classes only; their resources are not linked
  if [[ $dir != */androidx.* ]] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -M src/main/AndroidManifest.xml "${res_args[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" -F "$target/resources.ap_"
top=$(pwd)
cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_assets=$top/src/main/assets
android_resource_apk=$top/$target/resources.ap_
android_custom_package=de.caltalin.smstalk
PROPS
