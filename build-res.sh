#!/usr/bin/env bash
# Runs in generate-sources (exec-maven-plugin). Fetches the artifacts of aars.txt (no transitive resolution) into
# target/aar/{main,test}, unpacks their classes into target/classes (test ones into target/test-classes), writes the
# library R classes to target/generated-sources/r, target/resources.ap_ and Robolectric's test_config.properties.
set -euo pipefail
T=target; GEN=$T/generated-sources/r; W=$T/aar-res; FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$GEN" "$W" $T/aar/x $T/public-res; mkdir -p "$GEN" "$W" $T/fetch $T/classes $T/test-classes/com/android/tools
items=$(awk -v d="$PWD/$T/aar" '!/^#/ && NF==2 { n = split($2, c, ":"); printf "<artifactItem><groupId>%s</groupId><artifactId>%s</artifactId><version>%s</version><type>%s</type><outputDirectory>%s/%s</outputDirectory></artifactItem>\n", c[1], c[2], c[3], (n > 3 ? c[4] : "aar"), d, $1 }' aars.txt)
cat > $T/fetch/pom.xml <<P
<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>fetch</artifactId><version>1</version>
<build><plugins><plugin><artifactId>maven-dependency-plugin</artifactId><version>3.8.1</version>
<configuration><artifactItems>$items</artifactItems></configuration></plugin></plugins></build></project>
P
mvn -B -q -f $T/fetch/pom.xml dependency:copy
pkgs=(); res=()
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for j in $T/aar/$scope/*.jar; do unzip -qo "$j" -d "$out" -x META-INF/MANIFEST.MF 'META-INF/*.kotlin_module' 2>/dev/null || true; done
  for f in $T/aar/$scope/*.aar; do
    n=$(basename "$f" .aar); d=$T/aar/x/$n; mkdir -p "$d"
    unzip -qo "$f" classes.jar 'libs/*' 'res/*' R.txt AndroidManifest.xml -d "$d" 2>/dev/null || true
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out" -x META-INF/MANIFEST.MF 2>/dev/null
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out" -x META-INF/MANIFEST.MF 2>/dev/null; done
    [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    if [ -d "$d/res" ]; then cp -r "$d/res" "$W/$n"; res+=(-S "$W/$n"); fi
  done
done
# aapt1 is -I an API-29 framework: drop API 31+ resource variants (they use @android:color/system_* etc.)
find "$W" -mindepth 2 -maxdepth 2 -type d -regex '.*-v3[1-9]' -exec rm -rf {} +
# aapt1 (Android 10) knows no android:lStar (API 31), no <macro> and no <id name=".."/> shorthand: rewrite them
grep -rlE 'lStar|<macro|<id ' "$W" | xargs -r sed -i -E -e 's/<id name="([^"]*)"\/>/<item name="\1" type="id"\/>/g' \
  -e 's/ android:lStar="[^"]*"//g' -e '/<attr name="android:lStar"\/>/d' -e '/<item name="android:lStar">/d' -e '/<macro /d'
# The checked-in R.java is the app's R: pin each of its ids whose resource exists in src/main/res.
mkdir -p $T/public-res/values
{ echo '<resources>'
  awk '/static final class/ { t = $5 } /public static int/ { v = $6; sub(";", "", v); print t, $4, v }' src/main/java/cz/prideria/scantool/R.java |
  while read -r t n v; do
    r=$n; [ "$t" = style ] && r=${n//_/.}
    if grep -qs "<$t name=\"$r\"" src/main/res/values/*.xml || compgen -G "src/main/res/$t*/$n.*" >/dev/null; then
      echo "<public type=\"$t\" name=\"$r\" id=\"$v\"/>"; fi
  done
  echo '</resources>'; } > $T/public-res/values/public.xml
# naive manifest merge: app manifest + every library's <application> children (same tag+name => children merged)
cat > $T/MergeManifest.java <<'J'
import java.io.File; import java.nio.file.*; import java.util.*; import javax.xml.parsers.*; import javax.xml.transform.*;
import javax.xml.transform.dom.DOMSource; import javax.xml.transform.stream.StreamResult; import org.w3c.dom.*;
public class MergeManifest { public static void main(String[] a) throws Exception {
  String A = "http://schemas.android.com/apk/res/android"; var f = DocumentBuilderFactory.newInstance(); f.setNamespaceAware(true);
  Document app = f.newDocumentBuilder().parse(new File(a[1])); Element ap = (Element) app.getElementsByTagName("application").item(0);
  Map<String, Element> seen = new HashMap<>();
  for (Node n = ap.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element e) seen.put(e.getTagName() + e.getAttributeNS(A, "name"), e);
  for (int i = 2; i < a.length; i++) {
    NodeList l = f.newDocumentBuilder().parse(new File(a[i])).getElementsByTagName("application");
    for (Node n = l.getLength() == 0 ? null : l.item(0).getFirstChild(); n != null; n = n.getNextSibling()) {
      if (!(n instanceof Element e)) continue;
      Element c = (Element) app.importNode(e, true), old = seen.putIfAbsent(e.getTagName() + e.getAttributeNS(A, "name"), c);
      if (old == null) ap.appendChild(c); else while (c.getFirstChild() != null) old.appendChild(c.getFirstChild());
    } }
  var w = new java.io.StringWriter(); TransformerFactory.newInstance().newTransformer().transform(new DOMSource(app), new StreamResult(w));
  Files.writeString(Path.of(a[0]), w.toString().replace("${applicationId}", app.getDocumentElement().getAttribute("package"))
      .replaceAll("\\s+tools:[a-zA-Z]+=\"[^\"]*\"", "")); } }
J
java $T/MergeManifest.java $T/AndroidManifest.xml src/main/AndroidManifest.xml $T/aar/x/*/AndroidManifest.xml
aapt package -f -m --no-crunch --auto-add-overlay --non-constant-id -M $T/AndroidManifest.xml -S $T/public-res -S src/main/res "${res[@]}" \
  -I $FW -F $T/resources.ap_ -J "$GEN" --output-text-symbols $T --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
rm "$GEN"/cz/prideria/scantool/R.java   # the checked-in src/main/java/.../R.java is the R; its ids are pinned above
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/$T/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=cz.prideria.scantool
P
