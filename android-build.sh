#!/usr/bin/env bash
# Android's part of the build, run by maven-antrun-plugin: android-build.sh FRAMEWORK_RES AAR...
# Each AAR is unpacked into a folder named from its full path (two share a file name), its
# classes.jar into target/classes, and aapt makes R (target/generated-sources/r) and the
# resource apk target/resources.ap_ from the app's res, assets and manifest and the AARs' res.
set -euo pipefail
framework=$1; shift
mkdir -p target/aars target/classes target/generated-sources/r
res=()
for aar in "$@"; do
    dir=target/aars/$(echo "$aar" | tr '/' '_')
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d target/classes -x 'META-INF/*'; fi
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I "$framework" -J target/generated-sources/r -F target/resources.ap_ \
    --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout
