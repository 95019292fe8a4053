#!/usr/bin/env python3
"""Resolve the androidx dependency closure the way Gradle would (Gradle module metadata,
Android/JVM runtime variant, highest version wins, dependency constraints honoured) and print
Maven <dependency> elements with exact versions, the right <type> (aar/jar) and a *:* exclusion,
so Maven never tries to mediate the androidx graph itself.  Non-androidx modules are printed as
plain Maven deps (Maven resolves their own transitive deps fine).

Usage: resolve_android_deps.py [--pom pom.xml] g:a:v ... [--test g:a:v ...]
With --pom, the block between the BEGIN/END generated markers of pom.xml is replaced; otherwise the
elements are printed.  Run by a developer when a version changes (tools/update-deps.sh); CI never
runs it.  The output is deterministic for given roots."""
import json, os, sys, urllib.request, urllib.error, re
import xml.etree.ElementTree as ET

# the Maven repository to read module metadata from (Maven Central or a mirror of it)
REPO = os.environ["MAVEN_REPO_URL"].rstrip("/")
# Groups whose graph this script flattens itself (everything that may publish AARs or Gradle-only
# metadata).  Other groups are emitted as ordinary Maven dependencies and Maven resolves them.
EXPAND = ("androidx.", "com.google.android.gms", "com.google.mlkit", "com.google.android.odml")
CACHE = os.path.expanduser("~/.cache/android-deps-resolver")

def fetch(path):
    local = os.path.join(CACHE, path)
    if os.path.exists(local):
        data = open(local, "rb").read()
        return None if data == b"__404__" else data
    os.makedirs(os.path.dirname(local), exist_ok=True)
    try:
        data = urllib.request.urlopen(f"{REPO}/{path}", timeout=60).read()
    except urllib.error.HTTPError as e:
        if e.code == 404:
            open(local, "wb").write(b"__404__"); return None
        raise
    open(local, "wb").write(data)
    return data

def vkey(v):
    parts = re.split(r"[.-]", v)
    out = []
    for p in parts:
        if p.isdigit(): out.append((2, int(p), ""))
        else:
            # pre-releases sort below the release
            rank = {"alpha": -3, "beta": -2, "rc": -1}.get(re.sub(r"\d+", "", p).lower(), 0)
            num = int(re.sub(r"\D", "", p) or 0)
            out.append((1 if rank else 3, rank, num))
    return out

def gpath(g, a, v, ext):
    return f"{g.replace('.', '/')}/{a}/{v}/{a}-{v}.{ext}"

def pick_variant(variants):
    def attrs(v): return v.get("attributes", {})
    cands = [v for v in variants
             if attrs(v).get("org.gradle.usage") in ("java-runtime",)
             and attrs(v).get("org.gradle.category", "library") == "library"
             and attrs(v).get("org.gradle.docstype") is None]
    if not cands:
        cands = [v for v in variants if attrs(v).get("org.gradle.usage") == "java-api"]
    for plat in ("androidJvm", "jvm"):
        c = [v for v in cands if attrs(v).get("org.jetbrains.kotlin.platform.type") == plat]
        if c: return c[0]
    c = [v for v in cands if attrs(v).get("org.jetbrains.kotlin.platform.type") is None]
    # prefer release build type for plain android libs
    rel = [v for v in c if attrs(v).get("com.android.build.api.attributes.BuildTypeAttr") in (None, "release")]
    return (rel or c or cands or [None])[0]

def ver_of(d):
    v = d.get("version", {})
    return v.get("strictly") or v.get("requires") or v.get("prefers")

def describe(g, a, v):
    """-> (g, a, v, ext, deps[list of (g,a,v)], constraints[list of (g,a,v)])"""
    mod = fetch(gpath(g, a, v, "module"))
    if mod:
        m = json.loads(mod)
        var = pick_variant(m["variants"])
        if var is None:
            return (g, a, v, "jar", [], [])
        if "available-at" in var:
            at = var["available-at"]
            return describe(at["group"], at["module"], at["version"])
        files = var.get("files", [])
        ext = "aar" if any(f["name"].endswith(".aar") for f in files) else ("jar" if files else "pom")
        deps = [(d["group"], d["module"], ver_of(d)) for d in var.get("dependencies", []) if ver_of(d)]
        cons = [(d["group"], d["module"], ver_of(d)) for d in var.get("dependencyConstraints", []) if ver_of(d)]
        return (g, a, v, ext, deps, cons)
    pom = fetch(gpath(g, a, v, "pom"))
    if pom is None:
        raise SystemExit(f"MISSING on Central: {g}:{a}:{v}")
    ns = {"m": "http://maven.apache.org/POM/4.0.0"}
    root = ET.fromstring(pom)
    pk = root.findtext("m:packaging", "jar", ns)
    deps = []
    for d in root.findall("m:dependencies/m:dependency", ns):
        scope = d.findtext("m:scope", "compile", ns)
        if scope not in ("compile", "runtime") or d.findtext("m:optional", "false", ns) == "true":
            continue
        dv = (d.findtext("m:version", "", ns) or "").strip("[]").split(",")[0]
        if dv and "$" not in dv:
            deps.append((d.findtext("m:groupId", "", ns), d.findtext("m:artifactId", "", ns), dv))
    return (g, a, v, "aar" if pk == "aar" else "jar", deps, [])

def resolve(roots):
    want = {}      # (g,a) -> version
    for g, a, v in roots:
        want[(g, a)] = max(want.get((g, a), v), v, key=vkey)
    while True:
        seen, order, info = set(), [], {}
        reqs, cons = dict(want), {}
        stack = list(want.keys())
        while stack:
            ga = stack.pop()
            if ga in seen: continue
            seen.add(ga)
            g, a = ga
            if not g.startswith(EXPAND):
                order.append(ga); continue
            d = describe(g, a, reqs[ga])
            info[ga] = d
            order.append(ga)
            for dg, da, dv in d[4]:
                k = (dg, da)
                reqs[k] = max(reqs.get(k, dv), dv, key=vkey)
                stack.append(k)
            for cg, ca, cv in d[5]:
                cons[(cg, ca)] = max(cons.get((cg, ca), cv), cv, key=vkey)
        new = {}
        for ga in seen:
            v = reqs[ga]
            if ga in cons: v = max(v, cons[ga], key=vkey)
            new[ga] = v
        if new == {**want, **new} and all(want.get(k) == v for k, v in new.items()):
            return new, info
        want = new

def main():
    args = sys.argv[1:]
    test_roots, roots, pom = [], [], None
    cur = roots
    it = iter(args)
    for x in it:
        if x == "--test": cur = test_roots; continue
        if x == "--pom": pom = next(it); continue
        cur.append(tuple(x.split(":")))
    out = []
    def emit(s): out.append(s)
    main_sel, info = resolve(roots)
    all_sel, info2 = resolve(roots + test_roots)
    info.update(info2)
    def base(a): return re.sub(r"-(jvm|android)$", "", a)
    main_bases = {(g, base(a)) for g, a in main_sel}
    for ga, v in sorted(all_sel.items()):
        g, a = ga
        if g == "org.jetbrains.kotlin" and a in ("kotlin-stdlib-common", "kotlin-stdlib-jdk7", "kotlin-stdlib-jdk8"):
            continue  # merged into kotlin-stdlib since 1.8; pinning kotlin-stdlib is enough
        in_main = ga in main_sel or (g, base(a)) in main_bases
        scope = "" if in_main else "\n      <scope>test</scope>"
        if ga in main_sel and main_sel[ga] != v:
            print(f"<!-- NOTE {g}:{a} main={main_sel[ga]} test={v} -->", file=sys.stderr)
        if g.startswith(EXPAND):
            g, a, v, ext = describe(g, a, v)[:4]
            typ = f"\n      <type>{ext}</type>" if ext != "jar" else ""
            if ext == "pom": continue
            emit(f"    <dependency>\n      <groupId>{g}</groupId>\n      <artifactId>{a}</artifactId>\n      <version>{v}</version>{typ}{scope}\n      <exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions>\n    </dependency>")
        else:
            emit(f"    <dependency>\n      <groupId>{g}</groupId>\n      <artifactId>{a}</artifactId>\n      <version>{v}</version>{scope}\n    </dependency>")
    frag = "\n".join(out) + "\n"
    if pom is None:
        sys.stdout.write(frag); return
    text = open(pom, encoding="utf-8").read()
    begin = text.index("-->", text.index("<!-- ===== BEGIN generated")) + 4
    end = text.index("    <!-- ===== END generated")
    open(pom, "w", encoding="utf-8").write(text[:begin] + frag + text[end:])

main()
