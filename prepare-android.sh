#!/usr/bin/env bash
# Run by the build (maven-antrun-plugin, phase initialize) after maven-dependency-plugin has
# copied the resolved AARs to target/aar-files/main (compile+runtime) and target/aar-files/test (all).
#  1. unzips each AAR to target/aar/<scope>/<name>/ and its classes.jar (+ libs/*.jar) into
#     target/classes (main) or target/test-classes (test), which are on every class path;
#  2. compiles the app's and all main AARs' resources with Debian's aapt (v1) against the
#     API 29 framework-res.apk:
#       target/generated-sources/r/**/R.java  app R + one R per library package (same ids)
#       target/resources.ap_                  binary resources that Robolectric loads
set -euo pipefail
base="$1"; target="$2"
fw=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$fw" ] || { echo "$fw not found: apt-get install android-framework-res" >&2; exit 1; }

unz() { # unz ZIP DESTDIR
  mkdir -p "$2"
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi
}

for scope in main test; do
  case $scope in main) classes="$target/classes";; test) classes="$target/test-classes";; esac
  mkdir -p "$classes" "$target/aar/$scope"
  for f in "$target/aar-files/$scope"/*.aar; do
    [ -e "$f" ] || continue
    # test/ holds every AAR of the test class path; keep only those that main/ does not have
    [ $scope = test ] && [ -e "$target/aar-files/main/$(basename "$f")" ] && continue
    d="$target/aar/$scope/$(basename "$f" .aar)"
    [ -f "$d/.done" ] && [ "$d/.done" -nt "$f" ] && continue
    rm -rf "$d"; unz "$f" "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && unz "$j" "$classes"; done
    # AARs are built for aapt2; spellings in their res/ that aapt v1 rejects:
    #   <id name="x"/>                        -> <item type="id" name="x"/>
    #   <attr format="float" name="android:y"/> (a framework attr "redefined") -> <attr name="android:y"/>
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
        -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' {} +
      # aapt2 lets a layout refer to an id declared further down the file (@id/x); aapt v1 needs @+id/x
      find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    fi
    touch "$d/.done"
  done
  rm -f "$classes/META-INF/MANIFEST.MF"
done

res_args=(); pkgs=()
for aar in "$target"/aar/main/*/; do
  aar="${aar%/}"
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then res_args+=(-S "$aar/res"); fi
  # a library whose R.txt lists symbols has code that reads its own R class
  if [ -s "$aar/R.txt" ]; then
    pkgs+=("$(grep -o 'package="[^"]*"' "$aar/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

gen="$target/generated-sources/r"
rm -rf "$gen"; mkdir -p "$gen"
set -x
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" -A "$base/src/main/assets" \
  -I "$fw" \
  -J "$gen" \
  --extra-packages "$extra" \
  -F "$target/resources.ap_"
