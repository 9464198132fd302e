#!/usr/bin/env bash
# Android build step that Maven has no plugin for (run by pom.xml, generate-sources):
# unpacks the AAR libraries, puts their classes on the class path (target/classes; test-only ones
# in target/test-aar-classes) and links the resources with Debian's aapt into the R classes and
# target/resources.ap_, which Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aar-unpacked generated-sources/r test-aar-classes
mkdir -p classes test-aar-classes generated-sources/r
res=()
pkgs=()
for aar in aar-all/*.aar; do
  name=$(basename "$aar" .aar)
  dir=aar-unpacked/$name
  mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  out=classes
  [ -f "aar/$name.aar" ] || out=test-aar-classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/*'
  done
  if [ "$out" = classes ] && [ -d "$dir/res" ]; then
    # aapt 1 reads ids declared as <item type="id">, not <id>.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    res+=(-S "$dir/res")
  fi
  if [ "$out" = classes ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" -F resources.ap_
