#!/usr/bin/env bash
# Ressourcen-Schritt des Builds (generate-sources): entpackt die AARs, legt ihre Klassen auf den
# Klassenpfad, linkt alle res/ mit Debians aapt zu einem Ressourcen-APK fuer Robolectric und
# erzeugt die R-Klassen der Bibliotheken. Das R der App bleibt das eingecheckte.
set -euo pipefail
cap="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
t="$base/target"
fw=/usr/share/android-framework-res/framework-res.apk
gen="$t/generated-sources/aapt"
rm -rf "$gen" "$t/aar-x" "$t/assets"
mkdir -p "$gen" "$t/aar-x" "$t/classes" "$t/test-classes/com/android/tools" "$t/assets"

res=(-S "$base/src/main/res" -S "$cap/res")
pkgs=(com.getcapacitor.android)
for aar in "$t"/aar/*.aar "$t"/aar-test/*.aar; do
  name="$(basename "$aar" .aar)"
  d="$t/aar-x/$name"
  [ -d "$d" ] && continue
  unzip -q -o "$aar" -d "$d"
  # Klassen der Test-AARs (Robolectric) nur auf den Test-Klassenpfad
  out="$t/classes"
  case "$aar" in "$t"/aar-test/*) out="$t/test-classes" ;; esac
  for jar in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
  done
  case "$aar" in "$t"/aar-test/*) continue ;; esac
  pkg="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  [ -n "$pkg" ] && pkgs+=("$pkg")
  if [ -d "$d/res" ]; then
    # aapt v1 kennt aapt2s <id name="x"/> nicht
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' {} +
    # android:lStar gibt es erst ab API 31; framework-res ist aelter
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i '/<attr name="android:lStar"\s*\/>/d' {} +
    res+=(-S "$d/res")
  fi
done

cp -r "$base/src/main/assets/." "$t/assets/"
cp -r "$cap/assets/." "$t/assets/"

extra="$(IFS=:; echo "${pkgs[*]}")"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" "${res[@]}" -A "$t/assets" -I "$fw" \
  -J "$gen" --extra-packages "$extra" -F "$t/resources.ap_"

# Die IDs des eingecheckten R.java muessen die sein, die aapt vergibt.
own="$gen/de/evnoto/tsdeos/R.java"
fail=0
cls=""
while IFS= read -r line; do
  if [[ "$line" =~ static\ final\ class\ ([a-z_]+) ]]; then cls="${BASH_REMATCH[1]}"; fi
  if [[ "$line" =~ static\ int\ ([A-Za-z_0-9]+)\ =\ (0x[0-9a-f]+) ]]; then
    f="${BASH_REMATCH[1]}"; want="${BASH_REMATCH[2]}"
    got="$(awk -v c="$cls" -v f="$f" '$0 ~ "class " c " " {in_c=1} in_c && $0 ~ "int " f "=" {sub(/.*=/, ""); sub(/;.*/, ""); print; exit}' "$own")"
    if [ -n "$got" ] && [ "$got" != "$want" ]; then
      echo "R.$cls.$f: R.java sagt $want, aapt vergibt $got" >&2; fail=1
    fi
  fi
done < "$base/src/main/java/de/evnoto/tsdeos/R.java"
rm -f "$own"
[ "$fail" = 0 ] || exit 1

# Der Code von androidx.core liest den entfernten Index von android:lStar.
core="$gen/androidx/core/R.java"
if [ -f "$core" ] && ! grep -q ColorStateListItem_android_lStar "$core"; then
  sed -i -E 's#(public static (final )?int ColorStateListItem_lStar ?= ?([0-9]+);)#\1\n        public static \2int ColorStateListItem_android_lStar = \3;#' "$core"
fi

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
android_custom_package=de.evnoto.tsdeos
PROPS
