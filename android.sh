#!/usr/bin/env bash
# Maven's initialize step for the Android parts: unpacks the AARs that
# maven-dependency-plugin copied into target/aar (main ones into target/classes,
# test ones into target/test-classes), then links src/main/res with the AARs'
# resources through Debian's aapt into R.java and a resource package, which
# Robolectric finds through com/android/tools/test_config.properties.
set -euo pipefail
target=$1
framework=/usr/share/android-framework-res/framework-res.apk
res=()
packages=()
for scope in main test; do
    out=$target/classes
    [ "$scope" = test ] && out=$target/test-classes
    mkdir -p "$out"
    for aar in "$target/aar/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        dir=$target/aar/unpacked/$(basename "$aar" .aar)
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        # unzip's 11: a jar with no classes.
        unzip -qo "$dir/classes.jar" '*.class' -d "$out" || [ $? = 11 ]
        [ "$scope" = main ] || continue
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        if [ -d "$dir/res" ]; then
            # aapt v1 takes <item type="id"/> where these AARs write <id/>.
            find "$dir/res" -name '*.xml' -path '*/values*' \
                -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
            res+=(-S "$dir/res")
        fi
    done
done
mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
# As a manifest merger does for the library's own build, the placeholder takes the library's
# package; a host's build puts its own applicationId there.
manifest=$target/AndroidManifest.xml
sed 's/\${applicationId}/co.solvonix.quarara/' src/main/AndroidManifest.xml > "$manifest"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -J "$target/generated-sources/r" \
    -M "$manifest" \
    -S src/main/res "${res[@]}" \
    -I "$framework" \
    --extra-packages "$extra" \
    -F "$target/quarara.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/quarara.ap_
android_merged_manifest=$manifest
android_custom_package=co.solvonix.quarara
PROPS
