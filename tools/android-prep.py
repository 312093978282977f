#!/usr/bin/env python3
"""Android build steps Maven cannot do itself, for a Maven + Robolectric build:
unpack AARs (plexus-archiver has no 'aar' unarchiver) and link app + AAR
resources with Debian's aapt (v1).

Usage:
  android-prep.py unpack AAR_FILES_DIR AAR_DIR CLASSES_DIR
      unzip each *.aar of AAR_FILES_DIR into AAR_DIR/<name>/ and the contents of
      its classes.jar (and libs/*.jar) into CLASSES_DIR (javac/kotlinc/surefire
      see CLASSES_DIR because it is Maven's output folder)
  android-prep.py sources OUT_DIR SRC_DIR...
      copy the Java and Kotlin files of every source folder into OUT_DIR
  android-prep.py aapt AAR_DIR APP_RES MANIFEST ANDROID_JAR OUT_DIR GEN_DIR CLASSES_DIR
      link app + library resources into OUT_DIR/resources.ap_, write R.java
      sources to GEN_DIR and compile them into CLASSES_DIR

AAR_FILES_DIR  *.aar files (maven-dependency-plugin copy-dependencies, includeTypes=aar)
AAR_DIR   one unpacked AAR per sub-folder (written by the unpack step)
APP_RES   the app's res/ folder (highest priority)
MANIFEST  the app's AndroidManifest.xml
ANDROID_JAR  a jar holding framework resources.arsc (Robolectric android-all)
OUT_DIR   work folder; resources.ap_ is written here
GEN_DIR   R.java sources (app R with all ids + one small R per library package)
CLASSES_DIR  where those R classes are compiled to (Maven's output folder)
"""
import glob
import hashlib
import os
import re
import shutil
import subprocess
import sys
import zipfile


def unpack(files_dir, aar_dir, classes_dir):
    n = 0
    for f in sorted(os.listdir(files_dir)):
        if not f.endswith('.aar'):
            continue
        src = os.path.join(files_dir, f)
        dst = os.path.join(aar_dir, f[:-4])
        stamp = os.path.join(dst, '.unpacked')
        if os.path.isfile(stamp) and os.path.getmtime(stamp) >= os.path.getmtime(src):
            continue
        shutil.rmtree(dst, ignore_errors=True)
        with zipfile.ZipFile(src) as z:
            z.extractall(dst, [m for m in z.namelist()
                               if not m.startswith('jni/') and m not in ('lint.jar', 'annotations.zip')])
        for jar in [os.path.join(dst, 'classes.jar')] + glob.glob(os.path.join(dst, 'libs', '*.jar')):
            if os.path.isfile(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(classes_dir, [m for m in z.namelist() if m != 'META-INF/MANIFEST.MF'])
        open(stamp, 'w').close()
        n += 1
    print('unpack: %d AAR(s) unpacked into %s' % (n, classes_dir))


def sources(out_dir, *src_dirs):
    shutil.rmtree(out_dir, ignore_errors=True)
    n = 0
    for src in src_dirs:
        if not os.path.isdir(src):
            continue
        for root, _, files in os.walk(src):
            for f in files:
                rel = os.path.relpath(os.path.join(root, f), src)
                if not f.endswith(('.java', '.kt')):
                    continue
                dst = os.path.join(out_dir, rel)
                os.makedirs(os.path.dirname(dst), exist_ok=True)
                shutil.copy2(os.path.join(root, f), dst)
                n += 1
    print('sources: %d file(s) -> %s' % (n, out_dir))


if sys.argv[1] == 'sources':
    sources(*sys.argv[2:])
    sys.exit(0)
if sys.argv[1] == 'unpack':
    unpack(*sys.argv[2:5])
    sys.exit(0)
assert sys.argv[1] == 'aapt', sys.argv
aar_dir, app_res, manifest, android_jar, out_dir, gen_dir, classes_dir = sys.argv[2:9]

# Libraries that override resources of their dependencies go first
# (aapt v1: for duplicate resources the first -S folder wins).
PRIORITY = ['material', 'appcompat', 'appcompat-resources']


def sort_key(name):
    base = re.sub(r'-\d[\w.\-]*$', '', name)
    return (PRIORITY.index(base) if base in PRIORITY else len(PRIORITY), name)


libs = []  # (folder name, res dir or None, package, has a non-empty R.txt)
for name in sorted(os.listdir(aar_dir), key=sort_key):
    d = os.path.join(aar_dir, name)
    man = os.path.join(d, 'AndroidManifest.xml')
    if not os.path.isfile(man):
        continue
    pkg = re.search(r'package="([^"]+)"', open(man, encoding='utf-8').read()).group(1)
    res = os.path.join(d, 'res')
    rtxt = os.path.join(d, 'R.txt')
    has_res = os.path.isdir(res) and any(os.scandir(res))
    has_r = os.path.isfile(rtxt) and os.path.getsize(rtxt) > 0
    libs.append((name, res if has_res else None, pkg, has_r))

# Up-to-date check: skip when nothing changed since the last successful link.
h = hashlib.sha256()
for path in [manifest, __file__] + sorted(glob.glob(os.path.join(app_res, '**', '*'), recursive=True)):
    if os.path.isfile(path):
        h.update(path.encode())
        h.update(open(path, 'rb').read())
h.update(repr(libs).encode())
h.update(android_jar.encode())
stamp = os.path.join(out_dir, 'inputs.sha256')
apk = os.path.join(out_dir, 'resources.ap_')
app_pkg = re.search(r'package="([^"]+)"', open(manifest, encoding='utf-8').read()).group(1)
app_r_class = os.path.join(classes_dir, *app_pkg.split('.'), 'R.class')
if (os.path.isfile(stamp) and os.path.isfile(apk) and os.path.isfile(app_r_class)
        and open(stamp).read() == h.hexdigest()):
    print('aapt: resources up to date')
    sys.exit(0)

# Copy every library res folder (never edit the unpacked AARs in place).
work = os.path.join(out_dir, 'res')
shutil.rmtree(work, ignore_errors=True)
os.makedirs(work)

# App res: aapt v1 has no 'navigation' resource type. Copy the app's res,
# move res/navigation*/X.xml to res/xml*/X.xml, rewrite @navigation/ refs to
# @xml/, and after linking add an R.navigation alias class so code can keep
# using R.navigation.X.
app_work = os.path.join(out_dir, 'app-res')
shutil.rmtree(app_work, ignore_errors=True)
shutil.copytree(app_res, app_work)
nav_names = []
for d in sorted(glob.glob(os.path.join(app_work, 'navigation*'))):
    xml_dir = os.path.join(app_work, 'xml' + os.path.basename(d)[len('navigation'):])
    os.makedirs(xml_dir, exist_ok=True)
    for f in sorted(os.listdir(d)):
        if os.path.exists(os.path.join(xml_dir, f)):
            sys.exit('aapt: res/%s clashes with an xml resource' % f)
        shutil.move(os.path.join(d, f), os.path.join(xml_dir, f))
        nav_names.append(os.path.splitext(f)[0])
    os.rmdir(d)
if nav_names:
    for f in glob.glob(os.path.join(app_work, '**', '*.xml'), recursive=True):
        s = o = open(f, encoding='utf-8').read()
        s = s.replace('@navigation/', '@xml/')
        if s != o:
            open(f, 'w', encoding='utf-8').write(s)
app_res = app_work
res_dirs = []
for name, res, pkg, _ in libs:
    if res:
        dst = os.path.join(work, name)
        shutil.copytree(res, dst)
        res_dirs.append(dst)

# aapt v1 compatibility pre-processing.
macros = {}
for f in glob.glob(os.path.join(work, '*', 'values*', '*.xml')):
    s = o = open(f, encoding='utf-8').read()
    s = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
    s = re.sub(r'<attr format="[^"]*" name="android:', '<attr name="android:', s)
    s = re.sub(r'<dimen name="([^"]+)">([0-9.]+%)</dimen>', r'<item name="\1" type="dimen">\2</item>', s)
    s = re.sub(r'<id name="([^"]+)">\s*</id>', r'<item type="id" name="\1"/>', s)
    macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', s))
    s = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', s)
    if s != o:
        open(f, 'w', encoding='utf-8').write(s)
if macros:
    for f in glob.glob(os.path.join(work, '*', '**', '*.xml'), recursive=True):
        s = o = open(f, encoding='utf-8').read()
        s = re.sub(r'@macro/([A-Za-z0-9_]+)', lambda m: macros[m.group(1)], s)
        if s != o:
            open(f, 'w', encoding='utf-8').write(s)
# aapt v1 rejects forward @id/ references: make them @+id/ (layouts, menus,
# xml incl. the app's navigation graphs).
for f in [f for pat in ('layout*', 'menu*', 'xml*')
          for base in [os.path.join(work, '*'), app_res]
          for f in glob.glob(os.path.join(base, pat, '*.xml'))]:
    s = o = open(f, encoding='utf-8').read()
    s = s.replace('"@id/', '"@+id/')
    if s != o:
        open(f, 'w', encoding='utf-8').write(s)

# Link. aapt writes only the app's R (every resource id, from all libraries).
raw = os.path.join(out_dir, 'gen-raw')
shutil.rmtree(raw, ignore_errors=True)
os.makedirs(raw)
cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
       '-M', manifest, '-S', app_res]
for d in res_dirs:
    cmd += ['-S', d]
cmd += ['-I', android_jar, '-J', raw, '-F', apk]
r = subprocess.run(cmd, capture_output=True, text=True)
if r.returncode != 0:
    sys.stderr.write(r.stdout + r.stderr)
    sys.stderr.write('aapt failed: ' + ' '.join(cmd) + '\n')
    sys.exit(r.returncode)

# R classes. The app's R keeps every id; its nested classes are made
# non-final so that each library package gets a tiny R whose nested classes
# extend the app's (JVM field resolution searches superclasses, so library
# bytecode reading e.g. androidx.appcompat.R$attr.actionBarSize works).
# This replaces aapt's --extra-packages, which would write a multi-MB copy
# of R.java per library package (76 MB for this app).
shutil.rmtree(gen_dir, ignore_errors=True)
rel = os.path.join(*app_pkg.split('.'), 'R.java')
app_r = open(os.path.join(raw, rel), encoding='utf-8').read()
app_r = app_r.replace('    public static final class ', '    public static class ')
types = re.findall(r'^    public static class (\w+) \{', app_r, re.M)
if nav_names:
    # R.navigation.X aliases for graphs that were linked as xml resources
    nav = '    public static final class navigation {\n' + ''.join(
        '        public static final int %s = xml.%s;\n' % (n, n)
        for n in sorted(set(nav_names))) + '    }\n'
    i = app_r.rindex('}')
    app_r = app_r[:i] + nav + app_r[i:]
r_sources = [os.path.join(gen_dir, rel)]
os.makedirs(os.path.dirname(r_sources[0]))
open(r_sources[0], 'w', encoding='utf-8').write(app_r)
extra = sorted({pkg for _, _, pkg, has_r in libs if has_r} - {app_pkg})
for pkg in extra:
    f = os.path.join(gen_dir, *pkg.split('.'), 'R.java')
    os.makedirs(os.path.dirname(f), exist_ok=True)
    body = ''.join('    public static final class %s extends %s.R.%s {}\n' % (t, app_pkg, t)
                   for t in types)
    open(f, 'w', encoding='utf-8').write(
        '/* generated by android-prep.py */\npackage %s;\n\npublic final class R {\n%s}\n' % (pkg, body))
    r_sources.append(f)

# Compile them once here (javac/kotlinc then see them as classes in the
# output folder and never re-parse the 2.5 MB R.java).
os.makedirs(classes_dir, exist_ok=True)
r = subprocess.run(['javac', '--release', '17', '-nowarn', '-implicit:none', '-encoding', 'UTF-8',
                    '-d', classes_dir] + r_sources, capture_output=True, text=True)
if r.returncode != 0:
    sys.stderr.write(r.stdout + r.stderr)
    sys.exit('javac of R classes failed')
# Resource ids may have moved: javac inlined the old R constants into the
# app's classes, and maven-compiler-plugin's stale check cannot see that.
# Dropping its status files makes it recompile the whole module.
# (kotlin-maven-plugin recompiles every run anyway.)
shutil.rmtree(os.path.join(os.path.dirname(os.path.abspath(classes_dir)),
                           'maven-status', 'maven-compiler-plugin'), ignore_errors=True)
open(stamp, 'w').write(h.hexdigest())
print('aapt: linked %d resource folders -> %s; R classes for %d packages -> %s'
      % (len(res_dirs) + 1, apk, len(r_sources), classes_dir))
