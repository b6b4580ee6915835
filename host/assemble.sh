#!/bin/bash
# Assembles the Eclipse 4.34 IDE with our bundles after `mvn package` at the root has filled
# host/eclipse/plugins: wraps the plain (non-OSGi) jars with bnd, names every jar
# <bsn>_<version>.jar and writes configuration/config.ini.
set -eu   # (no pipefail: 'unzip -p | grep -q' would SIGPIPE)
ROOT=$(cd "$(dirname "$0")" && pwd)
E=$ROOT/eclipse
P=$E/plugins
BND=$ROOT/tools/biz.aQute.bnd-7.0.0.jar
mkdir -p "$E/configuration"
[ -f "$BND" ] || mvn -B -q dependency:copy -Dartifact=biz.aQute.bnd:biz.aQute.bnd:7.0.0 -DoutputDirectory=$ROOT/tools

mf() { unzip -p "$1" META-INF/MANIFEST.MF 2>/dev/null | tr -d '\r' | sed -e ':a;N;$!ba;s/\n //g'; }
# 1. move plain (non-OSGi) jars out of plugins/
rm -rf $ROOT/raw && mkdir -p $ROOT/raw
for j in $P/*.jar; do mf "$j" | grep -q '^Bundle-SymbolicName:' || mv "$j" $ROOT/raw/; done
# commons-jxpath 1.3 from Central is a bundle but imports javax.servlet* etc. mandatorily -> re-wrap with optional imports
mv $P/commons-jxpath-*.jar $ROOT/raw/
# 2. wrap them: batik (+xmlgraphics, xml-apis-ext) as org.apache.batik.css that e4.ui.css.core requires,
#    commonmark(-gfm-tables) as jdt.core.manipulation requires them, commons-httpclient 3.1, JUnit 4
cd $ROOT/raw
wrap() { # bsn version includes exports imports
	printf 'Bundle-SymbolicName: %s\nBundle-Version: %s\n-includeresource: %s\n-exportcontents: %s\nImport-Package: %s\n-nouses: true\n-noextraheaders: true\n' "$@" > $1.bnd
	java -jar $BND bnd $1.bnd
	mv $1-*.jar $P/
}
wrap org.apache.batik.css 1.18.0 "$(ls batik-*.jar xmlgraphics-commons-*.jar xml-apis-ext-*.jar | sed 's/^/@/' | paste -sd, -)" \
	'org.w3c.css.sac.*;version=1.3.0, org.w3c.dom.smil;version=1.0.0, org.w3c.dom.svg;version=1.1.0, *;version=1.18.0' '*;resolution:=optional'
wrap org.commonmark 0.24.0 "@$(ls commonmark-0*.jar)" '*;version=0.24.0' '*;resolution:=optional'
wrap org.commonmark-gfm-tables 0.24.0 "@$(ls commonmark-ext-gfm-tables-*.jar)" '*;version=0.24.0' 'org.commonmark.*;version="[0.24,1)", *;resolution:=optional'
wrap org.apache.commons.jxpath 1.3.0 "@$(ls commons-jxpath-*.jar)" '*;version=1.3.0' 'org.apache.commons.jxpath.*, javax.xml.*, org.w3c.dom.*, org.xml.sax.*, *;resolution:=optional'
wrap org.apache.commons.httpclient 3.1.0 "@$(ls commons-httpclient-*.jar)" '*;version=3.1.0' 'org.apache.commons.logging.*, org.apache.commons.codec.*, *;resolution:=optional'
wrap org.junit 4.13.2 "@$(ls junit-*.jar),@$(ls hamcrest-core-*.jar)" '*;version=4.13.2' '*;resolution:=optional'
rm -f $P/org.eclipse.jdt.launching.macosx-*.jar   # macOS-only fragment pulled in by jdt.launching POM
# 3. rename everything to <bsn>_<version>.jar (what the launcher expects)
for j in $P/*.jar; do
	m=$(mf "$j"); bsn=$(echo "$m" | grep -m1 '^Bundle-SymbolicName:' | sed 's/^[^:]*: *//; s/;.*//' | tr -d ' ')
	ver=$(echo "$m" | grep -m1 '^Bundle-Version:' | sed 's/^[^:]*: *//' | tr -d ' ')
	n="$P/${bsn}_${ver}.jar"; [ "$j" = "$n" ] || mv -f "$j" "$n"
done
# 4. config.ini: every bundle listed in osgi.bundles; a few started early
cd $P
bundles=""
for j in *.jar; do
	bsn=${j%%_*}
	case $bsn in
		org.eclipse.osgi|org.eclipse.equinox.launcher) continue;;
		org.eclipse.equinox.common|org.apache.felix.scr|org.eclipse.equinox.event) s="@2:start";;
		org.eclipse.core.runtime) s="@start";;
		*) s="";;
	esac
	bundles="$bundles,reference:file:$j$s"
done
cat > $E/configuration/config.ini <<INI
# Eclipse 4.34 assembled from Maven Central, with the product's plug-ins
osgi.framework=file:plugins/$(ls org.eclipse.osgi_*.jar)
osgi.bundles=${bundles#,}
osgi.bundles.defaultStartLevel=4
osgi.install.area=file:$E/
eclipse.product=org.eclipse.platform.ide
eclipse.application=org.eclipse.ui.ide.workbench
eclipse.buildId=4.34.0.maven
osgi.checkConfiguration=true
INI
echo "assembled: $(ls $P | wc -l) bundles"
