#!/bin/bash
# Unpacks the AARs onto the class path and makes R (app, base, lib_ad, starts and each AAR's package) with Debian's aapt.
set -e
T=${T:-target}
mkdir -p $T/generated-sources/r $T/classes
args=(); pk=(com.quavatra.base com.quavatra.lib_ad com.quavatra.starts)
for a in $T/aar/*.aar; do
  d=${a%.aar}; rm -rf $d; mkdir -p $d; (cd $d && unzip -qo ../$(basename $a) 'classes.jar' 'res/*' 'AndroidManifest.xml' 2>/dev/null || true)
  [ -f $d/classes.jar ] && (cd $T/classes && unzip -qo ../../$d/classes.jar -x 'META-INF/*')
  [ -d $d/res ] && args+=(-S $d/res)
  if [ -f $d/AndroidManifest.xml ]; then p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1); [ -n "$p" ] && pk+=($p); fi
done
extra=$(IFS=:; echo "${pk[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -J $T/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" ${extra:+--extra-packages $extra} -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.quavatra.yima
P
