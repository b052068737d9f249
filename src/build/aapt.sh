#!/bin/bash
# Unpacks the support library's AARs, puts their classes on the class path (target/classes,
# target/test-aar/classes for the tests) and makes R from src/main/res and the AARs' res with Debian's aapt.
set -e
target="$1"; gen="$2"
cd "$(dirname "$0")/../.."
mkdir -p "$target/classes" "$target/test-aar/classes" "$gen"
unpack() { # aar folder, classes folder
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        dir="${aar%.aar}"
        if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
            rm -rf "$dir"; mkdir -p "$dir"
            (cd "$dir" && jar xf "$aar")
            [ -f "$dir/classes.jar" ] && (cd "$2" && jar xf "$dir/classes.jar" && rm -rf META-INF)
        fi
    done
}
unpack "$target/aar" "$target/classes"
unpack "$target/test-aar" "$target/test-aar/classes"
args=(); packages=""
for dir in "$target"/aar/*/; do
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && args+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages="$packages${packages:+:}$pkg"
done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -J "$gen" -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
    --extra-packages "$packages" -I /usr/share/android-framework-res/framework-res.apk \
    "${assets[@]}" -F "$target/resources.ap_"
