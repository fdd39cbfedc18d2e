#!/usr/bin/env bash
# Unpacks the AAR libraries that Maven copied to target/aars/, puts their classes on the class
# paths (target/classes, test-only ones in target/test-classes) and links all resources with aapt:
# the app's R into target/generated-sources/r, one R per library package, and target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes $T/aar $T/generated-sources/r
stamp=$T/aar/.done
newest=$(ls -t pom.xml src/main/AndroidManifest.xml $(find src/main/res -type f) 2>/dev/null | head -1)
[ -f $stamp ] && [ $stamp -nt "$newest" ] && [ -f $T/resources.ap_ ] && exit 0

resdirs=()
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for aar in $T/aars/$scope/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    [ $scope = test ] && [ -e $T/aars/main/$name.aar ] && continue
    dir=$T/aar/$name
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $out -x 'META-INF/*'
    for jar in "$dir"/libs/*.jar; do [ -e "$jar" ] && unzip -qo "$jar" -d $out -x 'META-INF/*'; done
    if [ $scope = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      # Debian's aapt (API 29) reads an older form of some resource XML
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's/<id name=/<item type="id" name=/g' -e 's#</id>#</item>#g' \
        -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
        -e 's/(<attr name="android:[^"]*") format="[^"]*"/\1/g' {} +
      find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i -e 's/"@id\//"@+id\//g' {} +
      resdirs+=(-S "$dir/res")
    fi
  done
done

rm -rf $T/generated-sources/r; mkdir -p $T/generated-sources/r $T/aapt
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r --output-text-symbols $T/aapt \
  -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" -I $FRAMEWORK -F $T/resources.ap_

# One R class per library package, with the library's symbols and the merged values
for dir in $T/aar/*/; do
  [ -f "$dir/R.txt" ] && [ -s "$dir/R.txt" ] || continue
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$pkg" ] && [ "$pkg" != com.dratelio.securevpn ] || continue
  f=$T/generated-sources/r/${pkg//.//}/R.java
  [ -f "$f" ] && continue
  mkdir -p "$(dirname "$f")"
  awk -v pkg="$pkg" '
    NR == FNR { key = $2 " " $3; sub(/^[^ ]+ [^ ]+ [^ ]+ /, ""); val[key] = $0; next }
    { key = $2 " " $3; if (!(key in val) || seen[key]++) next; cls[$2] = cls[$2] "        public static " $1 " " $3 " = " val[key] ";\n" }
    END {
      print "package " pkg ";\n\npublic final class R {"
      for (c in cls) print "    public static final class " c " {\n" cls[c] "    }"
      print "}"
    }' $T/aapt/R.txt "$dir/R.txt" > "$f"
done
touch $stamp
