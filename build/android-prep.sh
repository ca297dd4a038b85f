#!/usr/bin/env bash
# Android steps Maven can't do alone (run by exec-maven-plugin at generate-sources):
# unpack AARs, make R with aapt (fixed ids kept), BuildConfig, Robolectric's test config, the source set.
set -euo pipefail
T=$1 VERSION_NAME=$2 VERSION_CODE=$3 BUILD_TYPE=$4
cd "$(dirname "$0")/.."
T=${T#$PWD/}; A=$T/android; PKG=com.talribex.distributionedition
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $A/aar $T/classes $T/test-classes $T/generated-sources/r

# 1. AARs: classes into target/classes (main) or target/test-classes (test only); res kept for aapt.
main_aars=$(tr ':' '\n' < $A/aars-main.txt | sort -u)
test_aars=$(tr ':' '\n' < $A/aars-test.txt | sort -u)
res_args=(); extra=()
for aar in $test_aars; do
  name=$(basename "$aar" .aar); dir=$A/aar/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
    dest=$T/test-classes; grep -qxF "$aar" <<< "$main_aars" && dest=$T/classes
    for j in "$dir"/classes.jar "$dir"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $dest -x 'META-INF/MANIFEST.MF'; done
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g; s#(<attr name="android:[^"]+")\s+format="[^"]*"#\1#g; s#<attr format="[^"]*" (name="android:)#<attr \1#g' {} +
      find "$dir/res" -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
    fi
  fi
  if grep -qxF "$aar" <<< "$main_aars" && [ -d "$dir/res" ]; then
    res_args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then extra+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"); fi
  fi
done
rm -f $T/test-classes/META-INF/*.kotlin_module

# 2. The app's resources, copied and rewritten for aapt v1, with the fixed ids of R$id/R$xml as
#    <public> entries.
rm -rf $A/res-app; cp -r src/main/res $A/res-app
find $A/res-app -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
{
  echo '<?xml version="1.0" encoding="utf-8"?><resources>'
  fixed() { grep -ohE 'int [A-Za-z0-9_]+ = (0x[0-9a-fA-F]+|[0-9]+)' "src/main/java/com/talribex/distributionedition/R\$$1.java" \
    | awk '{ if ($4 ~ /^0x/) print $2, $4; else printf "%s 0x%08x\n", $2, $4 }'; }
  fixed id | while read -r n v; do echo "<item type=\"id\" name=\"$n\"/><public type=\"id\" name=\"$n\" id=\"$v\"/>"; done
  fixed xml | while read -r n v; do [ -f $A/res-app/xml/$n.xml ] && echo "<public type=\"xml\" name=\"$n\" id=\"$v\"/>" || true; done
  echo '</resources>'
} > $A/res-app/values/public.xml
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
extra_pkgs=$(printf '%s\n' "${extra[@]}" | sort -u | grep -v "^$PKG$" | paste -sd: -)
rm -rf $T/generated-sources/r/*
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S $A/res-app "${res_args[@]}" "${assets[@]}" \
  -I $FW -J $T/generated-sources/r --extra-packages "$extra_pkgs" -F $A/resources.ap_

# 3. BuildConfig, then javac of R and BuildConfig before kotlinc runs.
mkdir -p $T/generated-sources/r/com/talribex/distributionedition
cat > $T/generated-sources/r/com/talribex/distributionedition/BuildConfig.java <<JAVA
package $PKG;
public final class BuildConfig {
  public static final boolean DEBUG = $([ "$BUILD_TYPE" = release ] && echo false || echo true);
  public static final String APPLICATION_ID = "$PKG";
  public static final String BUILD_TYPE = "$BUILD_TYPE";
  public static final int VERSION_CODE = $VERSION_CODE;
  public static final String VERSION_NAME = "$VERSION_NAME";
}
JAVA
javac -nowarn -source 8 -target 8 -encoding UTF-8 -d $T/classes $(find $T/generated-sources/r -name '*.java') 2>&1 | grep -v '^warning\|^Note\|^1 warning' || true

# 4. Robolectric finds the merged manifest and the resource APK through this file.
mkdir -p $A/test-config/com/android/tools
cat > $A/test-config/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$A/resources.ap_
android_custom_package=$PKG
PROPS

# 5. The Kotlin Android Extensions plugin, remapped from the shaded to the plain compiler's packages.
if [ ! -f $A/tools/kotlin-android-extensions-remapped.jar ]; then
  java -cp "$A/tools/asm.jar:$A/tools/asm-commons.jar" build/Remap.java \
    $A/tools/kotlin-android-extensions.jar $A/tools/kotlin-android-extensions-remapped.jar
fi

# 6. The source set: every Kotlin file of src/main/java and stubs/android not on build/excluded.txt.
rm -rf $T/src-main; mkdir -p $T/src-main
while IFS= read -r f; do
  grep -qxF "$f" <(sed 's/#.*//; s/[[:space:]]*$//' build/excluded.txt) && continue
  mkdir -p "$T/src-main/$(dirname "$f")"; ln -s "$PWD/$f" "$T/src-main/$f"
done < <(find src/main/java stubs/android -name '*.kt' 2>/dev/null | sort)
