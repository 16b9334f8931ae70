#!/usr/bin/env bash
# Unpacks the AARs listed in target/aar.path (classes for javac and Robolectric) and packs
# src/main/res, the manifest and assets with the libraries' res into target/resources.ap_,
# generating the library R classes. The committed R.java stays the app's R.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target gen=target/generated-sources/aapt
rm -rf $t/aar $gen && mkdir -p $t/aar $t/classes $t/test-classes $gen
res=(-S src/main/res) packages=()
for aar in $(tr ':' ' ' < $t/aar.path); do
  dir=$t/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  out=$t/classes
  case "$aar" in */androidx/test/*) out=$t/test-classes ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d $out; fi
  done
  if [ $out = $t/classes ] && [ -d "$dir/res" ]; then
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
rm -f $t/resources.ap_
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J $gen -F $t/resources.ap_
rm $gen/uk/bramelor/app/R.java
test -f $t/resources.ap_
