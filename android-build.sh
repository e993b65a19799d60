#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the classes of the AARs that the dependency plugin copied
# into target/aars (target/test-aars for the tests) on the classpath, and compiles the app's
# resources with the libraries' through Debian's aapt into R classes and target/resources.ap_,
# the resource package that Robolectric reads.
set -eu
shopt -s nullglob
cd "$(dirname "$0")"
t=target
res=()
packages=()

unpack() { # $1: folder of AARs, $2: classes folder
    mkdir -p "$2"
    for aar in "$1"/*.aar; do
        d=$t/aar/$(basename "$aar" .aar)
        rm -rf "$d" && mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do
            unzip -q -o "$jar" -d "$2"
        done
        if [ "$1" = "$t/aars" ]; then
            if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then res+=(-S "$d/res"); fi
            if [ -s "$d/R.txt" ]; then
                packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
            fi
        fi
    done
}

unpack $t/aars $t/classes
unpack $t/test-aars $t/test-classes

mkdir -p $t/generated-sources/r
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -S src/main/res "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $t/generated-sources/r -F $t/resources.ap_ \
    --extra-packages "$extra"
