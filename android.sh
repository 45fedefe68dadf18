#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that the dependency plugin copied, puts their
# classes where javac and surefire see them, makes the R classes and the resource apk with
# Debian's aapt, and tells Robolectric where the manifest and the apk are.
set -euo pipefail
cd "$(dirname "$0")"
target=$1
res=(-S src/main/res)
packages=()

# unpack AAR_DIR CLASSES_DIR: the app's own AARs also give their resources and packages to aapt
unpack() {
	for aar in "$1"/*.aar; do
		[ -f "$aar" ] || continue
		dir=$target/aar/$(basename "$aar" .aar)
		rm -rf "$dir" && mkdir -p "$dir" "$2"
		(cd "$dir" && jar xf "$aar")
		for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
			[ -f "$jar" ] && (cd "$2" && jar xf "$jar")
		done
		if [ "$2" = "$target/classes" ]; then
			[ -d "$dir/res" ] && res+=(-S "$dir/res")
			packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
		fi
	done
}

unpack "$target/aars" "$target/classes"
unpack "$target/test-aars" "$target/test-libs"

mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
	-I /usr/share/android-framework-res/framework-res.apk \
	-J "$target/generated-sources/r" -F "$target/resources.ap_" \
	--extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)"

printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
	"$PWD/src/main/AndroidManifest.xml" "$target/resources.ap_" \
	> "$target/test-classes/com/android/tools/test_config.properties"
