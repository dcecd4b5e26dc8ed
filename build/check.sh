#!/usr/bin/env bash
# Developers' quick check: makes R into its own folder and compiles the whole tree with javac
# (no Maven), writing every error to <dir>/errors.txt. Usage: build/check.sh <dir> [pattern]
# prints the count, and the errors of files whose path matches pattern.
set -uo pipefail
dir=${1:?dir}; pat=${2:-.}
cd "$(dirname "$0")/.."
mkdir -p "$dir/classes"
[ -f /tmp/maincp.txt ] || { echo "run mvn once: /tmp/maincp.txt missing"; exit 1; }
rm -rf "$dir/r" && mkdir -p "$dir/r"
res=(-S src/main/res); pk=()
for a in target/aars/*/; do [ -d "$a/res" ] && res+=(-S "$a/res"); p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$a/AndroidManifest.xml" | head -1); [ -n "$p" ] && pk+=("$p"); done
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${pk[*]}")" -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J "$dir/r" > "$dir/aapt.txt" 2>&1 || { echo "AAPT FAILED"; cat "$dir/aapt.txt"; }
find src/main/java stubs/java "$dir/r" -name '*.java' > "$dir/srcs.txt"
javac -nowarn -encoding UTF-8 -Xmaxerrs 100000 -proc:none -d "$dir/classes" -cp "target/classes:$(cat /tmp/maincp.txt)" @"$dir/srcs.txt" > "$dir/errors.txt" 2>&1
echo "total errors: $(grep -c ': error:' "$dir/errors.txt")"
grep -A4 -E "$pat" "$dir/errors.txt" | grep -v '^--$' | head -c 25000
