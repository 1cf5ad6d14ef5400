#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that Maven copied to target/aar/<scope>, puts
# their classes on the class path (test-scope ones in target/test-libs, which surefire adds), and makes R for the app
# and each library package, with the resource apk Robolectric reads, in one aapt run.
set -euo pipefail
framework=$1
t=target
rm -rf $t/aar-x $t/generated-sources/r
mkdir -p $t/aar-x $t/classes $t/test-libs $t/generated-sources/r
res=(-S src/main/res)
pkgs=()
for scope in compile runtime test; do
  [ -d $t/aar/$scope ] || continue
  dest=$t/classes
  [ $scope = test ] && dest=$t/test-libs
  for aar in $t/aar/$scope/*.aar; do
    x=$t/aar-x/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$x"
    for jar in "$x"/classes.jar "$x"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d $dest -x 'META-INF/*' || [ $? = 11 ]; fi
    done
    if [ $scope != test ] && [ -n "$(ls -A "$x"/res 2>/dev/null)" ]; then
      res+=(-S "$x"/res)
      pkgs+=("$(grep -o 'package="[^"]*"' "$x"/AndroidManifest.xml | head -1 | cut -d'"' -f2)")
    fi
  done
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" \
  -A src/main/assets -I "$framework" -J $t/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/resources.ap_
