#!/usr/bin/env bash
# Build helper run by Maven at generate-sources (see pom.xml):
#  1. unzips the classes of each AAR in target/aars into target/aar-classes, copied afresh into
#     target/classes (tests' AARs into target/test-aar-classes): Maven puts no AAR on a class path;
#  2. lays out target/gen-src, a tree of links to src/main/java and stubs/ without the files on
#     excluded-sources.txt, which javac and kotlinc compile;
#  3. runs Debian's aapt over src/main/res and the AARs' res/ folders: R.java for the app's package
#     and every AAR's package, and target/resources.ap_ for Robolectric.
set -euo pipefail
cd "$(dirname "$0")"
T=target
mkdir -p "$T/aar-classes" "$T/test-aar-classes" "$T/aar-res"

# 1. AAR classes and resources
pkgs=()
res_args=()
for aar in "$T"/aars/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dest="$T/aar-classes"
    case "$name" in androidx.test*) dest="$T/test-aar-classes" ;; esac
    stamp="$T/aar-res/$name.done"
    if [ ! -e "$stamp" ]; then
        tmp=$(mktemp -d)
        unzip -qo "$aar" -d "$tmp"
        [ -f "$tmp/classes.jar" ] && { unzip -qo "$tmp/classes.jar" -d "$dest" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]; }
        for j in "$tmp"/libs/*.jar; do [ -e "$j" ] && { unzip -qo "$j" -d "$dest" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]; }; done
        rm -rf "$T/aar-res/$name"
        if [ -d "$tmp/res" ] && [ -n "$(ls -A "$tmp/res")" ]; then mv "$tmp/res" "$T/aar-res/$name"; fi
        if [ -f "$tmp/AndroidManifest.xml" ]; then
            sed -n 's/.*package="\([^"]*\)".*/\1/p' "$tmp/AndroidManifest.xml" | head -1 > "$T/aar-res/$name.pkg"
        fi
        rm -rf "$tmp"
        touch "$stamp"
    fi
    case "$name" in androidx.test*) continue ;; esac
    [ -d "$T/aar-res/$name" ] && res_args+=(-S "$T/aar-res/$name")
    [ -s "$T/aar-res/$name.pkg" ] && pkgs+=("$(cat "$T/aar-res/$name.pkg")")
done

# target/classes starts from the AAR classes alone, so that no class of an excluded source stays
rm -rf "$T/classes"
cp -a "$T/aar-classes" "$T/classes"

# 2. the source tree less the exclusion list
rm -rf "$T/gen-src"
mkdir -p "$T/gen-src"
cp -rs "$PWD/src/main/java/." "$T/gen-src/"
[ -d stubs ] && cp -rs "$PWD/stubs/." "$T/gen-src/"
while IFS= read -r line || [ -n "$line" ]; do
    line="${line%%#*}"; line="${line%"${line##*[![:space:]]}"}"
    [ -z "$line" ] && continue
    rel="${line#src/main/java/}"; rel="${rel#stubs/}"
    rm -f "$T/gen-src/$rel"
done < excluded-sources.txt

# 3. resources
extra=$(printf '%s\n' com.torletro.beautycircle "${pkgs[@]}" | sort -u | paste -sd: -)
rm -rf "$T/generated-sources/r"
mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay \
    -J "$T/generated-sources/r" \
    -M src/main/AndroidManifest.xml \
    -S src/main/res "${res_args[@]}" \
    -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" \
    -F "$T/resources.ap_"
