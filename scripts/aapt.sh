#!/bin/sh
# Unpacks the AARs that maven-dependency-plugin copied into target/aar and makes R with Debian's aapt.
set -e
target="$1"; framework="$2"; base=$(dirname "$0")/..
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/aar-x"
res=""; pkgs="androidx.work:androidx.constraintlayout.widget"
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar); dir="$target/aar-x/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -qo "$aar" 'classes.jar' 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res="$res -S $dir/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" $res \
  $( [ -d "$base/src/main/assets" ] && echo -A "$base/src/main/assets") -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --extra-packages "$pkgs"
