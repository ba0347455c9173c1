#!/bin/bash
# Run by Maven (generate-sources) in target/: unpacks the AARs that copy-dependencies left in
# aars/ (and test-aars/), makes R and the resource apk with Debian's aapt, tells Robolectric where
# they are, and makes the key store of the stub update server. $1: the project's folder.
set -e
rm -rf aar gen stub.p12; mkdir -p aar gen classes test-classes/com/android/tools
S=''; P=''
for f in aars/*.aar; do
  d=aar/$(basename $f .aar); unzip -qo $f -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ ! -f $j ] || unzip -qo $j -d classes -x 'META-INF/*' module-info.class; done
  # aapt1 takes no <id name="x"/> in values
  if [ -d $d/res/values ]; then sed -i 's|<id name="\([^"]*\)" */>|<item type="id" name="\1"/>|g' $d/res/values/*.xml; fi
  if [ -d $d/res ]; then S="$S -S $d/res"; fi
  if [ -s $d/R.txt ]; then P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"; fi
done
for f in test-aars/*.aar; do
  if [ ! -f aars/$(basename $f) ]; then unzip -p $f classes.jar > aar/test.jar; unzip -qo aar/test.jar -d test-classes -x 'META-INF/*'; fi
done
aapt package -f -m --auto-add-overlay -M $1/src/main/AndroidManifest.xml -S $1/src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages ${P#:} -J gen -F resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_custom_package=com.milevel.inkabet_pe\n' \
  $PWD/resources.ap_ $1/src/main/AndroidManifest.xml $PWD/assets > test-classes/com/android/tools/test_config.properties
keytool -genkeypair -alias stub -keyalg RSA -validity 3650 -keystore stub.p12 -storetype PKCS12 -storepass changeit \
  -dname CN=updates.example -ext SAN=dns:updates.example 2>/dev/null
