#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AAR dependencies that
# maven-dependency-plugin copied into target/aar, puts their classes on the class paths,
# and runs aapt to make the R classes and the resource table (target/resources.ap_)
# that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
GEN=$T/generated-sources/r
mkdir -p $T/aar-x $T/classes $T/test-classes $T/test-libs $GEN src/main/assets
res=()
pkgs=(com.drarivex.core com.drarivex.shared com.drarivex.contentbase com.drarivex.game
      com.drarivex.game.shared com.drarivex.game.talent com.drarivex.inappvoting)
for aar in $T/aar/*.aar; do
    n=$(basename "$aar" .aar)
    d=$T/aar-x/$n
    dest=$T/classes
    case $n in androidx.test.*) dest=$T/test-libs ;; esac
    if [ ! -f "$d/.done" ]; then
        rm -rf "$d"; unzip -q -o "$aar" -d "$d"
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -f "$jar" ] || continue
            unzip -q -o "$jar" -d "$dest" -x 'META-INF/*' || [ $? -eq 11 ]
        done
        touch "$d/.done"
    fi
    [ -d "$d/res" ] && res+=(-S "$d/res")
    pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -n "$pkg" ] && [ -d "$d/res" ] && pkgs+=("$pkg")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J $GEN -F $T/resources.ap_ --extra-packages "$extra"
# The first commit holds the app package's Manifest class itself.
rm -f $GEN/com/drarivex/talent/croatia/Manifest.java
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.drarivex.talent.croatia
PROPS
