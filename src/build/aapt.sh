#!/bin/bash
# Packs the app's resources with Debian's aapt (1), as the pom's generate-sources step.
# Usage: aapt.sh <target dir> <app res dir> <manifest> <app package>
# - unpacks each AAR that the pom copied to target/aars/{main,test} into target/aar/<name>;
# - writes target/AndroidManifest.xml (the manifest with ${applicationId} filled in, which
#   Robolectric reads) and a copy for aapt without the attributes that API 29's framework-res
#   lacks;
# - mends the AARs' values for aapt 1: <id name="x"/> becomes <item name="x" type="id"/>, and
#   android:X attributes unknown to framework-res become local android_X ones;
# - runs aapt over the app's res and every AAR's res: target/resources.ap_ and the R.java of the
#   app and of each library with resources, under target/generated-sources/r.
set -euo pipefail
t=$1; res=$2; manifest=$3; pkg=$4
fw=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar" "$t/aar-fix" "$t/generated-sources/r"
mkdir -p "$t/aar/main" "$t/aar/test" "$t/generated-sources/r"
for scope in main test; do
  for f in "$t/aars/$scope"/*.aar; do
    [ -e "$f" ] || continue
    unzip -qo "$f" -d "$t/aar/$scope/$(basename "$f" .aar)"
  done
done

# android attributes that API 29's framework knows
aapt dump resources "$fw" | sed -n 's/.* android:attr\/\([A-Za-z0-9_]*\):.*/\1/p' | sort -u > "$t/aapt-fw-attrs.txt"
unknown() { grep -ho 'android:[A-Za-z0-9_]*' "$@" 2>/dev/null | sed 's/android://' | sort -u \
  | comm -23 - "$t/aapt-fw-attrs.txt"; }

sed "s/\${applicationId}/$pkg/g" "$manifest" > "$t/AndroidManifest.xml"
mkdir -p "$t/aapt"
cp "$t/AndroidManifest.xml" "$t/aapt/AndroidManifest.xml"
for a in $(unknown "$t/AndroidManifest.xml"); do
  sed -i -E "s/\s*android:$a=\"[^\"]*\"//g" "$t/aapt/AndroidManifest.xml"
done

args=(-S "$res")
extra=()
for d in "$t/aar/main"/*/; do
  [ -d "$d/res" ] || continue
  args+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    extra+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
  vals=$(ls -d "$d"/res/values*/ 2>/dev/null || true)
  [ -n "$vals" ] || continue
  # shellcheck disable=SC2086
  for f in $(grep -l '<id name=' $(find $vals -name '*.xml') 2>/dev/null || true); do
    sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g' "$f"
  done
  # shellcheck disable=SC2086
  for a in $(unknown $(find $vals -name '*.xml')); do
    # shellcheck disable=SC2086
    for f in $(grep -l "android:$a\"" $(find $vals -name '*.xml')); do
      sed -i -E "s#<attr name=\"android:$a\"[[:space:]]*/>#<attr name=\"android_$a\" format=\"float\"/>#g; s#\"android:$a\"#\"android_$a\"#g" "$f"
    done
  done
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$t/aapt/AndroidManifest.xml" "${args[@]}" \
  --extra-packages "$(IFS=:; echo "${extra[*]}")" \
  -I "$fw" -F "$t/resources.ap_" -J "$t/generated-sources/r"
