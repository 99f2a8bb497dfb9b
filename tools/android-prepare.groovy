// Run by gmavenplus-plugin (goal execute, phase initialize) after Maven has resolved the
// dependencies, so `project.artifacts` already holds every .aar file of the build.
//  1. unpack each AAR under target/aar/<groupId>/<artifactId>/
//  2. put its classes.jar (and libs/*.jar) on the compile and test class paths: the resolved
//     Artifact gets the classes.jar as its file and the "jar" handler (added to class path);
//     kotlin-maven-plugin, kapt, maven-compiler-plugin and surefire all read those artifacts later
//     (each AAR's res/ is first rewritten once for Debian's aapt v1: see aapt2Only below)
//  3. run Debian's aapt over src/main/res plus every AAR's res/ -> target/android/resources.ap_
//     (binary resources for Robolectric) and R.txt; write R.java for the app package (every symbol)
//     and for each library package (the symbols of that library's own R.txt) from it
//  4. write com/android/tools/test_config.properties into target/test-classes
// Settings (-Dname=value or pom <properties>): android.manifest, android.res, android.frameworkRes
import java.util.zip.ZipFile
import org.apache.maven.artifact.DefaultArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def t0 = System.currentTimeMillis()
def target = new File(project.build.directory)
def base = project.basedir
// kotlinc and kapt compile everything on every build anyway; classes and generated sources left from an earlier
// build (of files since renamed or kept out) would shadow the sources on kotlinc's class path, and javac would
// delete the classes it made last time (maven-status) even where kotlinc has just made them anew: so they go first
['classes', 'maven-status', 'kaptStubs', 'generated-sources/kapt', 'generated-sources/kaptKotlin'].each { new File(target, it).deleteDir() }
// settings: -Dname=value on the command line, else <properties> in pom.xml, else the default
def prop = { String name, String dflt -> session.userProperties[name] ?: project.properties[name] ?: dflt }
def frameworkRes = prop('android.frameworkRes', '/usr/share/android-framework-res/framework-res.apk')
// the one manifest Robolectric sees: it reads activities from the binary copy aapt puts in the .ap_
def manifest = new File(base, prop('android.manifest', 'src/main/AndroidManifest.xml'))
def appRes = new File(base, prop('android.res', 'src/main/res'))
// the app's assets go into the .ap_ too: Robolectric's AssetManager reads them from there
def appAssets = new File(base, 'src/main/assets')

def jarHandler = new DefaultArtifactHandler('jar')
jarHandler.extension = 'jar'
jarHandler.language = 'java'
jarHandler.addedToClasspath = true

// Resource names Debian's framework-res.apk (API 29) has, e.g. "attr/lStar" is not among them
def fwApi = 29
def fwKnownCache = null
def fwKnown = {
    if (fwKnownCache == null) {
        fwKnownCache = new HashSet<String>()
        def dump = ['aapt', 'dump', 'resources', frameworkRes].execute()
        def dumpOut = new StringBuilder()
        dump.waitForProcessOutput(dumpOut, new StringBuilder())
        (dumpOut =~ /spec resource 0x\p{XDigit}+ android:(\w+\/[\w.]+):/).each { fwKnownCache << it[1] }
    }
    fwKnownCache
}

// AARs are compiled for aapt2; Debian's aapt (v1, Android 10) needs their res/ rewritten once after unpacking.
// Returns the framework attributes dropped from <declare-styleable>s, as "Styleable:attr" lines.
def aapt2Only = { File res ->
    def dropped = []
    if (!res.isDirectory()) return dropped
    // 1. qualifiers above API 29 (values-v31, color-v31 ...) reference resources aapt cannot link; Robolectric
    //    then uses the lower-API variants
    res.listFiles().findAll { d -> def m = d.name =~ /-v(\d+)(-|$)/; m.find() && (m.group(1) as int) > fwApi }*.deleteDir()
    def xmls = []
    res.eachFileRecurse { if (it.name.endsWith('.xml')) xmls << it }
    // 2. <macro> (aapt2 only): inline @macro/name, then drop the definitions
    def macros = [:]
    xmls.findAll { it.parentFile.name.startsWith('values') }.each { f ->
        (f.getText('UTF-8') =~ /(?s)<macro name="([^"]+)">(.*?)<\/macro>/).each { macros[it[1]] = it[2].trim() }
    }
    def inline
    inline = { String v -> v.replaceAll(/@macro\/([\w.]+)/) { all, n -> macros.containsKey(n) ? inline(macros[n]) : all } }
    xmls.each { f ->
        def s = f.getText('UTF-8')
        def t = s
        if (macros) t = inline(t)
        // 3. aapt2 links ids declared further down the same file; aapt needs @+id at the first use
        if (!f.parentFile.name.startsWith('values')) t = t.replaceAll(/"@id\//, '"@+id/')
        if (f.parentFile.name.startsWith('values')) {
            t = t.replaceAll(/(?s)\s*<macro name="[^"]+">.*?<\/macro>/, '')
                 // 4. <id name="x"/> (aapt2 only) -> <item type="id" name="x"/>
                 .replaceAll(/<id(\s[^>]*?)\/>/, '<item type="id"$1/>')
                 .replaceAll(/<id(\s[^>]*?)>\s*<\/id>/, '<item type="id"$1/>')
                 // 5. aapt2 takes a fraction in <dimen>; aapt wants an item of format fraction
                 .replaceAll(/<dimen name="([^"]+)">\s*(-?[\d.]+%p?)\s*<\/dimen>/, '<item name="$1" type="dimen" format="fraction">$2</item>')
                 // 6. a format on a framework attribute inside a styleable: aapt says "already defined"
                 .replaceAll(/<attr\s[^>]*name="android:[^>]*>/) { tag -> tag.replaceAll(/\s+format="[^"]*"/, '') }
            // 7. framework attributes newer than API 29 (android:lStar): dropped here, put back into R later
            t = t.replaceAll(/(?s)<declare-styleable name="([^"]+)">(.*?)<\/declare-styleable>/) { all, name, body ->
                def b = body.replaceAll(/\s*<attr name="android:(\w+)"\s*\/>/) { a2, attr ->
                    if (fwKnown().contains('attr/' + attr)) return a2
                    dropped << "${name}:${attr}"
                    ''
                }
                "<declare-styleable name=\"${name}\">${b}</declare-styleable>"
            }
        }
        if (t != s) f.setText(t, 'UTF-8')
    }
    dropped
}

def aars = project.artifacts.findAll { it.type == 'aar' }
def extra = []
def libRes = []          // [resDir, package]
def droppedAttrs = new LinkedHashSet<String>()
aars.each { a ->
    def dir = new File(target, "aar/${a.groupId}/${a.artifactId}")
    def stamp = new File(dir, '.from')
    if (!stamp.isFile() || stamp.text != a.file.path) {
        dir.deleteDir()
        dir.mkdirs()
        new ZipFile(a.file).withCloseable { zip ->
            zip.entries().findAll { !it.directory }.each { e ->
                def f = new File(dir, e.name)
                f.parentFile.mkdirs()
                zip.getInputStream(e).withCloseable { f.bytes = it.bytes }
            }
        }
        new File(dir, '.dropped-attrs').text = aapt2Only(new File(dir, 'res')).join('\n')
        stamp.text = a.file.path
    }
    def classes = new File(dir, 'classes.jar')
    if (!classes.isFile()) throw new IllegalStateException("no classes.jar in ${a.file}")
    a.file = classes
    a.artifactHandler = jarHandler
    new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.each { j ->
        def x = new DefaultArtifact(a.groupId, "${a.artifactId}-libs-${j.name - '.jar'}", a.version, a.scope, 'jar', null, jarHandler)
        x.file = j
        x.resolved = true
        extra << x
    }
    droppedAttrs.addAll(new File(dir, '.dropped-attrs').readLines().findAll { it })
    def res = new File(dir, 'res')
    def man = new File(dir, 'AndroidManifest.xml')
    if (res.isDirectory() && res.list().length > 0) {
        def m = man.text =~ /package\s*=\s*"([^"]+)"/
        libRes << [res, m.find() ? m.group(1) : null]
    }
}
// setResolvedArtifacts, not artifacts.add: later mojos re-filter the resolved set
if (extra) project.setResolvedArtifacts(new LinkedHashSet(project.artifacts + extra))
log.info("android-prepare: ${aars.size()} AARs on the class path (${extra.size()} libs jars), ${libRes.size()} with resources")

// --- aapt: resources.ap_ + R.txt, then R.java per package --------------------------------------
def appPackage = (manifest.text =~ /package\s*=\s*"([^"]+)"/).with { it.find() ? it.group(1) : null }
def gen = new File(target, 'generated-sources/android-r')
def out = new File(target, 'android')
out.mkdirs()
def apk = new File(out, 'resources.ap_')
def cmd = ['aapt', 'package', '-f', '--auto-add-overlay', '--no-version-vectors',
           '-M', manifest.path, '-I', frameworkRes, '-F', apk.path,
           '-J', new File(out, 'aapt-r').path, '--output-text-symbols', out.path,
           '-S', appRes.path] + libRes.collectMany { ['-S', it[0].path] } + (appAssets.isDirectory() ? ['-A', appAssets.path] : [])
// up to date? (command, and every file under the res dirs and the manifest)
def fp = new StringBuilder(cmd.join(' ')).append(droppedAttrs)
([manifest] + [appRes, appAssets] + libRes.collect { it[0] }).each { root ->
    if (root.isFile()) fp << root.path << root.lastModified() << root.length()
    else if (root.isDirectory()) root.eachFileRecurse { fp << it.path << it.lastModified() << it.length() }
}
def fpHash = java.security.MessageDigest.getInstance('MD5').digest(fp.toString().bytes).encodeHex().toString()
def fpFile = new File(out, 'inputs.md5')
def rCount = 0
if (!(fpFile.isFile() && fpFile.text == fpHash && apk.isFile() && gen.isDirectory())) {
    new File(out, 'aapt-r').mkdirs()
    def proc = cmd.execute()
    def sout = new StringBuilder(), serr = new StringBuilder()
    proc.waitForProcessOutput(sout, serr)
    if (proc.exitValue() != 0) {
        new File(out, 'aapt-command.txt').text = cmd.join('\n')
        throw new IllegalStateException("aapt failed (${proc.exitValue()}), command in ${out}/aapt-command.txt:\n${serr}\n${sout}")
    }
    // the whole symbol table: [javaType, type, name, value] in aapt's order
    def table = new File(out, 'R.txt').readLines().findAll { it }.collect { l -> def m = l =~ /^(int\[\]|int) (\w+) (\w+) (.*)$/; m.find(); [m.group(1), m.group(2), m.group(3), m.group(4)] }
    // Put framework attributes dropped for aapt back into their styleables, with the ids of android-all
    // (so androidx.core's R.styleable.ColorStateListItem_android_lStar exists, in a sorted array as aapt2 makes it)
    if (droppedAttrs) {
        def androidAll = project.artifacts.find { it.groupId == 'org.robolectric' && it.artifactId == 'android-all' }
        def rAttr = new URLClassLoader([androidAll.file.toURI().toURL()] as URL[], (ClassLoader) null).loadClass('android.R$attr')
        droppedAttrs.each { line ->
            def (styleable, attr) = line.split(':')
            def at = table.findIndexOf { it[0] == 'int[]' && it[1] == 'styleable' && it[2] == styleable }
            if (at < 0) return
            long id = rAttr.getField(attr).getInt(null)
            def ids = table[at][3].replaceAll(/[{}\s]/, '').split(',').findAll { it }.collect { Long.decode(it) }
            if (ids.contains(id)) return
            def sorted = (ids + [id]).sort()
            def pos = sorted.indexOf(id)
            table[at][3] = '{ ' + sorted.collect { String.format('0x%08x', it) }.join(', ') + ' }'
            for (int i = at + 1; i < table.size() && table[i][0] == 'int' && table[i][1] == 'styleable'; i++) {
                if ((table[i][3] as int) >= pos) table[i][3] = ((table[i][3] as int) + 1) as String
            }
            table.add(at + 1, ['int', 'styleable', "${styleable}_android_${attr}".toString(), pos as String])
        }
    }
    def byKey = table.collectEntries { [(it[1] + '/' + it[2]): it] }
    def writeR = { String pkg, List entries ->
        def sb = new StringBuilder("package ${pkg};\n\n/** Generated by tools/android-prepare.groovy from aapt's R.txt. */\npublic final class R {\n    private R() {}\n")
        entries.groupBy { it[1] }.sort().each { type, es ->
            sb << "    public static final class ${type} {\n        private ${type}() {}\n"
            es.each { e -> sb << "        public static final ${e[0]} ${e[2]} = ${e[3]};\n" }
            sb << '    }\n'
        }
        def f = new File(gen, pkg.replace('.', '/') + '/R.java')
        f.parentFile.mkdirs()
        f.text = sb.append('}\n').toString()
        rCount++
    }
    gen.deleteDir()
    writeR(appPackage, table)          // the app's R has every symbol
    // the app's own symbols (those no library R.txt names) also go to the packages the code imports R from
    def libKeys = new HashSet<String>()
    libRes.each { lib -> def rtxt = new File(lib[0].parentFile, 'R.txt'); if (rtxt.isFile()) rtxt.eachLine { l -> def m = l =~ /^(int\[\]|int) (\w+) (\w+) /; if (m.find()) libKeys << (m.group(2) + '/' + m.group(3)) } }
    def own = table.findAll { !libKeys.contains(it[1] + '/' + it[2]) }
    prop('android.extraPackages', '').split(',')*.trim().findAll { it && it != appPackage }.each { writeR(it, own) }
    // each library's R has only the symbols of its own R.txt (non-transitive, as AGP 8 builds them)
    def missing = 0
    libRes.findAll { it[1] && it[1] != appPackage }.groupBy { it[1] }.each { pkg, libs ->
        def keys = [:]   // "type/name" -> java type, from the libraries' own R.txt
        libs.each { lib ->
            def rtxt = new File(lib[0].parentFile, 'R.txt')
            if (rtxt.isFile()) rtxt.eachLine { l -> def m = l =~ /^(int\[\]|int) (\w+) (\w+) /; if (m.find()) keys[m.group(2) + '/' + m.group(3)] = m.group(1) }
        }
        // a symbol the merged table lacks (its resource lived only in a dropped -v30+ dir, or the library's
        // R.txt names a resource its dependency no longer has) gets a placeholder id: the class loads,
        // and only a lookup of that resource fails (Resources.NotFoundException)
        def entries = keys.collect { k, jtype ->
            if (byKey[k]) return byKey[k]
            missing++
            def (type, name) = k.split('/')
            jtype == 'int[]' ? [jtype, type, name, '{ }'] : ['int', type, name, type == 'styleable' ? '0' : String.format('0x7f7e%04x', missing)]
        }
        if (entries) writeR(pkg, entries)
    }
    if (missing) log.warn("android-prepare: ${missing} library R.txt symbols are not in the merged table (resources only in dropped -v30+ dirs?); they got placeholder ids")
    fpFile.text = fpHash
}
project.addCompileSourceRoot(gen.path)

// --- the sources built: src/main/java (and the stand-ins under stubs/) less the files out-of-build.txt names,
//     as a tree of symbolic links under target/generated-sources/app-src ---------------------------------------
def outList = new File(base, prop('android.outOfBuild', 'out-of-build.txt'))
def kept = outList.isFile() ? outList.readLines().collect { it.replaceAll(/#.*/, '').trim() }.findAll { it } as Set : [] as Set
def srcTree = new File(target, 'generated-sources/app-src')
srcTree.deleteDir()
def linked = 0
prop('android.sourceRoots', 'src/main/java').split(',')*.trim().each { rootName ->
    def root = new File(base, rootName)
    project.compileSourceRoots.remove(root.path)
    if (!root.isDirectory()) return
    root.eachFileRecurse(groovy.io.FileType.FILES) { f ->
        def rel = base.toPath().relativize(f.toPath()).toString()
        if (!(f.name.endsWith('.kt') || f.name.endsWith('.java')) || kept.contains(rel)) return
        def link = new File(srcTree, root.toPath().relativize(f.toPath()).toString())
        link.parentFile.mkdirs()
        java.nio.file.Files.createSymbolicLink(link.toPath(), f.toPath())
        linked++
    }
}
project.addCompileSourceRoot(srcTree.path)
log.info("android-prepare: ${linked} source files in the build, ${kept.size()} kept out (${outList.name})")

// --- Robolectric: where the manifest and the binary resources are -----------------------------
def cfg = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
cfg.text = """android_merged_manifest=${manifest.absolutePath}
android_resource_apk=${apk.absolutePath}
android_custom_package=${appPackage}
"""
log.info("android-prepare: ${libRes.size() + 1} res dirs, " + (rCount ? "aapt run, ${rCount} R classes written" : 'aapt skipped') +
        ", framework attrs put back into R: ${droppedAttrs}, ${System.currentTimeMillis() - t0} ms")
