#!/usr/bin/env python3
"""Dev-time helper (not part of the build): computes the Gradle-like ("highest
version wins") closure of Android libraries from their published POMs and prints
one pom.xml <dependency> line per artifact (type aar where the POM says so), each
with transitive resolution cut off. Paste the output into pom.xml.
Usage: flatten-deps.py g:a:v [g:a:v ...]
Roots should include the -ktx / lifecycle siblings at aligned versions (Gradle aligns
them through module metadata, which Maven does not read).
Check the output by hand for Kotlin-multiplatform roots whose jar holds no classes:
androidx.annotation:annotation:1.6.0 must become annotation-jvm:1.6.0; kotlin-stdlib-common
(no classes) can be dropped."""
import os, re, subprocess, sys, tempfile, xml.etree.ElementTree as ET
M2 = os.path.expanduser('~/.m2/repository')
NS = '{http://maven.apache.org/POM/4.0.0}'

def pom_path(g, a, v):
    return os.path.join(M2, *g.split('.'), a, v, f'{a}-{v}.pom')

def fetch(gavs):
    gavs = [x for x in gavs if not os.path.exists(pom_path(*x))]
    if not gavs: return
    deps = ''.join(f'<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version><type>pom</type>'
                   '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>'
                   for g, a, v in gavs)
    d = tempfile.mkdtemp()
    open(os.path.join(d, 'pom.xml'), 'w').write(
        f'<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion><groupId>x</groupId>'
        f'<artifactId>crawl</artifactId><version>1</version><dependencies>{deps}</dependencies></project>')
    r = subprocess.run(['mvn', '-q', '-B', 'dependency:resolve'], cwd=d, capture_output=True, text=True)
    if r.returncode: print(r.stdout[-3000:], file=sys.stderr)

def vkey(v):
    return [(0,int(p),"") if p.isdigit() else (1,0,p) for p in re.split(r"[.-]", v)]

def norm(v):
    m = re.fullmatch(r'\[([^,\]]+),\s*\1\]|\[([^,\]]+)\]', v.strip())
    if m: return m.group(1) or m.group(2)
    return v.strip()

def parse(g, a, v):
    t = ET.parse(pom_path(g, a, v)).getroot()
    pk = t.findtext(NS + 'packaging') or 'jar'
    props = {}
    p = t.find(NS + 'properties')
    if p is not None:
        for e in p: props[e.tag.replace(NS, '')] = e.text
    props['project.version'] = v
    out = []
    ds = t.find(NS + 'dependencies')
    for d in (ds if ds is not None else []):
        sc = d.findtext(NS + 'scope') or 'compile'
        if sc not in ('compile', 'runtime') or (d.findtext(NS + 'optional') == 'true'): continue
        dv = d.findtext(NS + 'version') or ''
        dv = re.sub(r'\$\{([^}]+)\}', lambda m: props.get(m.group(1), m.group(0)), dv)
        if not dv or '$' in dv: continue
        out.append((d.findtext(NS + 'groupId'), d.findtext(NS + 'artifactId'), norm(dv), sc))
    return pk, out

want = {}
for s in sys.argv[1:]:
    g, a, v = s.split(':'); want[(g, a)] = v
done = {}
while True:
    todo = [(g, a, v) for (g, a), v in want.items() if done.get((g, a)) != v]
    if not todo: break
    fetch(todo)
    for g, a, v in todo:
        pk, deps = parse(g, a, v)
        done[(g, a)] = v
        for dg, da, dv, sc in deps:
            cur = want.get((dg, da))
            if cur is None or vkey(dv) > vkey(cur):
                want[(dg, da)] = dv
EXCL = '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions>'
for (g, a), v in sorted(want.items()):
    pk, _ = parse(g, a, v)
    t = '<type>aar</type>' if pk == 'aar' else ''
    print(f'    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>{t}{EXCL}</dependency>')
