#!/bin/bash
# Called by Maven in generate-sources: puts the classes of each androidx AAR (copied to
# target/aars) on the class path, then makes R and target/resources.ap_ with Debian's aapt.
set -e
cd "$(dirname "$0")/.."
res=() packages=()
for aar in target/aars/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d target/classes
    done
    if [ -d "$dir/res" ]; then
        # Debian's aapt wants <item type="id"> where newer AARs write <id>.
        grep -rl '<id name=' "$dir/res" | xargs -r sed -i 's/<id name="\([^"]*\)"/<item type="id" name="\1"/g'
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
done
mkdir -p target/generated-sources/r
extra=$(IFS=:; echo "${packages[*]}")
if ! log=$(aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J target/generated-sources/r -F target/resources.ap_ 2>&1); then
    echo "aapt failed: $log" >&2
    exit 1
fi
javac -nowarn -d target/classes $(find target/generated-sources/r -name R.java)
