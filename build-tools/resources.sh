#!/usr/bin/env bash
# Runs before compilation (exec-maven-plugin): unpacks the AARs that Maven copied to target/aar, puts their
# classes on the class path (target/classes), compiles the app's and the libraries' resources with Debian's
# aapt into R classes and target/resources.ap_ (read by Robolectric), and generates the view bindings.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar-x $t/ids $t/generated-sources/r
mkdir -p $t/aar-x $t/classes $t/generated-sources/r $t/ids/values
res=()
pkgs=()
for aar in $t/aar/*.aar; do
    d=$t/aar-x/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $t/classes
    [ -d "$d/res" ] || continue
    # aapt 1 reads neither the API 30+ folders (framework-res is API 29) nor some aapt2 forms.
    rm -rf "$d"/res/*-v3[0-9]
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
        -e 's#<dimen name="([^"]+)">([^<]*%)</dimen>#<item name="\1" type="dimen">\2</item>#g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
# Forward @id/ references need every @+id/ declared up front.
{
    echo '<resources>'
    grep -rhoE '@\+id/[A-Za-z0-9_]+' src/main/res $t/aar-x/*/res | sort -u | sed -E 's#@\+id/(.*)#<item type="id" name="\1"/>#'
    echo '</resources>'
} > $t/ids/values/ids.xml
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -S $t/ids \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" \
    -J $t/generated-sources/r -F $t/resources.ap_
python3 build-tools/bindings.py src/main/res/layout $t/generated-sources/r/com/selvivan/databinding
