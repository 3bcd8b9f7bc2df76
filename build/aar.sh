#!/usr/bin/env bash
# Unpacks the AARs that Maven copied out (classes into the class outputs, res for aapt), then
# builds R and the resource apk with aapt against Debian's framework-res.
# Arguments: AAR_DIR CLASSES TEST_CLASSES R_SOURCES RESOURCE_APK
set -euo pipefail
aars=$1 classes=$2 test_classes=$3 r_sources=$4 apk=$5
src=$(cd "$(dirname "$0")/.." && pwd)/src/main
mkdir -p "$classes" "$test_classes" "$r_sources"

unpack() { # AAR INTO_CLASSES; leaves the unpacked folder in $out
    out=$aars/unpacked/$(basename "$1" .aar)
    rm -rf "$out" && mkdir -p "$out"
    unzip -qo "$1" -d "$out"
    [ -f "$out/classes.jar" ] && unzip -qo "$out/classes.jar" -d "$2"
    return 0
}

res=() packages=()
for aar in "$aars"/test/*.aar; do unpack "$aar" "$test_classes"; done
for aar in "$aars"/main/*.aar; do
    unpack "$aar" "$classes"
    [ -d "$out/res" ] && res+=(-S "$out/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -n 1)")
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$src/AndroidManifest.xml" -S "$src/res" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$r_sources" \
    --extra-packages "$extra" -F "$apk"
