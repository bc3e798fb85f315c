#!/usr/bin/env bash
# Build step (generate-sources): unpacks the AAR libraries, makes R with Debian's aapt for the app and
# every library package, writes Robolectric's test_config.properties, builds the libChatLib stand-in
# (stubs/chatlib), unpacks the test-only AARs (androidx.test) into test-classes and draws this run's libChatLib keys.
set -euo pipefail
base=$1; out=$2; framework=$3; javahome=$4
mkdir -p "$out/aar" "$out/classes" "$out/generated-sources/r" "$out/test-classes/com/android/tools" "$out/native"
resargs=(); assetargs=(); pkgs=()
for f in "$out"/aar-files/*.aar; do
  name=$(basename "$f" .aar); dir="$out/aar/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"; (cd "$dir" && jar xf "$f")
  fi
  if [ -f "$dir/classes.jar" ] && [ ! -f "$dir/.classes-done" ]; then
    (cd "$out/classes" && jar xf "$dir/classes.jar" && rm -rf META-INF/*.kotlin_module 2>/dev/null || true)
    touch "$dir/.classes-done"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then resargs+=(-S "$dir/res"); fi
  if [ -d "$dir/assets" ]; then assetargs+=(-A "$dir/assets"); fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
done
for f in "$out"/test-aar-files/*.aar; do
  [ -f "$f" ] || continue
  dir="$out/test-aar/$(basename "$f" .aar)"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"; (cd "$dir" && jar xf "$f")
    [ -f "$dir/classes.jar" ] && (cd "$out/test-classes" && jar xf "$dir/classes.jar")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -J "$out/generated-sources/r" \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${resargs[@]}" "${assetargs[@]}" \
  -I "$framework" -F "$out/resources.ap_" --extra-packages "$extra"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=pl.beltavia.chatai
PROPS
gcc -shared -fPIC -O2 -I"$javahome/include" -I"$javahome/include/linux" \
  -o "$out/native/libChatLib.so" "$base/stubs/chatlib/chatlib.c"
if [ ! -f "$out/native/keys.properties" ]; then
  printf 'chatlib.key1=%s\nchatlib.key2=%s\n' "$(head -c 16 /dev/urandom | od -An -tx1 | tr -d ' \n')" \
    "$(head -c 16 /dev/urandom | od -An -tx1 | tr -d ' \n')" > "$out/native/keys.properties"
fi
