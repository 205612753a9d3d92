#!/bin/sh
# Вызывается Maven (generate-sources): распаковывает AAR-библиотеки, собирает ресурсы aapt-ом
# и пишет настройки ресурсов для Robolectric.
set -e
T=$PWD/target
mkdir -p $T/classes $T/gen $T/test-classes/com/android/tools
RES="-S src/main/res"
PKGS=""
for aar in $T/aars/*.aar; do
    d=${aar%.aar}
    rm -rf $d && unzip -q -o $aar -d $d
    [ -f $d/classes.jar ] && unzip -q -o $d/classes.jar -d $T/classes
    if [ -d $d/res ]; then
        RES="$RES -S $d/res"
        PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $RES \
    --extra-packages ${PKGS#:} -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk -J $T/gen -F $T/resources.ap_
javac -nowarn -d $T/classes $(find $T/gen -name R.java)
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=ru.quaretia.quaretia
P
