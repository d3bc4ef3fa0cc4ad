#!/usr/bin/env bash
# What the Android Gradle plugin would do, for Maven (run in generate-sources):
# - puts each AAR's classes on the class path (target/classes; test AARs in target/test-classes);
# - packs the app's and the AARs' resources with Debian's aapt into target/resources.ap_ and
#   generates R for the app and for every package whose classes use R;
# - tells Robolectric where the manifest and the resources are.
set -eu
cd "$(dirname "$0")/.."
base=$PWD t=$PWD/target app=de.alpstein.alpregio.Schwarzwald
framework=/usr/share/android-framework-res/framework-res.apk

# AARs: "group:artifact:aar:version:scope:path" lines of target/aars.txt
aars=$(grep -oE '[^ ]+:aar:[^ ]+' "$t/aars.txt" | sort)
if [ "$(cat "$t/aar/stamp" 2>/dev/null)" != "$aars" ]; then
  rm -rf "$t/aar"; mkdir -p "$t/aar" "$t/classes" "$t/test-classes"
  for line in $aars; do
    IFS=: read -r group artifact _ version scope path <<< "$line"
    name=$group.$artifact dir=$t/aar/$group.$artifact
    dest=$t/classes; [ "$scope" = test ] && dest=$t/test-classes
    unzip -qo "$path" classes.jar 'libs/*.jar' 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] || continue
      unzip -qo "$jar" -d "$dest" -x 'META-INF/*' || [ $? = 11 ]; rm -f "$dest/module-info.class"
      # Two AARs ship the same META-INF/<x>.kotlin_module name: keep each under its own name.
      mkdir -p "$dest/META-INF"
      for module in $(unzip -Z1 "$jar" 'META-INF/*.kotlin_module' 2>/dev/null); do
        unzip -p "$jar" "$module" > "$dest/META-INF/$name.$(basename "$module")"
      done
    done
    [ "$scope" = test ] && rm -rf "$dir/res"
    [ -d "$dir/res" ] || continue
    package=$(grep -oE 'package="[^"]+"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
    if [ -f "$dir/classes.jar" ] && unzip -p "$dir/classes.jar" | grep -aq "${package//.//}/R\\$"; then
      echo "$package" >> "$t/aar/packages"
    fi
    # Filter what aapt 10 (API 29) rejects.
    find "$dir/res" -maxdepth 1 -type d | grep -E -- '-v([3-9][0-9])(-|$)' | xargs -r rm -rf
    find "$dir/res" -name '*.xml' -path '*/values*' -print0 | xargs -0 -r perl -0pi -e '
      s{<id name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
      s{<dimen name="([^"]+)">([^<]*%)</dimen>}{<item type="dimen" name="$1">$2</item>}g;
      s{(<attr name="android:[^"]+")\s+format="[^"]*"}{$1}g;
      s{<attr format="[^"]*" (name="android:[^"]+")}{<attr $1}g;
      s{<attr name="android:lStar"\s*/>}{<attr name="android_lStar" format="float"/>}g;
      s{<item name="android:lStar">[^<]*</item>}{}g;'
    find "$dir/res" -name '*.xml' ! -path '*/values*' -print0 | xargs -0 -r perl -0pi -e '
      s{"\@id/}{"\@+id/}g; s{\s+android:lStar="[^"]*"}{}g;'
    # material's <macro>: inline each @macro/x with its text, then drop the definitions.
    if grep -rlq '<macro ' "$dir/res"; then
      perl -0ne 'while (/<macro name="([^"]+)">([^<]*)<\/macro>/g) { print "$1\t$2\n" }' \
        $(grep -rl '<macro ' "$dir/res") > "$dir/macros.tsv"
      grep -rl '@macro/' "$dir/res" | xargs -r perl -0pi -e '
        BEGIN { local $/ = "\n"; open(M, "<", "'"$dir"'/macros.tsv"); while (<M>) { chomp; ($k, $v) = split /\t/; $m{$k} = $v } }
        s{\@macro/([\w.]+)}{$m{$1}}g; s{<macro name="[^"]+">[^<]*</macro>}{}g;'
    fi
  done
  echo "$aars" > "$t/aar/stamp"
fi

# Resources and R, when the app's resources or the AARs changed.
gen=$t/generated-sources/r ap=$t/resources.ap_
if [ ! -f "$ap" ] || [ -n "$(find src/main/res src/main/AndroidManifest.xml "$t/aar/stamp" -newer "$ap" 2>/dev/null | head -1)" ]; then
  rm -rf "$gen"; mkdir -p "$gen"
  packages=com.zendelix.navigation:com.zendelix.skyline$(sort -u "$t/aar/packages" | sed 's/^/:/' | tr -d '\n')
  libs=(); for res in "$t"/aar/*/res; do libs+=(-S "$res"); done
  aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    -I "$framework" -J "$gen" -F "$ap" --extra-packages "$packages" -S src/main/res "${libs[@]}"
  # One full R for the app; every other package's R extends its nested classes.
  appR=$gen/${app//.//}/R.java
  sed -i 's/public static final class /public static class /' "$appR"
  classes=$(grep -oE 'public static class [a-z_A-Z]+' "$appR" | awk '{print $4}')
  for r in $(find "$gen" -name R.java ! -path "*/${app//.//}/R.java"); do
    package=$(dirname "${r#$gen/}" | tr / .)
    { echo "package $package;"; echo "public final class R {"
      for c in $classes; do echo "  public static final class $c extends $app.R.$c {}"; done
      echo "}"; } > "$r"
  done
fi

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$ap
android_custom_package=$app
EOF
