#!/bin/bash
# Build step run by Maven (exec-maven-plugin): unzips the aar dependencies that
# maven-dependency-plugin copied to target/aars/<scope>, puts the classes of their classes.jar on
# the classpath of that scope, and for "main" makes both R classes and target/resources.ap_ with
# aapt from src/main/res and the aars' res. Maven can't unpack aars itself.
#   build/resources.sh main <framework-res.apk>
#   build/resources.sh test
set -e
cd "$(dirname "$0")/.."
scope=$1
target=$PWD/target
if [ "$scope" = main ]; then classes=$target/classes; else classes=$target/test-classes; fi
mkdir -p "$classes" "$target/aar"
res_args=()
packages=com.prinetor.proexp.proexpsdk
for aar in "$target"/aars/"$scope"/*.aar; do
    dir=$target/aar/$(basename "$aar" .aar)
    rm -rf "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d "$classes"
    fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    # The androidx aars' resources clash with the support library's: only their R class is made.
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && [[ $package != androidx.* ]]; then
        res_args+=(-S "$dir/res")
    fi
    [ -n "$package" ] && packages=$packages:$package
done

if [ "$scope" = main ]; then
    rm -rf "$target/generated-sources/r"
    mkdir -p "$target/generated-sources/r"
    aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
        -A src/main/assets -I "$2" -J "$target/generated-sources/r" \
        --extra-packages "$packages" -F "$target/resources.ap_"
else
    mkdir -p "$classes/com/android/tools"
    cat > "$classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.prinetor.lakings
EOF
fi
