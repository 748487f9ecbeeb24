#!/usr/bin/env bash
# Builds the plug-in, lays out an Eclipse runtime under target/runtime and then
#   ./eclipse.sh start [workspace]   starts the stand-in debug stub (port $SWV_STUB_PORT, default 61234) and the Eclipse
#                                    workbench with the plug-in (default workspace target/workspace)
#   ./eclipse.sh test                runs every test inside the same runtime (needs a display, e.g. Xvfb)
set -euo pipefail
cd "$(dirname "$0")"
mode=${1:-start}
mvn -q -B package

rt=$PWD/target/runtime
rm -rf "$rt"
mkdir -p "$rt/configuration" "$rt/wrapped"

# Wraps plain jars from Maven Central into one OSGi bundle: wrap NAME VERSION EXTRA-HEADERS JAR...
wrap() {
  local name=$1 version=$2 extra=$3 dir="$rt/wrapped/$1"
  shift 3
  mkdir -p "$dir/classes"
  for jar in "$@"; do (cd "$dir/classes" && unzip -q -o "$jar"); done
  rm -rf "$dir/classes/META-INF"
  local packages
  packages=$(cd "$dir/classes" && find . -name '*.class' -printf '%h\n' | sort -u | sed 's|^\./||; s|/|.|g' \
    | sed "s/\$/;version=\"$version\"/" | paste -sd, -)
  {
    echo "Manifest-Version: 1.0"
    echo "Bundle-ManifestVersion: 2"
    echo "Bundle-SymbolicName: $name"
    echo "Bundle-Version: $version"
    echo "Export-Package: $packages" | fold -w 70 | sed '2,$s/^/ /'
    [ -n "$extra" ] && printf '%s\n' "$extra"
  } > "$dir/MANIFEST.MF"
  jar cfm "$rt/wrapped/$name.jar" "$dir/MANIFEST.MF" -C "$dir/classes" .
}
bundles=$PWD/target/bundles
wrap org.w3c.css.sac 1.3.0 "" "$bundles"/xml-apis-ext-*.jar
wrap org.apache.batik.css 1.17.0 $'Import-Package: org.w3c.css.sac;version="1.3.0"\nDynamicImport-Package: *' \
  "$bundles"/batik-{css,util,i18n,constants,shared-resources}-1.17.jar

list=()
for jar in "$bundles"/*.jar "$rt"/wrapped/*.jar target/com.fenvavio.swv-*.jar; do
  case $(basename "$jar") in
    org.eclipse.osgi-*|*-tests.jar) continue ;;
  esac
  unzip -p "$jar" META-INF/MANIFEST.MF | grep '^Bundle-SymbolicName' >/dev/null || continue
  entry="reference:file:$(readlink -f "$jar")"
  case $(basename "$jar") in
    org.apache.felix.scr-*|org.eclipse.equinox.common-*|org.eclipse.equinox.event-*) entry+="@2:start" ;;
    org.eclipse.core.runtime-*) entry+="@start" ;;
  esac
  list+=("$entry")
done
app=org.eclipse.ui.ide.workbench
workspace=${2:-$PWD/target/workspace}
if [ "$mode" = test ]; then
  list+=("reference:file:$(readlink -f target/com.fenvavio.swv-*-tests.jar)")
  app=com.fenvavio.swv.tests
  workspace=$PWD/target/test-workspace
  rm -rf "$workspace"
fi
{
  echo "osgi.bundles=$(IFS=,; echo "${list[*]}")"
  echo "osgi.bundles.defaultStartLevel=4"
  echo "eclipse.application=$app"
} > "$rt/configuration/config.ini"

if [ "$mode" != test ]; then
  # The stand-in debug stub (README, Stand-ins) runs beside Eclipse until Eclipse exits.
  java -cp target/classes com.fenvavio.swv.stub.SwvDebugStub ${SWV_STUB_PORT:+"$SWV_STUB_PORT"} &
  stub=$!
  trap 'kill $stub 2>/dev/null' EXIT
fi
# The install home holds bin/hoststring; by default the stand-in tool in stubs/.
java -Dswv.install.home="${SWV_INSTALL_HOME:-$PWD/stubs}" -cp "$bundles"/org.eclipse.osgi-*.jar launcher/EclipseLauncher.java \
  -configuration "file:$rt/configuration" -data "$workspace" -consoleLog
