// The project's own build step (run by gmavenplus in generate-sources):
// 1. unpacks each AAR on the class path and points the artifact at its classes;
// 2. copies the sources, less the left-out list of the pom, to target/generated-sources/app;
// 3. runs Debian's aapt over src/main/res and the libraries' res (rewritten where aapt v1 can't read them):
//    R for the app and the libraries, and the resource apk Robolectric reads;
// 4. builds the JNI stand-in of stubs/native with gcc.
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def base = project.basedir
def target = new File(project.build.directory)
def frameworkRes = project.properties['framework.res']

def run(List cmd, File dir) {
    def p = new ProcessBuilder(cmd*.toString()).directory(dir).redirectErrorStream(true).start()
    def out = p.inputStream.text
    if (p.waitFor() != 0) throw new RuntimeException("${cmd[0]} failed:\n" + out)
    out
}

// ---- 1. AARs
def handler = new DefaultArtifactHandler('aar')
handler.addedToClasspath = true
def libRes = []
def libPackages = [] as LinkedHashSet
project.artifacts.findAll { it.file?.name?.endsWith('.aar') }.each { a ->
    def dir = new File(target, "aar/${a.groupId}/${a.artifactId}-${a.version}")
    if (!new File(dir, '.done').exists()) {
        dir.deleteDir(); dir.mkdirs()
        ant.unzip(src: a.file, dest: dir)
        def libs = new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') } ?: []
        if (libs) {
            def classes = new File(dir, 'classes')
            ([new File(dir, 'classes.jar')] + libs).findAll { it.exists() }.each { ant.unzip(src: it, dest: classes) }
        }
        new File(dir, '.done').text = ''
    }
    def classes = new File(dir, 'classes')
    a.file = classes.exists() ? classes : new File(dir, 'classes.jar')
    a.artifactHandler = handler
    def res = new File(dir, 'res')
    def rTxt = new File(dir, 'R.txt')
    if (res.exists() && res.list().length > 0) libRes << dir
    if (rTxt.exists() && rTxt.length() > 0) {
        def m = new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/
        if (m.find()) libPackages << m.group(1)
    }
}

// ---- 2. sources less the left-out list
def leftOut = (project.properties['leftOut'] ?: '').readLines()*.trim().findAll { it } as Set
def src = new File(base, 'src/main/java')
def app = new File(target, 'generated-sources/app')
app.deleteDir(); app.mkdirs()
src.eachFileRecurse(groovy.io.FileType.FILES) { f ->
    def rel = src.toPath().relativize(f.toPath()).toString().replace('\\', '/')
    if (rel in leftOut) return
    def to = new File(app, rel)
    to.parentFile.mkdirs()
    to.bytes = f.bytes
}

// ---- 3. aapt
def rDir = new File(target, 'generated-sources/r')
def apk = new File(target, 'resources.ap_')
def manifest = new File(base, 'src/main/AndroidManifest.xml')
def appRes = new File(base, 'src/main/res')
def assets = new File(base, 'src/main/assets')
def inputs = [manifest, new File(base, 'pom.xml')]
[appRes, assets].findAll { it.exists() }.each { d -> d.eachFileRecurse(groovy.io.FileType.FILES) { inputs << it } }
def newest = inputs*.lastModified().max()
if (!apk.exists() || apk.lastModified() < newest || !rDir.exists()) {
    // framework attributes aapt v1 (API 29) knows
    def known = new File(target, 'framework-attrs.txt')
    if (!known.exists()) {
        def names = [] as TreeSet
        run(['aapt', 'dump', 'resources', frameworkRes], target).eachLine { l ->
            def m = l =~ /spec resource 0x[0-9a-f]+ android:attr\/(\w+)/
            if (m.find()) names << m.group(1)
        }
        known.text = names.join('\n')
    }
    def frameworkAttrs = known.readLines() as Set
    def resDirs = libRes.collect { lib -> rewriteRes(new File(lib, 'res'), new File(target, "aar-res/${lib.parentFile.name}/${lib.name}"), frameworkAttrs) }
    rDir.deleteDir(); rDir.mkdirs()
    // aapt v1 knows the foreground service types of API 29 only, so it gets a copy of the manifest
    // without the newer ones (camera, microphone, ...); the source manifest keeps them all.
    def api29Types = ['dataSync', 'mediaPlayback', 'phoneCall', 'location', 'connectedDevice', 'mediaProjection']
    def aaptManifest = new File(target, 'aapt/AndroidManifest.xml')
    aaptManifest.parentFile.mkdirs()
    aaptManifest.text = manifest.text.replaceAll(/android:foregroundServiceType="([^"]*)"/) { all, types ->
        "android:foregroundServiceType=\"${types.split(/\|/).findAll { it in api29Types }.join('|')}\""
    }
    def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', aaptManifest, '-I', frameworkRes, '-S', appRes]
    resDirs.each { cmd += ['-S', it] }
    if (assets.exists()) cmd += ['-A', assets]
    libPackages.addAll((project.properties['stubRPackages'] ?: '').split(/[\s,:]+/).findAll { it })
    cmd += ['-J', rDir, '-F', apk, '--extra-packages', libPackages.join(':')]
    log.info(run(cmd, base))
}

// Robolectric reads these from the test class path
def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = "android_merged_manifest=${manifest.absolutePath}\nandroid_resource_apk=${apk.absolutePath}\n" +
        "android_custom_package=com.calbetro.zagolive\n"

// ---- 4. the JNI stand-in
def jni = new File(base, 'stubs/native/phmsecurity.c')
def so = new File(target, 'native/libphmsecurity.so')
if (jni.exists() && (!so.exists() || so.lastModified() < jni.lastModified())) {
    so.parentFile.mkdirs()
    def home = System.getProperty('java.home')
    run(['gcc', '-shared', '-fPIC', "-I${home}/include", "-I${home}/include/linux", '-o', so, jni], base)
}

/** Copies a library's res, leaving out or rewriting what aapt v1 can't read. */
File rewriteRes(File from, File to, Set frameworkAttrs) {
    def done = new File(to.parentFile, to.name + '.done')
    if (done.exists()) return to
    to.deleteDir(); to.mkdirs()
    def macros = [:]
    from.eachFileRecurse(groovy.io.FileType.FILES) { f ->
        if (f.parentFile.name.startsWith('values') && f.name.endsWith('.xml')) {
            (f.text =~ /<macro name="([^"]+)">([^<]*)<\/macro>/).each { macros[it[1]] = it[2] }
        }
    }
    def newAttr = { String name -> !(name in frameworkAttrs) }
    from.eachDir { dir ->
        def v = dir.name =~ /-v(\d+)/
        if (v.find() && v.group(1).toInteger() >= 30) return
        def values = dir.name.startsWith('values')
        dir.eachFile { f ->
            def out = new File(to, "${dir.name}/${f.name}")
            out.parentFile.mkdirs()
            if (!f.name.endsWith('.xml')) { out.bytes = f.bytes; return }
            def text = f.text
            text = text.replaceAll(/@macro\/([\w.]+)/) { all, n -> macros[n] ?: all }
            if (values) {
                text = text.replaceAll(/(?s)<macro name="[^"]+">[^<]*<\/macro>/, '')
                text = text.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                text = text.replaceAll(/<id name="([^"]+)">\s*<\/id>/, '<item type="id" name="$1"/>')
                text = text.replaceAll(/<dimen name="([^"]+)">([-\d.]+%)<\/dimen>/, '<item type="dimen" format="fraction" name="$1">$2</item>')
                // a newer framework attribute in a styleable becomes a local one, so R.styleable keeps its name
                text = text.replaceAll(/<attr\s([^>]*?)(\/?)>/) { all, attrs, close ->
                    def m = attrs =~ /name="android:(\w+)"/
                    if (!m.find()) return all
                    if (newAttr(m.group(1))) return "<attr name=\"android_${m.group(1)}\" format=\"float|color|dimension|integer|reference|string|boolean\"${close}>"
                    "<attr name=\"android:${m.group(1)}\"${close}>"
                }
                text = text.replaceAll(/(?s)<item name="android:(\w+)"[^>]*>[^<]*<\/item>/) { all, n -> newAttr(n) ? '' : all }
                text = text.replaceAll(/(?s)<item name="android:(\w+)"[^>]*\/>/) { all, n -> newAttr(n) ? '' : all }
            } else {
                text = text.replaceAll(/\s+android:(\w+)="[^"]*"/) { all, n -> newAttr(n) ? '' : all }
                text = text.replace('"@id/', '"@+id/')
            }
            out.text = text
        }
    }
    done.text = ''
    to
}
