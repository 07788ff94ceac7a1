#!/usr/bin/env bash
# Puts each AAR's classes on the class path (Maven puts none there) and links the app's and the
# AARs' resources with aapt into R classes and the resource apk that Robolectric reads.
set -euo pipefail
cd target
res=()
for kind in main test; do
    out=classes; [ $kind = test ] && out=test-classes
    mkdir -p $out
    for aar in aar/$kind/*.aar; do
        name=$(basename "$aar" .aar)
        # AARs of the main class path are linked and unzipped once, into target/classes.
        [ $kind = test ] && [ -f aar/main/$name.aar ] && continue
        dir=aar/x/$name
        rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qqo "$jar" -d $out -x 'META-INF/*' 2>/dev/null
        done
        if [ $kind = main ] && [ -d "$dir/res" ]; then
            # aapt v1 rejects <id name="x"/> in some AARs' values.
            find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name="\([^"]*\)"[^>]*\/>/<item type="id" name="\1"\/>/g' {} +
            res+=(-S "$dir/res")
        fi
    done
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -I aar/android.jar \
    -S ../src/main/res "${res[@]}" -J generated-sources/r -F resources.ap_ \
    --extra-packages androidx.activity:androidx.appcompat:androidx.appcompat.resources:androidx.core:androidx.customview.poolingcontainer:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.recyclerview:androidx.savedstate:androidx.startup:com.bumptech.glide:com.google.android.gms.base:com.google.android.gms.common:com.google.android.gms.maps
