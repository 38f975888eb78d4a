#!/usr/bin/env bash
# Android part of the Maven build (run by exec-maven-plugin in generate-sources):
#  1. unzips every AAR that Maven resolved (lists written by dependency:build-classpath, in Maven's
#     resolution order) into target/aar/<groupId path>/<artifactId>/<version>/, and merges each
#     AAR's classes.jar (+ libs/*.jar) into target/classes (main AARs) or target/test-classes
#     (test-only AARs) -- both directories are on the right class paths already;
#  2. runs aapt (Debian 'aapt' 10) over src/main/res + every AAR's res: R.java for the app package
#     and every library package, and a packed resources file target/unifi-resources.ap_;
#  3. writes Robolectric's com/android/tools/test_config.properties pointing at that .ap_.
# Args: <basedir> <build dir> <local maven repo>
set -euo pipefail
base=$1; build=$2; repo=$3
aapt=${AAPT:-aapt}
framework=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
manifest=$base/src/main/AndroidManifest.xml
aardir=$build/aar
rdir=$build/generated-sources/r
apk=$build/unifi-resources.ap_
cfgdir=$build/generated-test-resources/robolectric/com/android/tools
[ -f "$framework" ] || { echo "android-prep: $framework missing: apt-get install aapt android-framework-res" >&2; exit 1; }

pkg_of() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -1; }

# unpack <list file> <classes dest>: sets $dirs to the unpacked folders, in list order
unpack() {
  local list=$1 dest=$2 aar rel dir jar files=()
  dirs=()
  mkdir -p "$dest"
  local force=0; [ -f "$dest/.aar-classes" ] || force=1   # target/classes was wiped: redo all
  [ -s "$list" ] && IFS=':' read -r -a files < "$list" || true
  for aar in "${files[@]}"; do
    [ -n "$aar" ] || continue
    rel=${aar#"$repo"/}
    dir=$aardir/$(dirname "$rel")
    if [ $force = 1 ] || [ ! -f "$dir/.stamp" ] || [ "$aar" -nt "$dir/.stamp" ]; then
      rm -rf "$dir"; mkdir -p "$dir"
      unzip -q -o "$aar" -d "$dir"
      for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then
          unzip -qq -o "$jar" -x 'META-INF/MANIFEST.MF' -d "$dest"
          # a pre-AndroidX AAR (sectioned-recyclerview): rewrite its support-library names
          if unzip -p "$jar" | grep -ac 'android/support/v7/widget/' >/dev/null; then
            unzip -Z1 "$jar" | grep '\.class$' | (cd "$dest" && xargs python3 "$base/tools/jetify.py")
          fi
        fi
      done
      touch "$dir/.stamp"
    fi
    dirs+=("$dir")
  done
  touch "$dest/.aar-classes"
}

unpack "$aardir/main-aars.txt" "$build/classes";      main_dirs=("${dirs[@]}")
unpack "$aardir/test-aars.txt" "$build/test-classes"; test_dirs=("${dirs[@]}")

app_pkg=$(pkg_of "$manifest")
resargs=(-S "$base/src/main/res")   # -S order = precedence: app first, then Maven's order
extra=()
for dir in "${main_dirs[@]}"; do
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then resargs+=(-S "$dir/res"); fi
  # an R class for every library that has resources or an R.txt naming some (as AGP does)
  if [ -s "$dir/R.txt" ] || [ "${resargs[-1]}" = "$dir/res" ]; then
    p=$(pkg_of "$dir/AndroidManifest.xml"); if [ "$p" != "$app_pkg" ]; then extra+=("$p"); fi
  fi
done
extra_csv=$(printf '%s\n' "${extra[@]}" | sort -u | paste -sd: -)

rm -rf "$rdir"; mkdir -p "$rdir" "$cfgdir"
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
"$aapt" package -f -m --auto-add-overlay \
  -M "$manifest" -I "$framework" "${resargs[@]}" "${assets[@]}" \
  --extra-packages "$extra_csv" -J "$rdir" -F "$apk"

cat > "$cfgdir/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_merged_resources=$base/src/main/res
android_merged_assets=$base/src/main/assets
android_resource_apk=$apk
android_custom_package=$app_pkg
PROPS
echo "android-prep: ${#main_dirs[@]} main AARs, ${#test_dirs[@]} test AARs; aapt: $((${#resargs[@]}/2)) res dirs, R.java for $app_pkg + ${#extra[@]} library packages -> $apk"
