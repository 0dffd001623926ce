#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unzips the aars Maven copied, puts their classes into the
# build output, and runs aapt for R.java (the app and every aar package with resources) and for the
# resource package (manifest, resources, assets) that Robolectric loads.
# The classes of the aars that only the tests use go into the test build output.
# Usage: aapt.sh AAR_DIR R_DIR CLASSES_DIR FRAMEWORK_RES_APK RESOURCE_PACKAGE TEST_AAR_DIR TEST_CLASSES_DIR
set -euo pipefail
aars=$1 rdir=$2 classes=$3 framework=$4 package=$5 test_aars=$6 test_classes=$7
root=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$rdir" "$classes"
res=() packages=()
for aar in "$aars"/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d "$classes"
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
mkdir -p "$test_classes"
for aar in "$test_aars"/*.aar; do
    [ -f "$aars/$(basename "$aar")" ] && continue
    unzip -qo "$aar" classes.jar -d "${aar%.aar}"
    unzip -qo "${aar%.aar}/classes.jar" -d "$test_classes"
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
    -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res[@]}" -A "$root/src/main/assets" \
    -I "$framework" -J "$rdir" -F "$package"
