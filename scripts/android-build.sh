#!/usr/bin/env bash
# Run by Maven in generate-sources (see pom.xml). Maven puts no AAR on a class path, so this
# unpacks the AARs that it copied to target/aar (test-only ones into test-classes), then makes R
# (app and every library package) and the resource apk with Debian's aapt, and the config that
# tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/assets" "$T/aar/x"
res=()
pkgs=com.melteto.pdfexpert
for aar in "$T"/aar/test/*.aar; do
  n=$(basename "$aar" .aar)
  d=$T/aar/x/$n
  if [ ! -d "$d" ]; then
    unzip -qo "$aar" -d "$d"
    out=$T/classes
    [ -e "$T/aar/main/$n.aar" ] || out=$T/test-classes
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -e "$j" ]; then unzip -qo "$j" -x META-INF/MANIFEST.MF -d "$out" || [ $? = 11 ]; fi
    done
    # aapt v1 reads neither <id> in values nor format= on android: attrs, nor "@id/" to new ids
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name=("[^"]*")[^/>]*/>#<item type="id" name=\1/>#g' \
        -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
        -e 's#<attr format="[^"]*" (name="android:)#<attr \1#g' {} +
      find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    fi
  fi
  [ -e "$T/aar/main/$n.aar" ] || continue
  [ -d "$d/res" ] && res+=(-S "$d/res")
  if [ -d "$d/res" ] || [ -s "$d/R.txt" ]; then
    pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
  fi
done

# aapt v1 has no navigation type: the graphs go in as xml, and R gets a navigation class
rm -rf "$T/res-app" "$T/generated-sources/r"/*
cp -r src/main/res "$T/res-app"
mkdir -p "$T/res-app/xml"
mv "$T"/res-app/navigation/*.xml "$T/res-app/xml/"
rmdir "$T/res-app/navigation"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -I "$FW" \
  -S "$T/res-app" "${res[@]}" -A "$T/assets" -J "$T/generated-sources/r" \
  --extra-packages "$pkgs" -F "$T/resources.ap_"
for r in "$T"/generated-sources/r/com/melteto/pdfexpert/R.java "$T"/generated-sources/r/com/pdf/expert/pro/R.java; do
  nav=$(sed -n '/class xml {/,/}/p' "$r" | grep -oE 'public static final int nav_[a-z_]+=0x[0-9a-f]+;' | tr '\n' ' ')
  sed -i "0,/public final class R {/s//public final class R { public static final class navigation { $nav }/" "$r"
done

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$T/assets
android_resource_apk=$T/resources.ap_
android_custom_package=com.pdf.expert.pro
EOF
