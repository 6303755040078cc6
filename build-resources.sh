#!/usr/bin/env bash
# Unpacks the AAR libraries (classes onto the class path, res beside the app's), compiles the
# resources with Debian's aapt into R.java and target/app.ap_, and writes the file through which
# Robolectric finds the manifest and the resources.
set -euo pipefail
cd "$(dirname "$0")"
T=${1:-target}
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/generated-sources/r $T/classes $T/test-classes/com/android/tools
res_args=() packages=tw.org.lormevex.morsensor_3
for f in $T/aar-files/test/*.aar; do
  n=$(basename "$f" .aar)
  unzip -qo "$f" -d $T/aar/$n
  out=$T/test-classes
  [ -f $T/aar-files/main/$n.aar ] && out=$T/classes
  [ -f $T/aar/$n/classes.jar ] && unzip -qo $T/aar/$n/classes.jar -d $out -x 'META-INF/*'
  for j in $T/aar/$n/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $out -x 'META-INF/*'; done
  if [ -f $T/aar-files/main/$n.aar ] && [ -s $T/aar/$n/R.txt ]; then
    [ -d $T/aar/$n/res ] && res_args+=(-S $T/aar/$n/res)
    packages+=:$(grep -o 'package="[^"]*"' $T/aar/$n/AndroidManifest.xml | head -1 | cut -d'"' -f2)
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res_args[@]}" \
  -A src/main/assets -J $T/generated-sources/r --extra-packages "$packages" -F $T/app.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$(cd $T && pwd)/app.ap_
android_custom_package=tw.org.lormevex.morsensor_2
PROPS
