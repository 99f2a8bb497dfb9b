#!/usr/bin/env python3
"""Resolve AndroidX/AAR dependency graphs the way Gradle would, and write the
flattened result into pom.xml between the ANDROID-DEPS markers.

Why: the POMs that Gradle publishes for AndroidX mix typed (<type>aar</type>)
and untyped references to AARs, use hard ranges such as [1.7.6] that Maven
refuses to reconcile, and name Kotlin-multiplatform "root" modules (ui, ui-text,
lifecycle-common ...) that carry no file and only point at their -android/-jvm
variant.  Maven's own resolver fails on that graph, so this script resolves it
once (highest version wins, constraints from <dependencyManagement> of the
Gradle-published POMs in the graph count as candidates, like Gradle) and writes
every resulting artifact as a direct dependency with an explicit type and an
exclusion of everything transitive.  Maven then only downloads the listed files.
A non-Gradle jar met on the way (dagger, javax.inject, guava ...) is written
without exclusions and Maven resolves its own dependencies as usual.  A version
the registry does not serve is replaced by the lowest served one above it (noted
on stdout).  A group:artifact that pom.xml declares itself, outside the block,
is left out, and org.jetbrains.kotlin:* too (pom.xml pins kotlin-stdlib).

Input : android-deps.txt (one root per line: [test:]group:artifact:version)
Output: pom.xml, the block between <!-- ANDROID-DEPS:BEGIN --> and <!-- ANDROID-DEPS:END -->
POMs are fetched with mvn (dependency:resolve on a generated pom), read from ~/.m2.
Run it again whenever android-deps.txt changes; CI does not need it.
"""
import os, re, subprocess, sys, tempfile
import xml.etree.ElementTree as ET

HERE = os.path.dirname(os.path.abspath(__file__))
ROOT = os.path.dirname(HERE)
REPO = os.environ.get('M2_REPO', os.path.expanduser('~/.m2/repository'))
NS = '{http://maven.apache.org/POM/4.0.0}'
# Groups the project pins itself in pom.xml (left out of the generated block).
SKIP_GROUPS = {'org.jetbrains.kotlin'}
# JetBrains Compose Multiplatform roots (org.jetbrains.compose.*, org.jetbrains.androidx.*) resolve to the AndroidX
# artifacts on Android, which android-deps.txt names itself; their POMs would pull desktop jars.  ktor-server-* is
# supabase gotrue's desktop OAuth callback server, which an Android app does not use.


def skipped(g, a=''):
    return g in SKIP_GROUPS or g.startswith(('org.jetbrains.compose', 'org.jetbrains.androidx', 'org.jetbrains.skiko')) or a.startswith('ktor-server')
KMP_SUFFIXES = ('-android', '-jvm')


def vkey(v):
    """Maven-ish version ordering: numbers numerically, qualifiers below release."""
    parts = re.split(r'[.\-]', v)
    out = []
    for p in parts:
        if p.isdigit():
            out.append((2, int(p), ''))
        else:
            q = {'alpha': -3, 'beta': -2, 'rc': -1}.get(re.sub(r'\d+$', '', p.lower()), -4)
            n = re.search(r'(\d+)$', p)
            out.append((q, int(n.group(1)) if n else 0, p))
    while out and out[-1] == (2, 0, ''):
        out.pop()
    return out


def base_version(spec):
    """'1.2', '[1.2]', '[1.2,1.2]', '[1.2,2.0)' -> '1.2' (the lower bound)."""
    spec = spec.strip()
    if spec[:1] in '[(':
        spec = spec[1:-1].split(',')[0].strip()
    return spec


def pom_path(g, a, v):
    return os.path.join(REPO, *g.split('.'), a, v, '%s-%s.pom' % (a, v))


def fetch_poms(gavs):
    missing = [x for x in gavs if not os.path.exists(pom_path(*x))]
    if not missing:
        return []
    deps = ''.join(
        '<dependency><groupId>%s</groupId><artifactId>%s</artifactId><version>%s</version><type>pom</type>'
        '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>'
        % x for x in missing)
    with tempfile.TemporaryDirectory() as d:
        with open(os.path.join(d, 'pom.xml'), 'w') as f:
            f.write('<project><modelVersion>4.0.0</modelVersion><groupId>tmp</groupId><artifactId>fetch</artifactId>'
                    '<version>1</version><dependencies>%s</dependencies></project>' % deps)
        r = subprocess.run(['mvn', '-B', '-q', '-f', os.path.join(d, 'pom.xml'), 'dependency:resolve'],
                           capture_output=True, text=True)
    return [x for x in missing if not os.path.exists(pom_path(*x))]


def served_versions(g, a):
    """Versions listed in the repository's maven-metadata.xml (fetched by mvn through a range)."""
    with tempfile.TemporaryDirectory() as d:
        with open(os.path.join(d, 'pom.xml'), 'w') as f:
            f.write('<project><modelVersion>4.0.0</modelVersion><groupId>tmp</groupId><artifactId>meta</artifactId>'
                    '<version>1</version><dependencies><dependency><groupId>%s</groupId><artifactId>%s</artifactId>'
                    '<version>[0,)</version><type>pom</type><exclusions><exclusion><groupId>*</groupId>'
                    '<artifactId>*</artifactId></exclusion></exclusions></dependency></dependencies></project>' % (g, a))
        subprocess.run(['mvn', '-B', '-q', '-f', os.path.join(d, 'pom.xml'), 'dependency:tree'], capture_output=True)
    out = []
    for name in ('maven-metadata-central.xml', 'maven-metadata.xml'):
        f = os.path.join(REPO, *g.split('.'), a, name)
        if os.path.exists(f):
            out += re.findall(r'<version>([^<]+)</version>', open(f).read())
    return sorted(set(out), key=vkey)


def text(el, tag):
    x = el.find(NS + tag)
    return x.text.strip() if x is not None and x.text else None


class Pom:
    def __init__(self, g, a, v):
        root = ET.parse(pom_path(g, a, v)).getroot()
        raw = open(pom_path(g, a, v)).read()
        self.gradle = 'richer model, Gradle metadata' in raw
        self.packaging = text(root, 'packaging') or 'jar'
        props = {'project.version': v, 'project.groupId': g, 'pom.version': v}
        pe = root.find(NS + 'properties')
        if pe is not None:
            for p in pe:
                props[p.tag.replace(NS, '')] = (p.text or '').strip()

        def interp(s):
            return re.sub(r'\$\{([^}]+)\}', lambda m: props.get(m.group(1), m.group(0)), s) if s else s
        self.deps, self.constraints = [], []
        dm = root.find(NS + 'dependencyManagement')
        if dm is not None:
            for d in dm.iter(NS + 'dependency'):
                if text(d, 'scope') != 'import' and text(d, 'version'):
                    self.constraints.append((text(d, 'groupId'), text(d, 'artifactId'), base_version(interp(text(d, 'version')))))
        # Traverse Gradle-published POMs and AARs; anything else is a plain jar left to Maven.
        self.traverse = self.gradle or self.packaging == 'aar'
        ds = root.find(NS + 'dependencies')
        if ds is not None and self.traverse:
            for d in ds.findall(NS + 'dependency'):
                scope = text(d, 'scope') or 'compile'
                if scope not in ('compile', 'runtime') or text(d, 'optional') == 'true':
                    continue
                if skipped(text(d, 'groupId'), text(d, 'artifactId')):
                    continue
                ver = interp(text(d, 'version'))
                if not ver:  # managed by the POM's own <dependencyManagement>
                    ver = next((cv for cg, ca, cv in self.constraints
                                if (cg, ca) == (text(d, 'groupId'), text(d, 'artifactId'))), None)
                if not ver or '${' in ver:
                    # managed by an imported BOM (lottie-compose): the roots name that library themselves
                    print('note: no version of %s in %s:%s:%s, left to the roots' % (text(d, 'artifactId'), g, a, v))
                    continue
                self.deps.append((text(d, 'groupId'), text(d, 'artifactId'), base_version(ver)))
        # A Kotlin-multiplatform root: it has no file of its own, it points at ui-android / collection-jvm ...
        self.kmp_root = any(dg == g and da in (a + s for s in KMP_SUFFIXES) for dg, da, _ in self.deps)


def resolve(roots):
    want = {}          # (g, a) -> highest requested version
    cons = {}          # (g, a) -> highest constraint version
    poms = {}

    def bump(table, g, a, v):
        if (g, a) not in table or vkey(v) > vkey(table[(g, a)]):
            table[(g, a)] = v
            return True
        return False

    for _, g, a, v in roots:
        bump(want, g, a, v)
    while True:
        # walk from the roots with the versions chosen so far
        chosen = lambda g, a: max([x for x in (want.get((g, a)), cons.get((g, a))) if x], key=vkey)
        seen, order, frontier = set(), [], [(g, a) for _, g, a, _ in roots]
        changed = False
        while frontier:
            vs = {k: chosen(*k) for k in frontier if k not in seen}
            unserved = fetch_poms(sorted({(g, a, v) for (g, a), v in vs.items() if (g, a, v) not in poms}))
            for g, a, v in unserved:
                # this mirror lacks that version: take the lowest served one above it
                up = [x for x in served_versions(g, a) if vkey(x) > vkey(v) and not re.search('alpha|beta|rc|dev', x)]
                if not up:
                    sys.exit('no served version of %s:%s at or above %s' % (g, a, v))
                print('note: %s:%s:%s is not served, using %s' % (g, a, v, up[0]))
                bump(want, g, a, up[0])
                changed = True
                vs.pop((g, a))
            nxt = []
            for g, a in frontier:
                if (g, a) in seen:
                    continue
                seen.add((g, a)); order.append((g, a))
                if (g, a) not in vs:
                    continue
                v = vs[(g, a)]
                if (g, a, v) not in poms:
                    poms[(g, a, v)] = Pom(g, a, v)
                p = poms[(g, a, v)]
                if not p.traverse:
                    continue
                for cg, ca, cv in p.constraints:
                    changed |= bump(cons, cg, ca, cv)
                for dg, da, dv in p.deps:
                    if skipped(dg, da):
                        continue
                    changed |= bump(want, dg, da, dv)
                    if (dg, da) not in seen:
                        nxt.append((dg, da))
            frontier = nxt
        if not changed:
            return [(g, a, chosen(g, a), poms[(g, a, chosen(g, a))]) for g, a in order if (g, a, chosen(g, a)) in poms], poms


def reach(start, nodes):
    """(g,a) reachable from the given roots in the final graph."""
    by = {(g, a): p for g, a, v, p in nodes}
    out, todo = set(), list(start)
    while todo:
        k = todo.pop()
        if k in out or k not in by:
            continue
        out.add(k)
        if by[k].traverse:
            todo.extend((dg, da) for dg, da, _ in by[k].deps if not skipped(dg, da))
    return out


def main():
    roots = []
    for line in open(os.path.join(ROOT, 'android-deps.txt')):
        line = line.split('#')[0].strip()
        if not line:
            continue
        scope = 'compile'
        if line.startswith('test:'):
            scope, line = 'test', line[5:]
        g, a, v = line.split(':')
        roots.append((scope, g, a, v))
    nodes, _ = resolve(roots)
    main_set = reach([(g, a) for s, g, a, _ in roots if s == 'compile'], nodes)
    lines = []
    for g, a, v, p in sorted(nodes, key=lambda n: (n[0], n[1])):
        if p.kmp_root or p.packaging == 'pom':
            continue
        typ = 'aar' if p.packaging == 'aar' else 'jar'
        scope = 'compile' if (g, a) in main_set else 'test'
        excl = '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions>' if p.traverse else ''
        lines.append('    <dependency><groupId>%s</groupId><artifactId>%s</artifactId><version>%s</version>'
                     '<type>%s</type><scope>%s</scope>%s</dependency>' % (g, a, v, typ, scope, excl))
    pom = open(os.path.join(ROOT, 'pom.xml')).read()
    begin, end = '<!-- ANDROID-DEPS:BEGIN', '<!-- ANDROID-DEPS:END -->'
    i, j = pom.index(begin), pom.index(end)
    # what pom.xml declares itself (outside the block) wins and is not repeated
    own = set(re.findall(r'<groupId>([^<]+)</groupId>\s*<artifactId>([^<]+)</artifactId>', pom[:i] + pom[j:]))
    lines = [l for l in lines if tuple(re.findall(r'<groupId>([^<]+)</groupId><artifactId>([^<]+)</artifactId>', l)[0]) not in own]
    i = pom.index('\n', i) + 1
    pom = pom[:i] + '\n'.join(lines) + '\n    ' + pom[j:]
    open(os.path.join(ROOT, 'pom.xml'), 'w').write(pom)
    print('%d artifacts (%d aar) written to pom.xml' % (len(lines), sum('<type>aar' in l for l in lines)))


if __name__ == '__main__':
    main()
