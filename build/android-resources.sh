#!/bin/bash
# Unpacks the AAR dependencies onto the class paths and links all Android resources with aapt:
# R classes for the app, com.dorrorix and every library package, and target/resources.ap_ for Robolectric.
set -e
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
unpack() { # $1 folder of .aar files, $2 class output folder
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    dir="$target/aar/unpacked/$(basename "$aar" .aar)"
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
      # aapt2-era forms that aapt1 rejects
      if [ -d "$dir/res" ]; then
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
          -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
          -e 's#(<attr name="android:[^"]*")\s+format="[^"]*"#\1#g' \
          -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
        find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
      fi
    fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/*'
    done
    echo "$dir" >> "$target/aar/$(basename "$2").list"
  done
}
rm -f "$target/aar/classes.list" "$target/aar/test-classes.list"
unpack "$target/aar/main" "$target/classes"
unpack "$target/aar/test" "$target/test-classes"

res=(-S "$base/src/main/res")
packages=com.dorrorix
while read -r dir; do
  [ -d "$dir/res" ] || continue
  res+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  packages="$packages:$pkg"
done < "$target/aar/classes.list"

# The merged manifest: the provider's authority is the one RobotProvider.AUTHORITY holds.
authority=$(sed -n 's/.*String AUTHORITY = "\([^"]*\)".*/\1/p' "$base/src/main/java/com/quadanex/cleanrobot/database/RobotProvider.java")
sed "s/\${robotProviderAuthority}/$authority/" "$base/src/main/AndroidManifest.xml" > "$target/AndroidManifest.xml"

rm -rf "$target/generated-sources/r" && mkdir -p "$target/generated-sources/r"
if ! aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$target/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk \
    "${res[@]}" -A "$base/src/main/assets" --extra-packages "$packages" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" > "$target/aapt.log" 2>&1; then
  cat "$target/aapt.log"
  exit 1
fi
