#!/usr/bin/env bash
# Run by Maven at generate-sources: puts the AARs' classes on the class path and makes R and
# the resource package (manifest, res, assets) with Debian's aapt, for javac and Robolectric.
set -euo pipefail
B=$1; T=$2
AAPT=${AAPT:-aapt}
# a build with nothing new changes no file: a start that is running reads them
STAMP=$T/android.stamp
if [ -f "$STAMP" ] && [ -z "$(find "$0" "$B/src/main/AndroidManifest.xml" "$B/src/main/res" "$B/src/main/assets" \
    "$T"/aar-files "$T"/test-aar-files -newer "$STAMP" 2>/dev/null | head -n1)" ]; then exit 0; fi
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
x() { mkdir -p "$2"; unzip -qo "$1" "${@:3}" -d "$2" >/dev/null 2>&1 || [ $? -eq 11 ]; }
unpack() { # aar, class folder
  local d=$T/aars/$(basename "$1" .aar)
  rm -rf "$d"; x "$1" "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && x "$j" "$2" '*.class' -x 'android/support/v4/app/Watson*'
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES+=(-S "$d/res"); fi
  PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
}
RES=(); PKGS=()
for a in "$T"/aar-files/*.aar; do unpack "$a" "$T/classes"; done
TRES=("${RES[@]}"); TPKGS=("${PKGS[@]}")
for a in "$T"/test-aar-files/*.aar; do [ -f "$a" ] && unpack "$a" "$T/test-classes"; done
RES=("${TRES[@]}"); PKGS=("${TPKGS[@]}")
mkdir -p "$T/generated-sources/r"
ASSETS=(); [ -d "$B/src/main/assets" ] && ASSETS=(-A "$B/src/main/assets")
rm -f "$T/resources.ap_"
"$AAPT" package -f -m --auto-add-overlay -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" "${RES[@]}" \
  "${ASSETS[@]}" -I "$FRAMEWORK_RES" \
  --extra-packages "$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd:)" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" > "$T/aapt.log" 2>&1 \
  || { grep -v 'libpng warning' "$T/aapt.log" >&2; exit 1; }
mkdir -p "$T/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$B/src/main/AndroidManifest.xml" "$T/resources.ap_" \
  > "$T/test-classes/com/android/tools/test_config.properties"
touch "$STAMP"
