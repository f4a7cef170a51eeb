#!/bin/bash
# Run by Maven (pom.xml) before compiling: unzips the AARs that it copied to target/aar, puts their
# classes.jar in target/classes, and links their resources with the app's through Debian's aapt2:
# R.java for the app and every AAR's package, target/app.ap_ and Robolectric's test_config.properties.
set -e
t=target
rm -rf $t/res $t/generated-sources/r
mkdir -p $t/res $t/generated-sources/r $t/test-classes/com/android/tools
paketi=() biblioteki=()
for a in $t/aar/*.aar; do
  d=$t/res/$(basename $a .aar)
  unzip -qo $a -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $t/classes
  paketi+=($(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2))
  if [ -d $d/res ]; then aapt2 compile --dir $d/res -o $d.zip; biblioteki+=($d.zip); fi
done
aapt2 compile --dir src/main/res -o $t/res/app.zip
aapt2 link -o $t/app.ap_ -I /usr/share/android-framework-res/framework-res.apk \
  --manifest src/main/AndroidManifest.xml --java $t/generated-sources/r --auto-add-overlay \
  --extra-packages $(IFS=:; echo "${paketi[*]}") "${biblioteki[@]}" -R $t/res/app.zip
cat > $t/test-classes/com/android/tools/test_config.properties <<KRAJ
android_resource_apk=$PWD/$t/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.galvovik.systemultracleanse
KRAJ
