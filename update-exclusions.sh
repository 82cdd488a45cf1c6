#!/usr/bin/env bash
# Re-computes excluded-sources.txt: starts from every source under src/main/java and stubs/,
# builds, moves each file that fails to compile onto the list, and builds again until the build
# passes; with --retry it then tries the listed files once more against what compiled. Files that must stay out
# whatever happens are listed in excluded-always.txt.
set -uo pipefail
cd "$(dirname "$0")"
bad=$(mktemp); keep=$(mktemp); : > "$bad"; : > "$keep"
[ -f excluded-always.txt ] && grep -v '^#' excluded-always.txt | sed '/^$/d' > "$keep"

# build with the files of $1 left out; prints the failing files (empty when the build passes)
failing() {
    { echo "# Sources left out of the build: one path a line. See README.md."; sort -u "$1"; } > excluded-sources.txt
    local log; log=$(mktemp)
    if mvn -q -B -o compile > "$log" 2>&1; then rm -f "$log"; return 0; fi
    grep -oE '(file://)?[^ ]*/target/gen-src/[^ :]+\.(java|kt)' "$log" | sed -E 's|^file://||; s|.*/target/gen-src/||' | sort -u |
        while read -r rel; do
            if [ -e "src/main/java/$rel" ]; then echo "src/main/java/$rel"; elif [ -e "stubs/$rel" ]; then echo "stubs/$rel"; fi
        done
    grep -qE '/target/gen-src/' "$log" || { grep -E 'ERROR' "$log" | head -20 >&2; echo "?"; }
    rm -f "$log"
}

cat "$keep" > "$bad"
for i in $(seq 1 40); do
    new=$(failing "$bad")
    [ -z "$new" ] && { echo "pass $i: build passes"; break; }
    [ "$new" = "?" ] && { echo "build fails with no file named"; exit 1; }
    echo "pass $i: $(echo "$new" | wc -l) more files fail"
    echo "$new" >> "$bad"
done
# second round: the listed files again, against what compiled; a failure among the compiled
# files takes the whole round back
[ "${1:-}" = --retry ] || { echo "$(grep -vc '^#' excluded-sources.txt) excluded"; rm -f "$bad" "$keep"; exit 0; }
retry=$(mktemp); sort -u "$bad" | grep -vxF -f "$keep" > "$retry"
base=$(mktemp); cp "$bad" "$base"
cur=$(mktemp); cat "$keep" > "$cur"
for i in $(seq 1 40); do
    new=$(failing "$cur")
    [ -z "$new" ] && { echo "round 2, pass $i: build passes"; break; }
    ours=$(echo "$new" | grep -xF -f "$retry")
    if [ -z "$ours" ] || [ "$new" = "?" ]; then cp "$base" "$cur"; failing "$cur" >/dev/null; echo "round 2 given up"; break; fi
    echo "round 2, pass $i: $(echo "$ours" | wc -l) more files fail"
    echo "$ours" >> "$cur"
done
echo "$(grep -vc '^#' excluded-sources.txt) excluded"
rm -f "$bad" "$keep" "$retry" "$base" "$cur"
