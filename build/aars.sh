#!/usr/bin/env bash
# Puts the AARs that Maven copied into target/aars on the class paths (their classes.jar and
# libs/*.jar unpacked into target/classes, test-only ones into target/test-classes), links
# src/main/res with the AARs' res through Debian's aapt v1, and writes the R classes and the
# resource package that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-res" "$T/generated-sources/r"
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/aar-res" "$T/generated-sources/r"

unpack() { # aar, class folder
  local tmp; tmp=$(mktemp -d)
  unzip -q -o "$1" -d "$tmp"
  for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
  done
  echo "$tmp"
}

res_args=(-S src/main/res); packages=()
for aar in "$T"/aars/main/*.aar; do
  tmp=$(unpack "$aar" "$T/classes")
  if [ -d "$tmp/res" ] && [ -n "$(ls -A "$tmp/res")" ]; then
    dest="$T/aar-res/$(basename "$aar" .aar)"
    mv "$tmp/res" "$dest"
    # AAPT2's <id name="x"/> is <item type="id" name="x"/> to aapt v1.
    find "$dest" -path '*/values*/*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e 's#</id>#</item>#g' {} +
    res_args+=(-S "$dest")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$tmp/AndroidManifest.xml" | head -1)")
  fi
  rm -rf "$tmp"
done
for aar in "$T"/aars/test/*.aar; do
  [ -f "$T/aars/main/$(basename "$aar")" ] && continue
  rm -rf "$(unpack "$aar" "$T/test-classes")"
done

aapt package -f -m --auto-add-overlay --non-constant-id -I "$FRAMEWORK" -M src/main/AndroidManifest.xml \
  "${res_args[@]}" -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The committed R classes of these packages are the ones compiled; public.xml keeps their numbers.
rm -f "$T"/generated-sources/r/com/oblerex/R.java "$T"/generated-sources/r/androidx/recyclerview/R.java \
  "$T"/generated-sources/r/androidx/coordinatorlayout/R.java

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.oblerex
PROPS
