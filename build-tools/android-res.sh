#!/usr/bin/env bash
# Runs in generate-sources (exec-maven-plugin), cwd = project dir.
# In: target/aar-files/{main,test}/*.aar (maven-dependency-plugin copy-dependencies)
# Out: target/classes            <- classes.jar (+ libs/*.jar) of every main AAR
#      target/test-classes       <- same for test-scope AARs (androidx.test:monitor, ...)
#      target/android/resources.ap_, R.txt  <- aapt (v1) link of app res + all AAR res
#      target/generated-sources/r <- R.java for the app and for every AAR package
#      target/test-classes/com/android/tools/test_config.properties  <- tells Robolectric where they are
set -euo pipefail
PKG="$1"
T=target
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$FW" ] || { echo "need: apt-get install aapt android-framework-res" >&2; exit 1; }

unpack() {  # $1 = dir of .aar files, $2 = where to unzip each AAR, $3 = class output dir
  rm -rf "$2"; mkdir -p "$2" "$3"
  for f in "$1"/*.aar; do
    [ -e "$f" ] || continue
    n=$(basename "$f" .aar)
    [ "$1" != "$T/aar-files/test" ] || [ ! -e "$T/aar-files/main/$n.aar" ] || continue   # test scope lists main AARs too
    unzip -q -o "$f" -d "$2/$n"
    # META-INF/*.kotlin_module must come along: Kotlin finds top-level functions through it
    for j in "$2/$n/classes.jar" "$2/$n"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -q -o "$j" -d "$3"; fi
    done
  done
  rm -f "$3/META-INF/MANIFEST.MF"
}
unpack "$T/aar-files/main" "$T/aar" "$T/classes"
unpack "$T/aar-files/test" "$T/aar-test" "$T/test-classes"

# AAR res -> what aapt v1 accepts
rm -rf "$T/aar-res"
python3 build-tools/prep_res.py "$T/aar" "$T/aar-res" 2> "$T/aar-res.log" || { cat "$T/aar-res.log"; exit 1; }

# the committed R.java keeps its ids: pin them for what src/main/res defines
rm -rf "$T/public-res"
python3 build-tools/public_xml.py src/main/java/${PKG//.//}/R.java src/main/res "$T/public-res/values/public.xml"

# link: app res first (wins on duplicates), then every library
SARGS=(-S src/main/res -S "$T/public-res")
for d in "$T"/aar-res/*/res; do SARGS+=(-S "$d"); done
rm -rf "$T/android"; mkdir -p "$T/android/aapt-java"
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml "${SARGS[@]}" -I "$FW" \
  -J "$T/android/aapt-java" --output-text-symbols "$T/android" \
  -F "$T/android/resources.ap_"

rm -rf "$T/generated-sources/r"
R_SKIP_PACKAGES="$PKG,androidx.recyclerview" python3 build-tools/gen_r.py "$T/android/R.txt" "$PKG" "$T/aar" "$T/generated-sources/r"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/android/resources.ap_
android_custom_package=$PKG
P
