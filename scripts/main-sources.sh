#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources: copies src/main/java into target/main-sources, less
# the files named in pom.xml's exclude list (paths relative to src/main/java, one a line, # comments).
# kapt, kotlinc and javac compile that copy; the Kotlin Maven plugin has no exclude option of its own.
set -euo pipefail
SRC=$1; OUT=$2; EXCLUDES=$3
declare -A skip=()
while IFS= read -r line; do
  line=${line%%#*}; line=$(echo "$line" | xargs)
  [ -n "$line" ] || continue
  [ -f "$SRC/$line" ] || { echo "main-sources: excluded file not found: $line" >&2; exit 1; }
  skip[$line]=1
done <<< "$EXCLUDES"
rm -rf "$OUT"; mkdir -p "$OUT"
n=0
while IFS= read -r -d '' f; do
  rel=${f#"$SRC"/}
  [ -n "${skip[$rel]:-}" ] && continue
  mkdir -p "$OUT/$(dirname "$rel")"; cp -p "$f" "$OUT/$rel"; n=$((n+1))
done < <(find "$SRC" -type f -print0)
echo "main-sources: $n files in the build, ${#skip[@]} excluded"
