#!/bin/sh
# aar-classes.sh OUT_DIR AAR... : unpacks the classes.jar of each AAR into OUT_DIR
set -e
out="$1"; shift
mkdir -p "$out"
tmp=$(mktemp -d)
for aar in "$@"; do
  (cd "$tmp" && jar xf "$aar" classes.jar)
  (cd "$out" && jar xf "$tmp/classes.jar")
  rm -f "$tmp/classes.jar"
done
rm -rf "$tmp" "$out/META-INF/MANIFEST.MF"
