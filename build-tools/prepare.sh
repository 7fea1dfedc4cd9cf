#!/usr/bin/env bash
# Build step run by Maven (generate-sources): links the app's and the AARs' resources with Debian's aapt
# into R and target/resources.ap_, unpacks the AARs' classes into target/classes, and builds the
# native stand-in (stubs/native) with gcc into target/native.
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aars
gen=$target/generated-sources/r
mkdir -p "$gen" "$target/classes" "$target/native"

# the AARs that Maven copied to aar-files, each unpacked once into aars/<name>
for file in "$target"/aar-files/*.aar; do
    dir=$aars/$(basename "$file" .aar)
    [ -d "$dir" ] || { mkdir -p "$dir" && unzip -qo "$file" -d "$dir"; }
done

res_args=() packages=()
for aar in "$aars"/*/; do
    if [ -d "$aar/res" ]; then
        # aapt 1 rejects three things of newer library resources: fix the unpacked copies
        grep -rlE '<id name=|<attr format="[^"]*" name="android:|"@id/' "$aar/res" | while read -r f; do
            sed -i -E 's#<id name="([^"]*)"[^/]*/>#<item type="id" name="\1"/>#g;
                       s#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' "$f"
            case "$f" in */res/layout*) sed -i 's#"@id/#"@+id/#g' "$f";; esac
        done || true
        res_args+=(-S "$aar/res")
        packages+=("$(grep -o 'package="[^"]*"' "$aar/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
    for jar in "$aar"/classes.jar "$aar"/libs/*.jar; do
        if [ -f "$jar" ]; then (cd "$target/classes" && unzip -qo "$jar"); fi
    done
done

assets=()
[ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res_args[@]}" \
    "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$gen" -F "$target/resources.ap_"

javac_path=$(readlink -f "$(command -v javac)")
jdk=${javac_path%/bin/javac}
gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -o "$target/native/libipcamera.so" \
    "$root/stubs/native/ipcamera.c" -lpthread
