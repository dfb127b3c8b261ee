#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (target/aars-test for test-only ones), puts
# their classes into target/classes (target/test-classes), compiles src/main/res with the AARs'
# res/ by Debian's aapt into target/resources.ap_ and R.java files, and writes Robolectric's
# test_config.properties. Run by exec-maven-plugin in generate-sources.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target="$base/target"
unpacked="$target/aar-unpacked"
gen_res="$target/generated-res"
mkdir -p "$unpacked" "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$gen_res"

unpack() { # aar, unpacked root, classes dir
    local aar=$1 dest=$2/$(basename "$1" .aar)
    if [ ! -f "$dest/.done" ]; then
        rm -rf "$dest" && mkdir -p "$dest"
        unzip -q -o "$aar" -d "$dest"
        for jar in "$dest/classes.jar" "$dest"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$3"; fi
        done
        if [ -d "$dest/res" ]; then python3 "$base/build/fix_res.py" "$dest/res"; fi
        touch "$dest/.done"
    fi
}
for aar in "$target"/aars/*.aar; do unpack "$aar" "$unpacked" "$target/classes"; done
for aar in "$target"/aars-test/*.aar; do
    if [ -f "$aar" ]; then unpack "$aar" "$target/aar-unpacked-test" "$target/test-classes"; fi
done

# The CDN files that MTYWebView answers from res/raw, taken from the npm registry.
raw="$gen_res/raw"
if [ ! -f "$raw/.done" ]; then
    mkdir -p "$raw" "$target/npm"
    (cd "$target/npm" && npm pack --silent bootstrap@4.3.1 jquery@3.4.1 popper.js@1.14.7 >/dev/null)
    tar -xzf "$target/npm/bootstrap-4.3.1.tgz" -O package/dist/css/bootstrap.min.css > "$raw/bootstrap_css.css"
    tar -xzf "$target/npm/bootstrap-4.3.1.tgz" -O package/dist/js/bootstrap.min.js > "$raw/bootstrap_js.js"
    tar -xzf "$target/npm/jquery-3.4.1.tgz" -O package/dist/jquery.min.js > "$raw/jquery_min.js"
    tar -xzf "$target/npm/popper.js-1.14.7.tgz" -O package/dist/umd/popper.min.js > "$raw/popper_min.js"
    touch "$raw/.done"
fi

res_args=(-S "$base/src/main/res" -S "$gen_res")
packages=()
for dir in "$unpacked"/*/; do
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        # androidx.core's R is src/main/java/androidx/core/R.java, kept as it is.
        [ -n "$pkg" ] && [ "$pkg" != androidx.core ] && packages+=("$pkg")
    fi
done
python3 "$base/build/fix_res.py" --ids "$gen_res/values/ids.xml" "${res_args[@]}"
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
mkdir -p "$target/assets"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    "${res_args[@]}" -A "$target/assets" --extra-packages "$extra" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$target/assets
android_custom_package=com.obviren.erc0127
EOF
