#!/usr/bin/env bash
# What Android's build does before javac, run by pom.xml: unpacks the AARs that Maven copied to
# target/aar, puts their classes in target/classes, links the app's res/ with theirs through
# Debian's aapt into target/resources.apk and the R classes, and points Robolectric at that apk.
set -euo pipefail
t=$PWD/target
res=(-S src/main/res)
packages=()
mkdir -p "$t/classes" "$t/r" "$t/test-classes/com/android/tools"
for aar in "$t"/aar/*.aar; do
  d=${aar%.aar}
  mkdir -p "$d" && (cd "$d" && jar xf "$aar")
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then (cd "$t/classes" && jar xf "$j"); fi
  done
  # support-compat 28's attrs clash with androidx.core's; its R names all exist in the others
  if [ -d "$d/res" ] && [[ $d != */support-compat-* ]]; then res+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"); fi
done
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -M src/main/AndroidManifest.xml "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -F "$t/resources.apk" -J "$t/r"
javac --release 8 -nowarn -d "$t/classes" $(find "$t/r" -name R.java)
echo "android_resource_apk=$t/resources.apk" > "$t/test-classes/com/android/tools/test_config.properties"
