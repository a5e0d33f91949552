#!/bin/sh
# Run by Maven before the compile. Fetches the androidx libraries of libs.txt without their
# transitive POMs (those do not resolve from Maven Central), unpacks their classes onto the
# classpath (target/classes; target/test-classes for the test ones) and has Debian's aapt build
# the resource apk that Robolectric loads, with an R class for each library package.
set -e
T=$PWD/target
mkdir -p $T/libs/gen $T/test-classes/com/android/tools
{ echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>libs</artifactId><version>1</version><dependencies>'
  while IFS=: read g a v t s; do
    echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$t</type><scope>${s:-compile}</scope><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
  done < libs.txt
  echo '</dependencies></project>'; } > $T/libs/pom.xml
mvn -q -f $T/libs/pom.xml org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies \
  -Dmdep.useSubDirectoryPerScope=true -DoutputDirectory=$T/libs
cd $T/libs
S= P=
for f in compile/*.?ar test/*.?ar; do
  c=$T/classes; case $f in test/*) c=$T/test-classes;; esac
  case $f in *.jar) unzip -qo $f -d $c; continue;; esac
  d=${f%.aar}; unzip -qo $f -d $d
  unzip -qo $d/classes.jar -d $c
  [ -d $d/res ] && [ $c = $T/classes ] || continue
  # aapt v1 reads neither the <id name=".."/> shorthand nor android:lStar (newer than its framework)
  find $d/res -path '*/values*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' \
    -e 's/"android:lStar"/"android_lStar" format="float"/' {} +
  S="$S -S $d/res" P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
aapt package -f -m --auto-add-overlay -M ../../src/main/AndroidManifest.xml -S ../../src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages ${P#:} -J gen -F $T/agriflow.ap_
rm -f gen/com/example/agriflow/R.java $T/classes/module-info.class $T/test-classes/module-info.class
javac -nowarn -d $T/classes $(find gen -name R.java)
printf "android_resource_apk=$T/agriflow.ap_\nandroid_merged_manifest=$T/../src/main/AndroidManifest.xml\n" \
  > $T/test-classes/com/android/tools/test_config.properties
