#!/usr/bin/env python3
"""Android resource step of a plain-Maven build (no Gradle, no Android SDK).

Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin wrote
target/aars.txt and target/aars-test.txt (the .aar files of the compile / test scope).  It

  1. unzips every AAR (classes.jar, libs/*.jar, res/, R.txt, AndroidManifest.xml, assets/)
     to target/aars/<name>/ and their classes into target/aar-classes/ (compile scope) or
     target/aar-test-classes/ (test scope only);
  2. copies the libraries' res/ to target/aapt-res/<name>/, rewritten for Debian's aapt v1
     (see sanitize_values() / framework_attrs());
  3. runs `aapt package` once over the app's res/ + every library res/ against
     framework-res.apk (API 29) -> target/resources.ap_ + a symbol table (R.txt) with final ids;
  4. writes R.java for the app package and for every library package that has an R.txt,
     with the final ids (what AGP does for a non-namespaced app) -> target/generated-sources/r;
  5. writes com/android/tools/test_config.properties for Robolectric's binary resources
     -> target/generated-test-resources/robolectric.

Needs: python3, `apt-get install aapt android-framework-res`.
usage: android-resources.py <project basedir> <project build directory>
"""
import glob
import hashlib
import os
import re
import shutil
import subprocess
import sys
import zipfile

BASEDIR, TARGET = (os.path.abspath(p) for p in sys.argv[1:3])
SRC_MAIN = os.path.join(BASEDIR, 'src', 'main')
MANIFEST = os.path.join(SRC_MAIN, 'AndroidManifest.xml')
APP_RES = os.path.join(SRC_MAIN, 'res')
APP_ASSETS = os.path.join(SRC_MAIN, 'assets')
APP_JAVA = os.path.join(SRC_MAIN, 'java')
FRAMEWORK = os.environ.get('ANDROID_FRAMEWORK_RES', '/usr/share/android-framework-res/framework-res.apk')
AAPT = os.environ.get('AAPT', 'aapt')

AARS_DIR = os.path.join(TARGET, 'aars')
AAR_CLASSES = os.path.join(TARGET, 'aar-classes')            # compile scope
AAR_TEST_CLASSES = os.path.join(TARGET, 'aar-test-classes')  # test scope only
AAPT_RES = os.path.join(TARGET, 'aapt-res')
AAPT_OUT = os.path.join(TARGET, 'aapt-out')
ASSETS = os.path.join(TARGET, 'merged-assets')
R_SRC = os.path.join(TARGET, 'generated-sources', 'r')
TEST_CONFIG_DIR = os.path.join(TARGET, 'generated-test-resources', 'robolectric', 'com', 'android', 'tools')
APK = os.path.join(TARGET, 'resources.ap_')
STAMP = os.path.join(TARGET, 'android-resources.stamp')

UNZIP_RE = re.compile(r'^(classes\.jar|libs/.+\.jar|R\.txt|AndroidManifest\.xml|res/.+|assets/.+)$')


def log(msg):
    print('[android-resources] ' + msg, flush=True)


def die(msg):
    print('[android-resources] ERROR: ' + msg, file=sys.stderr, flush=True)
    sys.exit(1)


def files_under(d):
    for root, _, files in os.walk(d):
        for f in files:
            yield os.path.join(root, f)


def fingerprint(aars):
    h = hashlib.sha256()
    inputs = list(aars) + [MANIFEST, os.path.abspath(__file__)]
    for d in (APP_RES, APP_ASSETS):
        if os.path.isdir(d):
            inputs += sorted(files_under(d))
    if os.path.isdir(APP_JAVA):   # a committed R.java changes what we generate
        inputs += sorted(glob.glob(os.path.join(APP_JAVA, '**', 'R.java'), recursive=True))
    for p in inputs:
        st = os.stat(p)
        h.update(f'{p}\0{st.st_size}\0{st.st_mtime_ns}\n'.encode())
    return h.hexdigest()


def manifest_package(path):
    m = re.search(r'\bpackage\s*=\s*"([^"]+)"', open(path, encoding='utf-8').read())
    return m.group(1) if m else None


# ---------------------------------------------------------------- 1. unzip
def unzip_aars(aars, test_only):
    shutil.rmtree(AARS_DIR, ignore_errors=True)
    for d in (AAR_CLASSES, AAR_TEST_CLASSES):
        shutil.rmtree(d, ignore_errors=True)
        os.makedirs(d)
    libs = []
    for aar in aars:
        classes_dir = AAR_TEST_CLASSES if aar in test_only else AAR_CLASSES
        name = os.path.basename(aar)[:-len('.aar')]
        out = os.path.join(AARS_DIR, name)
        with zipfile.ZipFile(aar) as z:
            z.extractall(out, [n for n in z.namelist() if UNZIP_RE.match(n)])
        for jar in [os.path.join(out, 'classes.jar')] + sorted(glob.glob(os.path.join(out, 'libs', '*.jar'))):
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(classes_dir, [n for n in z.namelist()
                                               if not n.startswith('META-INF/') or n.endswith('.kotlin_module')])
        libs.append(dict(name=name, dir=out, package=manifest_package(os.path.join(out, 'AndroidManifest.xml'))))
    return libs


# ---------------------------------------------------------------- 2. sanitize res for aapt v1
def framework_attrs():
    """Public android:attr names known to framework-res.apk (API 29)."""
    out = subprocess.run([AAPT, 'dump', 'resources', FRAMEWORK], capture_output=True, text=True).stdout
    return set(re.findall(r'spec resource 0x0101[0-9a-f]{4} android:attr/(\w+)', out))


def sanitize_values(text, fw_attrs, dropped):
    # aapt v1 does not know the <id name="x"/> shorthand (an aapt2 feature)
    text = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id\s+name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)

    # attributes newer than API 29 (e.g. android:lStar) cannot be resolved against framework-res 29
    def new_attr(name):
        return name not in fw_attrs

    def drop_styleable_attr(m):
        if new_attr(m.group(1)):
            dropped.add('android:' + m.group(1))
            return ''
        return m.group(0)
    text = re.sub(r'<attr\s+name="android:(\w+)"\s*/>', drop_styleable_attr, text)
    text = re.sub(r'<item\s+name="android:(\w+)"[^>]*>.*?</item>',
                  lambda m: (dropped.add('android:' + m.group(1)) or '') if new_attr(m.group(1)) else m.group(0),
                  text, flags=re.S)
    return text


def sanitize_xml(text, fw_attrs, dropped):
    def drop(m):
        if m.group(1) not in fw_attrs:
            dropped.add('android:' + m.group(1))
            return ''
        return m.group(0)
    return re.sub(r'\s+android:(\w+)\s*=\s*"[^"]*"', drop, text)


def prepare_res(libs, fw_attrs):
    shutil.rmtree(AAPT_RES, ignore_errors=True)
    dirs, dropped = [], set()
    for lib in libs:
        src = os.path.join(lib['dir'], 'res')
        if not os.path.isdir(src):
            continue
        dst = os.path.join(AAPT_RES, lib['name'])
        for f in files_under(src):
            rel = os.path.relpath(f, src)
            out = os.path.join(dst, rel)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            if f.endswith('.xml'):
                text = open(f, encoding='utf-8').read()
                if rel.startswith('values'):
                    text = sanitize_values(text, fw_attrs, dropped)
                else:
                    text = sanitize_xml(text, fw_attrs, dropped)
                open(out, 'w', encoding='utf-8').write(text)
            else:
                shutil.copyfile(f, out)
        dirs.append(dst)
    if dropped:
        log('not in framework-res API 29, dropped from library resources: ' + ', '.join(sorted(dropped)))
    return dirs


def merge_assets(libs):
    shutil.rmtree(ASSETS, ignore_errors=True)
    os.makedirs(ASSETS)
    for src in [os.path.join(lib['dir'], 'assets') for lib in reversed(libs)] + [APP_ASSETS]:
        if os.path.isdir(src):
            shutil.copytree(src, ASSETS, dirs_exist_ok=True)


# ---------------------------------------------------------------- 3. aapt
def run_aapt(res_dirs):
    shutil.rmtree(AAPT_OUT, ignore_errors=True)
    os.makedirs(AAPT_OUT)
    cmd = [AAPT, 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', MANIFEST, '-I', FRAMEWORK, '-J', AAPT_OUT, '--output-text-symbols', AAPT_OUT,
           '-F', APK]
    for d in ([APP_RES] if os.path.isdir(APP_RES) else []) + res_dirs:   # first -S wins
        cmd += ['-S', d]
    if os.listdir(ASSETS):
        cmd += ['-A', ASSETS]
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode != 0:
        die('aapt failed:\n' + r.stdout + r.stderr)


# ---------------------------------------------------------------- 4. R.java
def parse_rtxt(path):
    """R.txt -> ({(type, name): id}, {styleable: ([attr ids], [attr names by index])}).
    In R.txt every `int styleable <S>_<attr> <index>` line follows its `int[] styleable <S> {...}` line."""
    syms, styleables, cur = {}, {}, None
    for line in open(path, encoding='utf-8'):
        p = line.split(None, 3)
        if len(p) < 4:
            continue
        jtype, typ, name, val = p
        if jtype == 'int[]':
            ids = [int(x, 16) for x in re.findall(r'0x[0-9a-fA-F]+', val)]
            cur = name
            styleables[name] = (ids, [None] * len(ids))
        elif typ == 'styleable':
            ids, attrs = styleables[cur]
            assert name.startswith(cur + '_'), (path, line)
            attrs[int(val)] = name[len(cur) + 1:]
        else:
            syms[(typ, name)] = int(val, 16)
    return syms, styleables


def java_r(package, syms, styleables, final_syms, attr_id):
    by_type = {}
    missing = []
    for (typ, name) in sorted(syms):
        v = final_syms.get((typ, name))
        if v is None:
            missing.append(f'{typ}/{name}')
            continue
        by_type.setdefault(typ, []).append(f'    public static final int {name} = 0x{v:08x};')
    for s, (lib_ids, attrs) in sorted(styleables.items()):
        entries = []
        for i, a in enumerate(attrs):
            if a is None:
                continue
            if a.startswith('android_'):
                aid = lib_ids[i] or attr_id('android', a[len('android_'):])
            else:
                aid = attr_id(None, a)
            if not aid:
                missing.append(f'styleable/{s}_{a}')
                continue
            entries.append((aid, a))
        entries.sort()
        lines = by_type.setdefault('styleable', [])
        lines.append(f'    public static final int[] {s} = {{ ' + ', '.join(f'0x{i:08x}' for i, _ in entries) + ' };')
        for idx, (_, a) in enumerate(entries):
            lines.append(f'    public static final int {s}_{a} = {idx};')
    out = [f'/* generated by tools/android-resources.py -- do not edit */', f'package {package};', '',
           'public final class R {', '  private R() {}']
    for typ in sorted(by_type):
        out += [f'  public static final class {typ} {{', f'    private {typ}() {{}}'] + by_type[typ] + ['  }']
    out.append('}')
    path = os.path.join(R_SRC, *package.split('.'), 'R.java')
    os.makedirs(os.path.dirname(path), exist_ok=True)
    open(path, 'w', encoding='utf-8').write('\n'.join(out) + '\n')
    return missing


def write_r_classes(app_package, libs):
    shutil.rmtree(R_SRC, ignore_errors=True)
    os.makedirs(R_SRC)
    final_syms, final_sty = parse_rtxt(os.path.join(AAPT_OUT, 'R.txt'))
    android_attrs = {}

    def attr_id(ns, name):
        if ns == 'android':
            return android_attrs.get(name)
        return final_syms.get(('attr', name))

    # android attr ids that aapt (API 29) dropped are taken from the libraries' own R.txt
    lib_tables = []
    for lib in libs:
        rtxt = os.path.join(lib['dir'], 'R.txt')
        if lib['package'] and os.path.exists(rtxt) and os.path.getsize(rtxt) > 0:
            syms, sty = parse_rtxt(rtxt)
            lib_tables.append((lib, syms, sty))
            for s, (ids, attrs) in sty.items():
                for i, a in enumerate(attrs):
                    if a and a.startswith('android_') and ids[i]:
                        android_attrs[a[len('android_'):]] = ids[i]
    for s, (ids, attrs) in final_sty.items():
        for i, a in enumerate(attrs):
            if a and a.startswith('android_') and ids[i]:
                android_attrs.setdefault(a[len('android_'):], ids[i])

    # the app's own R: all symbols (like AGP), unless the sources carry a hand-kept R.java
    committed = os.path.join(APP_JAVA, *app_package.split('.'), 'R.java')
    if os.path.exists(committed):
        # keep the hand-kept R.java; its ids must be pinned with res/values/public.xml
        log(f'{os.path.relpath(committed, BASEDIR)} is committed: not generating {app_package}.R')
        check_committed_r(committed, final_syms)
    else:
        java_r(app_package, final_syms, final_sty, final_syms, attr_id)
    seen = {app_package}
    n = 0
    for lib, syms, sty in lib_tables:
        pkg = lib['package']
        if pkg in seen:
            continue
        seen.add(pkg)
        missing = java_r(pkg, syms, sty, final_syms, attr_id)
        n += 1
        if missing:
            log(f'{pkg}.R: {len(missing)} symbol(s) not in the resource table: ' + ', '.join(missing[:10]))
    log(f'R classes generated for {n} library packages' + ('' if os.path.exists(committed) else f' + {app_package}'))


def check_committed_r(path, final_syms):
    """A committed R.java only works if aapt gave every resource the same id (res/values/public.xml)."""
    src = open(path, encoding='utf-8').read()
    bad = []
    for typ, name, val in re.findall(r'R\.(\w+)\.(\w+)\s*=\s*(0x[0-9a-fA-F]+)\s*;', src) + \
            [(t, n, v) for t, n, v in re.findall(
                r'class\s+(\w+)\s*\{[^}]*?static\s+final\s+int\s+(\w+)\s*=\s*(0x[0-9a-fA-F]+)', src)]:
        if final_syms.get((typ, name)) != int(val, 16):
            got = final_syms.get((typ, name))
            bad.append(f'{typ}/{name}: R.java 0x{int(val, 16):08x}, resources ' + (f'0x{got:08x}' if got else 'missing'))
    if bad:
        die('committed R.java does not match the resource table (pin the ids in res/values/public.xml):\n  '
            + '\n  '.join(bad))


# ---------------------------------------------------------------- 5. Robolectric
def write_test_config(app_package):
    os.makedirs(TEST_CONFIG_DIR, exist_ok=True)
    with open(os.path.join(TEST_CONFIG_DIR, 'test_config.properties'), 'w', encoding='utf-8') as f:
        f.write('# generated by tools/android-resources.py (read by Robolectric from the test class path)\n')
        # Robolectric 4.18.1 (DefaultManifestFactory) reads exactly these three keys;
        # assets are packaged into the .ap_ by aapt -A (android_merged_assets is no longer read)
        f.write(f'android_merged_manifest={MANIFEST}\n')
        f.write(f'android_resource_apk={APK}\n')
        f.write(f'android_custom_package={app_package}\n')


def main():
    def read_list(name):
        path = os.path.join(TARGET, name)
        return [p for p in open(path).read().strip().split(os.pathsep) if p] if os.path.exists(path) else []
    main_aars = read_list('aars.txt')                       # compile scope
    test_aars = [a for a in read_list('aars-test.txt') if a not in main_aars]
    aars = main_aars + test_aars
    if shutil.which(AAPT) is None or not os.path.exists(FRAMEWORK):
        die('needs Debian packages: apt-get install aapt android-framework-res')
    app_package = manifest_package(MANIFEST)
    fp = fingerprint(aars)
    if os.path.exists(STAMP) and open(STAMP).read() == fp and os.path.exists(APK):
        log('up to date')
        return
    libs = unzip_aars(aars, set(test_aars))
    res_dirs = prepare_res(libs, framework_attrs())
    merge_assets(libs)
    run_aapt(res_dirs)
    write_r_classes(app_package, libs)
    write_test_config(app_package)
    open(STAMP, 'w').write(fp)
    log(f'{len(main_aars)} + {len(test_aars)} test AARs, {len(res_dirs)} res dirs -> {os.path.relpath(APK, BASEDIR)}')


if __name__ == '__main__':
    main()
