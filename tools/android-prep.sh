#!/usr/bin/env bash
# Android build steps that Maven cannot do by itself; maven-antrun-plugin runs this at 'initialize',
# after maven-dependency-plugin copied the AARs to <target>/aar-files/{main,test}.
#  1. unpack each AAR; its classes.jar and libs/*.jar go into target/classes (main) or
#     target/test-classes (test), which every compiler and surefire have on their class path
#  2. aapt: the libraries' R classes, and the resource APK that Robolectric loads
# Needs: apt-get install -y aapt android-framework-res unzip
set -euo pipefail
base=$1; out=$2
fw=/usr/share/android-framework-res/framework-res.apk
for f in /usr/bin/aapt /usr/bin/unzip "$fw"; do
  [ -e "$f" ] || { echo "missing $f: run 'apt-get install -y aapt android-framework-res unzip'" >&2; exit 1; }
done
# kotlinc sees its own output folder: start it empty so that no stale class clashes with the sources
rm -rf "$out/classes" "$out/test-classes"
for scope in main test; do
  dst=$out/aars/$scope
  [ $scope = main ] && classes=$out/classes || classes=$out/test-classes
  rm -rf "$dst"; mkdir -p "$dst" "$classes"
  for aar in "$out/aar-files/$scope"/*.aar; do
    d=$dst/$(basename "$aar" .aar)
    mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -d "$classes"
    done
  done
done
aars=$out/aars/main; gen=$out/generated-sources/aapt
rm -rf "$gen" "$out/aapt"; mkdir -p "$gen" "$out/aapt"
# The API-29 framework-res has no android:lStar, and old aapt knows only <item type="id" .../>
grep -rl --include='*.xml' 'android:lStar' "$aars" | xargs -r sed -i '/android:lStar/d'
grep -rlE --include='*.xml' '<id name=' "$aars" | xargs -r sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g'
pkgs=(); resargs=()
for man in "$aars"/*/AndroidManifest.xml; do
  d=$(dirname "$man")
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
  pkgs+=("$(tr '\n' ' ' < "$man" | sed -n 's/.*<manifest[^>]*[[:space:]]package="\([^"]*\)".*/\1/p')")
  resargs+=(-S "$d/res")
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$base/src/main/AndroidManifest.xml" -I "$fw" \
  "${resargs[@]}" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$gen" -F "$out/aapt/resources.ap_"
# the app compiles its own committed com/example/R.java
rm -f "$gen/com/example/R.java"
