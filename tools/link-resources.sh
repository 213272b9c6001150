#!/usr/bin/env bash
# Run by Maven (generate-sources). Maven puts no AAR on a class path and there is no Android Gradle
# plugin here, so this does that part of an Android build with Debian's aapt2:
#  - unpacks each AAR's classes.jar and libs/*.jar into target/classes, the class path of every step;
#  - compiles the app's res/ and every AAR's res/ and links them into target/resources.ap_, with the
#    ids of the committed R.java kept (--stable-ids);
#  - writes R.java for the library packages (the app's committed R.java is the one that stays);
#  - writes com/android/tools/test_config.properties, which tells Robolectric where all that is.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
AARS=$T/aars
GEN=$T/generated-sources/r
mkdir -p $T/classes $T/res-compiled "$GEN" $T/robolectric-config/com/android/tools

packages=()
libs=()
for aar in "$AARS"/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$AARS/$name/
  [ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
  if [ ! -f "$T/classes/.unpacked-$name" ]; then
    for jar in "$dir"classes.jar "$dir"libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d $T/classes; fi
    done
    touch "$T/classes/.unpacked-$name"
  fi
  if [ -f "$dir/AndroidManifest.xml" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && packages+=("$pkg")
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    out=$T/res-compiled/$name.zip
    [ -f "$out" ] || aapt2 compile --dir "$dir/res" -o "$out"
    libs+=(-R "$out")
  fi
done

rm -f $T/res-compiled/app.zip
aapt2 compile --dir src/main/res -o $T/res-compiled/app.zip

# The committed R.java's ids, as aapt2 --stable-ids lines (style Theme_X is the resource Theme.X).
awk '
  /public static final class [a-z]+/ { type = $5 }
  /public static int [A-Za-z0-9_]+ = [0-9]+;/ {
    name = $4; value = $6; sub(/;/, "", value)
    if (type == "style") gsub(/_/, ".", name)
    printf "com.melterio.auto:%s/%s = 0x%08x\n", type, name, value
  }' src/main/java/com/melterio/auto/R.java > $T/stable-ids.txt

extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -vx com.melterio.auto | paste -sd: -)
rm -f $T/resources.ap_
aapt2 link -o $T/resources.ap_ -I $T/android-link.jar \
  --manifest src/main/AndroidManifest.xml \
  --stable-ids $T/stable-ids.txt \
  --auto-add-overlay --no-version-vectors \
  --java "$GEN" --extra-packages "$extra" \
  "${libs[@]}" -R $T/res-compiled/app.zip 2> $T/aapt2-link.log \
  || { grep -v "Unknown chunk type" $T/aapt2-link.log >&2; exit 1; }
rm -f "$GEN/com/melterio/auto/R.java"

cat > $T/robolectric-config/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.melterio.auto
PROPS
