#!/usr/bin/env bash
# Run by mvn: fetches the AndroidX closure pinned in androidx.lock into target/classes, builds the resource apk and
# the libraries' R classes with aapt, and makes the keystore and hosts file of the stand-in template server.
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
rm -rf "$t/aar" "$t/gen" && mkdir -p "$t/aar" "$t/gen" "$t/classes" "$t/test-classes"
dep='<dependency><groupId>\1</groupId><artifactId>\2</artifactId><version>\3</version><type>\4</type><exclusions>'
dep+='<exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>'
{ echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>lock</artifactId><version>0</version>'
  echo "<dependencies>$(sed -E "s#([^:]+):([^:]+):([^:]+):([^:]+)#$dep#" androidx.lock)</dependencies></project>"; } > "$t/lock.xml"
mvn -q -B -f "$t/lock.xml" dependency:copy-dependencies -DoutputDirectory="$t/lib"

res=() pkgs=()
for j in "$t"/lib/*.jar; do unzip -qo "$j" -d "$t/classes"; done
for a in "$t"/lib/*.aar; do
  d=$t/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes"
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
for a in "$t"/test-aar/*.aar; do unzip -qo -j "$a" classes.jar -d "$t/aar" && unzip -qo "$t/aar/classes.jar" -d "$t/test-classes"; done
find "$t/aar" -name '*.xml' -path '*/res/values*' -exec sed -i \
  -e 's/<id name=/<item type="id" name=/g' -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' {} +
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res[@]}" -F "$t/mp.ap_" -J "$t/gen" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
rm -rf "$t/gen/cn/drabefen/mp/R.java" "$t/classes/META-INF/versions"
javac -nowarn -d "$t/classes" $(find "$t/gen" -name R.java)

rm -f "$t/mp-print.p12"
keytool -genkeypair -keystore "$t/mp-print.p12" -storepass changeit -alias mp-print -keyalg RSA -validity 3650 \
  -dname CN=mp-print.example -ext SAN=dns:mp-print.example 2>/dev/null
echo '127.0.0.1 mp-print.example localhost' > "$t/hosts"
