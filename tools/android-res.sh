#!/usr/bin/env bash
# Android resource + AAR step for a plain-Maven build (no Gradle, no Android SDK).
# Called by exec-maven-plugin in generate-sources:  android-res.sh BASEDIR TARGETDIR
#  - reads target/aar/main.txt and target/aar/test.txt (AAR paths written by dependency:build-classpath)
#  - unpacks each AAR; its classes.jar (and libs/*.jar) go into target/classes (compile + test class path),
#    test-only AARs (e.g. androidx.test:monitor from Robolectric) into target/test-classes
#  - runs aapt v1 over the app res + every AAR res against Debian's API-29 framework-res.apk:
#    R.java for the app package and every library package that has resources, and a resource apk
#  - writes com/android/tools/test_config.properties for Robolectric into target/test-classes
set -euo pipefail
BASE=$1
T=$2
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
command -v "$AAPT" >/dev/null && [ -f "$FW" ] ||
  { echo "android-res.sh: needs 'apt-get install -y aapt android-framework-res'" >&2; exit 1; }

MANIFEST=$BASE/src/main/AndroidManifest.xml
EX=$T/aar/exploded
GEN=$T/generated-sources/aapt
OUT=$T/robolectric
rm -rf "$EX" "$GEN" "$OUT"
mkdir -p "$EX" "$GEN" "$OUT" "$T/classes" "$T/test-classes/com/android/tools"

pkg_of() { sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$1" | head -n 1; }
APP_PKG=$(pkg_of "$MANIFEST")

# build-classpath writes one line, entries separated by ':'
list() { tr ':' '\n' < "$1" | sed '/^$/d'; }
mapfile -t MAIN < <(list "$T/aar/main.txt")
mapfile -t ALL < <(list "$T/aar/test.txt")

RES_ARGS=(-S "$BASE/src/main/res")
PKGS=()
unpack() { # $1 = aar, $2 = class output dir; sets $D
  local aar=$1 dest=$2
  D=$EX/$(basename "$(dirname "$(dirname "$(dirname "$aar")")")")_$(basename "$aar" .aar)
  mkdir -p "$D"
  unzip -q -o "$aar" -d "$D"
  local j
  for j in "$D/classes.jar" "$D"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$dest"; fi
  done
  rm -f "$dest/META-INF/MANIFEST.MF"
  # AGP-era values.xml that aapt v1 rejects: <id name=".."/> shorthand, a format on android: attrs,
  # a fraction (30%) in <dimen>
  if [ -d "$D/res" ]; then
    find "$D/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' \
      -e 's#<dimen name="([^"]+)">(-?[0-9.]+%p?)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#g' {} +
  fi
}

for aar in "${MAIN[@]}"; do
  unpack "$aar" "$T/classes"
  if [ -d "$D/res" ] && [ -n "$(ls -A "$D/res")" ]; then RES_ARGS+=(-S "$D/res"); fi
  # an R class is needed for each library package that declares resources (R.txt not empty)
  if [ -s "$D/R.txt" ]; then
    p=$(pkg_of "$D/AndroidManifest.xml")
    if [ -n "$p" ] && [ "$p" != "$APP_PKG" ] && [[ " ${PKGS[*]:-} " != *" $p "* ]]; then PKGS+=("$p"); fi
  fi
done
for aar in "${ALL[@]}"; do
  [[ " ${MAIN[*]} " == *" $aar "* ]] || unpack "$aar" "$T/test-classes"
done

# aapt v1 cannot resolve a layout's forward @id/ reference (aapt2 can): declare every id that
# the AARs' R.txt lists, in one extra (lowest-precedence) res folder
IDS=$EX/_ids/res/values
mkdir -p "$IDS"
{ echo '<resources>'
  cat "$EX"/*/R.txt 2>/dev/null | awk '$1=="int" && $2=="id" {print $3}' | sort -u |
    sed 's#.*#  <item type="id" name="&"/>#'
  echo '</resources>'; } > "$IDS/aar_ids.xml"
RES_ARGS+=(-S "$EX/_ids/res")

AAPT_CMD=("$AAPT" package -f -m --auto-add-overlay -0 arsc
  -M "$MANIFEST" -I "$FW" "${RES_ARGS[@]}"
  -J "$GEN" -F "$OUT/resources.ap_")
printf '%q ' "${AAPT_CMD[@]}" > "$OUT/aapt-command.txt"
rc=0; "${AAPT_CMD[@]}" 2> "$OUT/aapt-stderr.txt" || rc=$?
cat "$OUT/aapt-stderr.txt" >&2
[ "$rc" -eq 0 ] || { echo "android-res.sh: aapt failed ($rc); command in $OUT/aapt-command.txt" >&2; exit "$rc"; }

# Library R classes. aapt --extra-packages would write a full copy of the (large, non-namespaced)
# R.java for every library package (~2 MB each, ~20 s of javac); instead each library R.<type>
# extends the app's R.<type>, and the JVM resolves the static field in the superclass.
APP_R=$GEN/${APP_PKG//.//}/R.java
sed -i -E 's/public static final class ([A-Za-z_]+) \{/public static class \1 {/' "$APP_R"
TYPES=$(sed -n -E 's/^ *public static class ([A-Za-z_]+) \{.*/\1/p' "$APP_R")
for p in "${PKGS[@]}"; do
  mkdir -p "$GEN/${p//.//}"
  { echo "package $p;"
    echo "public final class R {"
    echo "  private R() {}"
    for t in $TYPES; do echo "  public static final class $t extends $APP_PKG.R.$t { private $t() {} }"; done
    echo "}"; } > "$GEN/${p//.//}/R.java"
done

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP_PKG
EOF
echo "android-res.sh: ${#MAIN[@]} AARs (${#ALL[@]} with test scope), R for $APP_PKG + ${#PKGS[@]} library packages"
