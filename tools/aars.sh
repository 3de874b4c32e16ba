#!/usr/bin/env bash
# Build step run by Maven before compiling: unpacks the AARs that maven-dependency-plugin copied
# into target/aar/{main,test}, puts their classes on the class paths, and has Debian's aapt make
# target/resources.ap_ and an R class for the app and for every library package.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
res=(-S src/main/res)
pkgs=()
for kind in main test; do
  out=$t/classes; [ "$kind" = test ] && out=$t/test-classes
  mkdir -p "$out"
  for aar in "$t/aar/$kind"/*.aar; do
    name=$(basename "$aar" .aar)
    # The test folder holds the main AARs too; those are unpacked once, into target/classes.
    [ "$kind" = test ] && [ -f "$t/aar/main/$name.aar" ] && continue
    d=$t/aar/$kind/$name
    rm -rf "$d"; unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      # META-INF stays: kotlinc finds the top-level functions through its .kotlin_module files.
      [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    if [ -d "$d/res" ]; then
      # aapt v1 with the API 29 framework rejects these parts of aapt2-era resources.
      find "$d/res" -maxdepth 1 -type d \( -name '*-v30' -o -name '*-v31' -o -name '*-v3[2-9]' \) -exec rm -rf {} +
      find "$d/res" -name '*.xml' -exec sed -i -e 's|<id name=\("[^"]*"\)\s*/>|<item type="id" name=\1/>|g' -e '/<attr name="android:lStar"\/>/d' {} +
      res+=(-S "$d/res")
    fi
  done
done
mkdir -p "$t/generated-sources/r"
extra=$(printf '%s\n' "${pkgs[@]}" | grep -v '^$' | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" -F "$t/resources.ap_" --extra-packages "$extra"
