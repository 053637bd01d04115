#!/usr/bin/env python3
"""The Android steps Maven has no plugin for. The build runs it with exec-maven-plugin.

  android_prep.py unpack
      In a library module (android-libs, android-test-libs), after maven-dependency-plugin has
      copied the module's AAR dependencies to target/aars/: unpack each one to
      target/aars/exploded/<groupId.artifactId-version>/ and put the classes of its classes.jar
      and libs/*.jar into target/classes. The app module depends on the library module, so
      Kotlin, javac and Surefire find those classes on their usual class paths.

  android_prep.py resources APP_DIR LIB_MODULE...
      In the app module: APP_DIR holds src/main/AndroidManifest.xml, src/main/res and maybe
      src/main/assets; each LIB_MODULE has target/aars/exploded/. Writes, under ./target:
      - android/AndroidManifest.xml: the app's manifest plus every AAR's permissions and
        <application> components (a small stand-in for the Android Gradle plugin's merger);
      - generated-sources/r/**/R.java: aapt (v1) R classes for the app package and, with
        --extra-packages, for every library package that has resources (library classes read
        androidx.core.R and the like at run time);
      - android/resources.ap_: the compiled resources, for Robolectric;
      - test-classes/com/android/tools/test_config.properties: tells Robolectric where they are
        (binary resources mode, its default).

Settings (environment): AAPT (default: aapt), ANDROID_JAR, the platform package aapt links
against (default: Debian's /usr/share/android-framework-res/framework-res.apk, API 29).
"""
import os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

AAPT = os.environ.get("AAPT", "aapt")
ANDROID_JAR = os.environ.get("ANDROID_JAR", "/usr/share/android-framework-res/framework-res.apk")
A = "http://schemas.android.com/apk/res/android"
TOOLS = "http://schemas.android.com/tools"


def log(msg):
    print(f"[android_prep] {msg}", flush=True)


# ---------------------------------------------------------------- unpack (library modules)

def unpack():
    aars, classes = "target/aars", "target/classes"
    done = 0
    for f in sorted(os.listdir(aars)) if os.path.isdir(aars) else []:
        if not f.endswith(".aar"):
            continue
        aar, name = f"{aars}/{f}", f[:-4]
        exploded, stamp = f"{aars}/exploded/{name}", f"{classes}/.aar-stamps/{name}"
        if os.path.exists(stamp) and os.path.getmtime(stamp) >= os.path.getmtime(aar):
            continue
        shutil.rmtree(exploded, ignore_errors=True)
        with zipfile.ZipFile(aar) as z:
            z.extractall(exploded)
        libs = f"{exploded}/libs"
        jars = [f"{exploded}/classes.jar"] + (
            sorted(f"{libs}/{j}" for j in os.listdir(libs) if j.endswith(".jar")) if os.path.isdir(libs) else [])
        for jar in filter(os.path.exists, jars):
            with zipfile.ZipFile(jar) as z:
                for e in z.infolist():
                    n = e.filename
                    if e.is_dir() or n == "META-INF/MANIFEST.MF" or n.endswith("module-info.class"):
                        continue
                    target = os.path.join(classes, n)
                    os.makedirs(os.path.dirname(target), exist_ok=True)
                    data = z.read(e)
                    if n.startswith("META-INF/services/") and os.path.exists(target):
                        data = open(target, "rb").read().rstrip(b"\n") + b"\n" + data  # the lists add up
                    elif n.endswith(".kotlin_module") and os.path.exists(target):
                        log(f"WARNING: {n} is in two AARs: Kotlin loses the top-level functions of one")
                    with open(target, "wb") as out:
                        out.write(data)
        os.makedirs(os.path.dirname(stamp), exist_ok=True)
        open(stamp, "w").close()
        done += 1
    log(f"unpacked {done} AARs into {classes}" if done else "AARs already unpacked")


# ---------------------------------------------------------------- resources (app module)

def manifest_package(path):
    m = re.search(r'\bpackage="([^"]+)"', open(path, encoding="utf-8").read())
    return m.group(1) if m else None


def merge_manifests(app_manifest, libs, app_pkg, out):
    """The app's manifest plus every AAR's permissions and <application> components; components
    of the same name (androidx.startup's InitializationProvider) get their <meta-data> merged."""
    ET.register_namespace("android", A)
    ET.register_namespace("tools", TOOLS)
    root = ET.parse(app_manifest).getroot()
    app = root.find("application")
    if app is None:
        app = ET.SubElement(root, "application")
    key = lambda e: (e.tag, e.get(f"{{{A}}}name"))

    def clean(e):  # tools:* attributes are for the Gradle merger, not for aapt
        for k in [k for k in e.attrib if k.startswith(f"{{{TOOLS}}}")]:
            del e.attrib[k]
        for c in e:
            clean(c)
        return e

    for lib in libs:
        text = open(f"{lib}/AndroidManifest.xml", encoding="utf-8").read()
        lroot = ET.fromstring(text.replace("${applicationId}", app_pkg))
        for e in lroot:
            if e.tag in ("uses-permission", "permission", "uses-feature"):
                if not any(key(x) == key(e) for x in root.findall(e.tag)):
                    root.insert(list(root).index(app), clean(e))
        lapp = lroot.find("application")
        for e in (lapp if lapp is not None else []):
            same = [x for x in app if key(x) == key(e)]
            if not same:
                app.append(clean(e))
            else:
                for c in e:
                    if not any(key(x) == key(c) for x in same[0]):
                        same[0].append(clean(c))
    # aapt v1 refuses flag names newer than ANDROID_JAR (API 29 knows these six; microphone and
    # the other API 30+ types are missing): the compiled copy keeps the ones it knows.
    known = {"dataSync", "mediaPlayback", "phoneCall", "location", "connectedDevice", "mediaProjection"}
    for e in app.iter():
        types = e.get(f"{{{A}}}foregroundServiceType")
        if types:
            kept = [t for t in types.split("|") if t in known]
            if kept != types.split("|"):
                log(f"foregroundServiceType {types} -> {'|'.join(kept)} for aapt ({e.get(f'{{{A}}}name')})")
            e.set(f"{{{A}}}foregroundServiceType", "|".join(kept))
    ET.ElementTree(root).write(out, encoding="utf-8", xml_declaration=True)


def aapt1_compat(libs):
    """Rewrite the few things in the AARs' values that Debian's aapt (v1) cannot take (the
    files are our own unpacked copies):
    - <id name="x"/>, a short form only aapt2 knows -> <item type="id" name="x"/>;
    - a platform attribute newer than ANDROID_JAR inside a <declare-styleable> (androidx.core
      >= 1.7 has <attr name="android:lStar"/>, API 31; Debian's framework-res.apk is API 29)
      becomes a library-local attribute android_X, so the R.styleable field that the library's
      classes read keeps its name (ColorStateListItem_android_lStar); only the platform
      attribute itself is then not read from XML."""
    dump = subprocess.run([AAPT, "dump", "resources", ANDROID_JAR], capture_output=True, text=True).stdout
    known = set(re.findall(r"spec resource 0x\w+ android:attr/(\w+):", dump))
    attr = re.compile(r'<attr name="android:(\w+)"\s*/>')
    short_id = re.compile(r'<id name="([^"]+)"\s*/>')
    fmt = "float|integer|boolean|color|dimension|fraction|string|reference"
    renamed = set()
    for lib in libs:
        for d, _, files in os.walk(f"{lib}/res"):
            if not os.path.basename(d).startswith("values"):
                continue
            for f in files:
                p = os.path.join(d, f)
                s = open(p, encoding="utf-8").read()
                t = short_id.sub(r'<item type="id" name="\1"/>', s)
                for m in {m for m in attr.findall(t) if m not in known}:
                    t = re.sub(rf'<attr name="android:{m}"\s*/>', f'<attr name="android_{m}" format="{fmt}"/>', t)
                    renamed.add(m)
                if t != s:
                    open(p, "w", encoding="utf-8").write(t)
    if renamed:
        log(f"platform attributes newer than {os.path.basename(ANDROID_JAR)} made library-local: {sorted(renamed)}")


LEFT_OUT = "tools/left-out.txt"


def left_out(root):
    """The source files the build leaves out, from tools/left-out.txt: one repo-relative path a
    line, then ' | ' and the reason; '#' starts a comment line."""
    out = set()
    with open(os.path.join(root, LEFT_OUT), encoding="utf-8") as fh:
        for line in fh:
            line = line.strip()
            if line and not line.startswith("#"):
                out.add(os.path.normpath(os.path.join(root, line.split(" | ")[0].strip())))
    return out


def kotlin_sources(root):
    """The source lists for kotlinc (@argfiles), every .kt and .java file of src/main/java but
    those on tools/left-out.txt: target/kotlin-sources.txt for the compile, and
    target/kapt-sources.txt, the .kt files only, for kapt: a hand-written Java file that replaces
    a generated one (ContactDao_Impl.java) must not be in kapt's javac run, or javac stops at
    'duplicate class' when Room writes its own."""
    skip = left_out(root)
    keep = []
    for d, dirs, files in os.walk(f"{root}/src/main/java"):
        dirs.sort()
        for f in sorted(files):
            p = os.path.normpath(os.path.join(d, f))
            if f.endswith((".kt", ".java")) and p not in skip:
                keep.append(os.path.abspath(p))
    for out, files in (("target/kotlin-sources.txt", keep),
                       ("target/kapt-sources.txt", [k for k in keep if k.endswith(".kt")])):
        with open(out, "w") as fh:
            fh.write("".join(f'"{k}"\n' for k in files))
    return len(keep)


def resources(app_dir, lib_modules):
    main = f"{app_dir}/src/main"
    os.makedirs("target", exist_ok=True)
    n = kotlin_sources(app_dir)
    log(f"{n} source files listed in target/kotlin-sources.txt")
    app_manifest, out, r_src = f"{main}/AndroidManifest.xml", "target/android", "target/generated-sources/r"
    app_pkg = manifest_package(app_manifest)
    libs = []
    for m in lib_modules:
        d = f"{m}/target/aars/exploded"
        libs += [f"{d}/{x}" for x in sorted(os.listdir(d))] if os.path.isdir(d) else []
    os.makedirs(out, exist_ok=True)
    merged = f"{out}/AndroidManifest.xml"
    merge_manifests(app_manifest, libs, app_pkg, merged)

    res_libs = [l for l in libs if os.path.isdir(f"{l}/res") and any(os.scandir(f"{l}/res"))]
    aapt1_compat(res_libs)
    packages = []  # library packages whose classes use an R class
    for l in libs:
        p = manifest_package(f"{l}/AndroidManifest.xml")
        if os.path.exists(f"{l}/R.txt") and os.path.getsize(f"{l}/R.txt") > 0 and p not in packages + [app_pkg]:
            packages.append(p)
    assets = f"{main}/assets"
    if not os.path.isdir(assets):
        assets = f"{out}/assets"
        os.makedirs(assets, exist_ok=True)
    shutil.rmtree(r_src, ignore_errors=True)
    os.makedirs(r_src)
    with open(f"{r_src}/kotlin-sources-argfile.kt", "w") as fh:  # TEMPORARY, see kotlin_sources()
        fh.write("// Empty on purpose: without a .kt file in a source root, the Kotlin Maven plugin skips\n"
                 "// kotlinc; the real sources come from the @argfile target/kotlin-sources.txt.\n")
    cmd = [AAPT, "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", merged, "-I", ANDROID_JAR, "-A", assets, "-J", r_src, "-F", f"{out}/resources.ap_"]
    for r in ([f"{main}/res"] if os.path.isdir(f"{main}/res") else []) + [f"{l}/res" for l in res_libs]:
        cmd += ["-S", r]  # the first one wins where two define the same resource
    if packages:
        cmd += ["--extra-packages", ":".join(packages)]
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode != 0:
        sys.stderr.write(r.stdout + r.stderr)
        sys.exit(f"aapt failed ({r.returncode})")
    log(f"aapt: res of the app and {len(res_libs)} AARs -> R for {app_pkg} and {len(packages)} library packages")

    props = "target/test-classes/com/android/tools/test_config.properties"
    os.makedirs(os.path.dirname(props), exist_ok=True)
    ab = os.path.abspath
    with open(props, "w") as f:
        f.write(f"android_merged_manifest={ab(merged)}\n"
                f"android_merged_assets={ab(assets)}\n"
                f"android_resource_apk={ab(out + '/resources.ap_')}\n"
                f"android_custom_package={app_pkg}\n")


if __name__ == "__main__":
    if sys.argv[1:2] == ["unpack"]:
        unpack()
    elif sys.argv[1:2] == ["resources"] and len(sys.argv) >= 3:
        resources(sys.argv[2], sys.argv[3:])
    else:
        sys.exit(__doc__)
