#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into $1/aar-files: classes into $1/classes, resources into
# $1/aar/<name>/res; then has Debian's aapt make the R classes of the app and of each library.
set -euo pipefail
T="$1"; ROOT="$(cd "$(dirname "$0")/.." && pwd)"
mkdir -p "$T/classes" "$T/aar" "$T/generated-sources/r"
RES=(); PKGS=""
for aar in "$T"/aar-files/*.aar; do
  name=$(basename "$aar" .aar); dir="$T/aar/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$T/classes"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    RES+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    PKGS="${PKGS:+$PKGS:}$pkg"
  fi
done
ASSETS=(); [ -d "$ROOT/src/main/assets" ] && ASSETS=(-A "$ROOT/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$ROOT/src/main/AndroidManifest.xml" -S "$ROOT/src/main/res" "${RES[@]}" \
  "${ASSETS[@]}" -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$PKGS" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
