#!/usr/bin/env bash
# Maven не кладе AAR у class path: розпаковуємо їхні класи і робимо R та resources.ap_ через aapt.
set -e
cd "$(dirname "$0")/target"
rm -rf aar/x generated-sources/aapt && mkdir -p aar/x generated-sources/aapt
res=() pkgs=()
for scope in main test; do
  classes=classes; [ $scope = test ] && classes=test-classes
  mkdir -p $classes
  for aar in aar/$scope/*.aar; do
    d=aar/x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $classes
    [ $scope = main ] || continue
    if [ -d "$d/res" ]; then
      sed -i 's/<id name=/<item type="id" name=/' "$d"/res/values*/*.xml
      res+=(-S "$d/res")
    fi
    [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  done
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J generated-sources/aapt -F resources.ap_
