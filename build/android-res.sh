#!/usr/bin/env bash
# Called by maven-antrun-plugin in generate-sources:  android-res.sh <basedir> <build-dir>
# - unzips every AAR that maven-dependency-plugin copied to <build-dir>/aar/{main,test}
# - puts each AAR's classes.jar into target/classes (main) or target/test-classes (test)
# - runs Debian's aapt once over the app's res + every AAR's res:
#     R.java for the app and for each AAR package  -> target/generated-sources/aapt
#     binary resources apk for Robolectric           -> target/aapt/resources.ap_
set -euo pipefail
base=$1
out=$2
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework not found: apt-get install android-framework-res" >&2; exit 1; }

app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$base/src/main/AndroidManifest.xml" | head -1)
res_args=(-S "$base/src/main/res")   # first -S wins on duplicates
pkgs=()

unpack() { # <kind> <classes-dest>
  local kind=$1 dest=$2 aar dir pkg
  for aar in "$out/aar/$kind"/*.aar; do
    [ -e "$aar" ] || continue
    dir=${aar%.aar}
    rm -rf "$dir"; mkdir -p "$dir" "$dest"
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$dest"; fi
    if [ "$kind" = main ]; then
      if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
      if [ -n "$pkg" ]; then pkgs+=("$pkg"); fi
    fi
  done
}
unpack main "$out/classes"
unpack test "$out/test-classes"

# Debian's aapt is aapt v1 (Android 10): it does not know the <id name="x"/> shorthand that
# newer AARs use, and its framework-res.apk (API 29) lacks android:lStar (API 31, core >= 1.6).
find "$out/aar/main" -path '*/res/values*/*.xml' -exec sed -i \
  -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
  -e '/<attr name="android:lStar"\s*\/>/d' {} +

extra=$(printf '%s\n' "${pkgs[@]}" | { grep -vx "$app_pkg" || true; } | sort -u | paste -sd: -)
rm -rf "$out/generated-sources/aapt"
mkdir -p "$out/generated-sources/aapt" "$out/aapt"
# -I: Debian's API 29 framework (aapt v1 cannot read android-all's resources.arsc).
# --extra-packages: also write R.java for every AAR package (androidx.fragment.R, ...), same ids.
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  "${res_args[@]}" \
  -I "$framework" \
  -J "$out/generated-sources/aapt" \
  --extra-packages "$extra" \
  -F "$out/aapt/resources.ap_"
