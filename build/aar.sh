#!/usr/bin/env bash
# Unpacks every AAR that Maven listed in target/aars.txt: its classes go to target/classes, its
# resources to target/aar/NAME. Then Debian's aapt builds R for the app and each library, and the
# resources package that Robolectric reads.
set -euo pipefail
target=target
mkdir -p "$target/aar" "$target/classes" "$target/generated-sources/r"
res_dirs=()
packages=()
IFS=: read -r -a aars < "$target/aars.txt" || true
for aar in "${aars[@]}"; do
    name=$(basename "$aar" .aar)
    dir="$target/aar/$name"
    if [ ! -d "$dir" ]; then
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/*'
        done
        if [ -d "$dir/res" ]; then
            # aapt v1 does not read some aapt2 syntax of newer libraries.
            find "$dir/res" -path '*/values*' -name '*.xml' -exec \
                sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; s#(<attr) format="[^"]*" (name="android:)#\1 \2#g; s#(<attr name="android:[^"]*") format="[^"]*"#\1#g' {} +
            find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
        fi
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_dirs+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res_dirs[@]}" \
    -A src/main/assets \
    --extra-packages "$extra" \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_"
