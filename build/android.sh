#!/usr/bin/env bash
# Android steps of the Maven build (generate-sources): unpacks the AARs onto the class path, makes
# the R classes and the resource table with aapt, compiles the AesCCM JNI library for this machine
# and tells Robolectric where the manifest and resources are.
# Arguments: the build directory, framework-res.apk, the JDK home.
set -euo pipefail
target=$1 framework=$2 jdk=$3
base=$(cd "$target/.." && pwd)
aar=$target/aar
rm -rf "$aar" "$target/generated-sources/r"
mkdir -p "$aar" "$target/classes" "$target/generated-sources/r" "$target/android" "$target/native"

for file in "$target"/aars/*.aar; do
    name=$(basename "$file" .aar)
    unzip -qo "$file" -d "$aar/$name"
done
# aapt 1 rejects <id name="x"/> in values files
for values in "$aar"/*/res/values*/*.xml; do
    [ -f "$values" ] && sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' "$values"
done

for dir in "$aar"/*; do
    jars=("$dir"/classes.jar "$dir"/libs/*.jar)
    # rxlifecycle-components goes on the class path relocated onto androidx (the pom's jarjar step)
    case $dir in *rxlifecycle-components*) jars=("$target/rxlifecycle/androidx.jar") ;; esac
    for jar in "${jars[@]}"; do
        [ -f "$jar" ] && unzip -qqo "$jar" -d "$target/classes" -x 'META-INF/*'
    done
done

packages=com.simga.simgalibrary:com.renrilia.sdk
overlays=()
for dir in "$aar"/*; do
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$package" ] && packages=$packages:$package
    [ -d "$dir/res" ] && overlays+=(-S "$dir/res")
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    -S "$base/src/main/res" "${overlays[@]}" -J "$target/generated-sources/r" \
    -F "$target/android/resources.ap_" --extra-packages "$packages"

gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" \
    -o "$target/native/libAesCCM.so" "$base/src/main/c/aesccm.c" -lcrypto

config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/android/resources.ap_
android_custom_package=com.renrilia.chargerupgrade
EOF
