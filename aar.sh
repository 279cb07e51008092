#!/usr/bin/env bash
# Build step (run by the pom in generate-sources): unpacks the AARs that maven-dependency-plugin
# copied into target/aar, puts their classes into target/classes, and compiles their resources
# together with the app's through aapt into target/generated-sources/r and target/resources.ap_.
# $1: the framework resources that aapt links against.
set -eu
cd "$(dirname "$0")"
mkdir -p target/classes target/generated-sources/r
res=(-S src/main/res) packages=()
for aar in target/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir"
  (cd "$dir" && jar xf "../${aar##*/}")
  for classes in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$classes" ] && (cd target/classes && jar xf "../../$classes")
  done
  if [ -n "$(find "$dir/res" -type f 2>/dev/null)" ]; then
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
rm -rf target/classes/META-INF
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$1" \
  -J target/generated-sources/r -F target/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" "${res[@]}"
