#!/usr/bin/env bash
# Re-computes excluded-sources.txt: starts from every source under src/main/java and stubs/,
# builds, moves each file that fails to compile onto the list, and builds again until the build
# passes. Files that must stay out whatever happens are listed in excluded-always.txt.
set -uo pipefail
cd "$(dirname "$0")"
all=$(mktemp); bad=$(mktemp)
{ git ls-files -co --exclude-standard src/main/java stubs | grep -E '\.(java|kt)$'; } | sort -u > "$all"
: > "$bad"
[ -f excluded-always.txt ] && grep -v '^#' excluded-always.txt | sed '/^$/d' >> "$bad"
for i in $(seq 1 40); do
    { echo "# Sources left out of the build: one path a line. See README.md."; sort -u "$bad"; } > excluded-sources.txt
    log=$(mktemp)
    mvn -q -B -o compile > "$log" 2>&1 && { echo "pass $i: build passes, $(sort -u "$bad" | wc -l) excluded"; rm -f "$log"; break; }
    new=$(grep -oE '(file://)?[^ ]*/target/gen-src/[^ :]+\.(java|kt)' "$log" | sed -E 's|^file://||; s|.*/target/gen-src/||' | sort -u |
          while read -r rel; do
              if [ -e "src/main/java/$rel" ]; then echo "src/main/java/$rel"; elif [ -e "stubs/$rel" ]; then echo "stubs/$rel"; fi
          done)
    if [ -z "$new" ]; then echo "pass $i: build fails with no file named:"; grep -E 'ERROR|error' "$log" | head -20; rm -f "$log"; exit 1; fi
    echo "pass $i: $(echo "$new" | wc -l) more files fail"
    echo "$new" >> "$bad"
    rm -f "$log"
done
rm -f "$all" "$bad"
