#!/bin/bash
# Build step that Maven runs in generate-sources (pom.xml): puts the classes of each AAR that
# dependency:copy-dependencies left in target/aars into target/classes, then makes R and
# target/resources.ap_ with Debian's aapt.
# Usage: android-build.sh <target folder> <framework-res.apk>
set -e
target=$1
framework=$2
cd "$(dirname "$0")"
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/aar-res"
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    rm -rf "$target/aar-res/$name"
    unzip -q -o "$aar" 'classes.jar' 'res/*' -d "$target/aar-res/$name" 2>/dev/null || true
    if [ -f "$target/aar-res/$name/classes.jar" ]; then
        unzip -q -o "$target/aar-res/$name/classes.jar" -d "$target/classes"
    fi
done
aapt package -f -m --auto-add-overlay \
    -J "$target/generated-sources/r" \
    -M src/main/AndroidManifest.xml \
    -S src/main/res \
    -S "$target/aar-res/play-services-base/res" \
    -S "$target/aar-res/play-services-basement/res" \
    --extra-packages com.google.android.gms.base:com.google.android.gms.common \
    -I "$framework" \
    -F "$target/resources.ap_"
