#!/bin/bash
# Unpacks the AARs that maven-dependency-plugin copied, puts their classes on the class path
# (target/classes) and runs aapt once over the app's resources and every AAR's resources.
set -euo pipefail
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
gen="$target/generated-sources/r"
mkdir -p "$target/classes" "$target/test-classes" "$target/aar-x" "$gen"
res_args=()
packages=()
for aar in "$target"/aar/*.aar; do
    name="$(basename "$aar" .aar)"
    dir="$target/aar-x/$name"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
    fi
    if [ -f "$dir/classes.jar" ]; then
        (cd "$target/classes" && unzip -qq -o "$dir/classes.jar" -x "META-INF/*" 2>/dev/null || true)
    fi
    for jar in "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then (cd "$target/classes" && unzip -qq -o "$jar" -x "META-INF/*" 2>/dev/null || true); fi
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        pkg="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
        [ -n "$pkg" ] && packages+=("$pkg")
    fi
done
extra="$(IFS=:; echo "${packages[*]}")"
aapt package -f -m --auto-add-overlay --non-constant-id -J "$gen" \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    ${extra:+--extra-packages "$extra"} -F "$target/resources.ap_"
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.teldaria.app.t_forwarder
PROPS
