#!/bin/bash
# Run by Maven: links all resources with Debian's aapt and unpacks the AARs' classes.
set -e
cap=node_modules/@capacitor/android/capacitor/src/main
mkdir -p target/aar target/generated-sources/r target/classes
res="-S src/main/res -S $cap/res"
packages=com.getcapacitor.android
for aar in target/aars/*.aar; do
    dir=target/aar/$(basename $aar)
    unzip -qo $aar -d $dir
    unzip -qo $dir/classes.jar -d target/classes
    if [ -d $dir/res ]; then
        # aapt 1 wants <item type="id"> where newer AARs write <id>.
        find $dir/res -name values.xml -exec sed -i 's/<id name=/<item type="id" name=/' {} +
        res+=" -S $dir/res"
    fi
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml)
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
    $res -A src/main/assets -A $cap/assets -J target/generated-sources/r -F target/app.apk --extra-packages $packages
