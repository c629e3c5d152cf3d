#!/bin/sh
# Puts the AARs that Maven copied into target/aar on the class path and makes R with Debian's aapt.
# Each AAR's classes.jar is unpacked beside the compiled classes (test-only AARs beside the
# compiled tests); src/main/res, src/test/res and the AARs' res folders make com.lormerel.rapklash.R,
# the R classes of every AAR package that has resources, and the resource apk that Robolectric
# reads through com/android/tools/test_config.properties.
set -e
target=$1
framework=$2
res="-S src/main/res -S src/test/res"
packages=""
for aar in "$target"/aar/main/*.aar "$target"/aar/test/*.aar; do
    dir=${aar%.aar}
    unzip -qo "$aar" -d "$dir"
    case "$aar" in
        */aar/main/*) classes="$target/classes" ;;
        *) classes="$target/test-classes" ;;
    esac
    mkdir -p "$classes"
    unzip -qo "$dir/classes.jar" -d "$classes"
    [ -d "$dir/res" ] && res="$res -S $dir/res"
    if [ -s "$dir/R.txt" ]; then
        package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        packages="$packages${packages:+:}$package"
    fi
done
mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $res -I "$framework" \
    -J "$target/generated-sources/r" --extra-packages "$packages" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.lormerel.rapklash
PROPS
