#!/bin/sh
# Called by the build with the target folder and every resolved AAR: unpacks each AAR's classes
# into target/classes, then compiles the app's resources with the AARs' into R and target/res.apk.
set -e
target=$1; shift
work=$target/aar
rm -rf "$work"; mkdir -p "$work" "$target/classes" "$target/r"
res=""; packages=""; n=0
for aar in "$@"; do
    n=$((n + 1))
    unzip -qo "$aar" -d "$work/$n"
    [ -f "$work/$n/classes.jar" ] && unzip -qo "$work/$n/classes.jar" -d "$target/classes" -x 'META-INF/*'
    [ -d "$work/$n/res" ] && res="$res -S $work/$n/res"
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/$n/AndroidManifest.xml" | head -n 1)
    [ -n "$package" ] && packages="$packages${packages:+:}$package"
done
aapt p -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk -J "$target/r" -F "$target/res.apk" \
    --extra-packages "$packages"
javac -nowarn -d "$target/classes" $(find "$target/r" -name '*.java')
