// Runs in generate-sources: Maven cannot put AARs on a class path, and there is no Android SDK.
// Each AAR is unzipped and replaced by its jars; aapt2 links the app's and the libraries' resources
// into target/resources.ap_ and writes the libraries' R classes (the app keeps its own R.java).
import org.apache.maven.artifact.DefaultArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def base = project.basedir
def target = new File(project.build.directory)
def handler = new DefaultArtifactHandler('jar')
handler.addedToClasspath = true

def unzip = { File zip, File dest ->
    new java.util.zip.ZipFile(zip).withCloseable { z ->
        z.entries().each { e ->
            def f = new File(dest, e.name)
            if (e.directory) f.mkdirs()
            else { f.parentFile.mkdirs(); f.withOutputStream { o -> o << z.getInputStream(e) } }
        }
    }
}
def run = { List cmd ->
    def p = cmd*.toString().execute()
    def out = new StringBuffer()
    p.consumeProcessOutput(out, out)
    if (p.waitFor() != 0) throw new IllegalStateException("${cmd[0]} ${cmd[1]} failed:\n$out")
}

def artifacts = new LinkedHashSet()
def libraries = [:]   // package -> res folder (R.txt can list resources of the AAR's dependencies alone)
project.artifacts.each { a ->
    if (a.type != 'aar') { artifacts << a; return }
    def dir = new File(target, "aars/${a.groupId}-${a.artifactId}-${a.version}")
    if (!dir.exists()) unzip(a.file, dir)
    def jars = [new File(dir, 'classes.jar')] + (new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') } ?: [])
    jars.eachWithIndex { jar, i ->
        def j = new DefaultArtifact(a.groupId, a.artifactId, a.version, a.scope, 'jar', i == 0 ? null : "lib$i", handler)
        j.file = jar
        artifacts << j
    }
    def rTxt = new File(dir, 'R.txt')
    if (rTxt.length() > 0) {
        def pkg = new groovy.xml.XmlSlurper().parse(new File(dir, 'AndroidManifest.xml')).@package.text()
        libraries[pkg] = new File(dir, 'res')
    }
}
project.setResolvedArtifacts(artifacts)

def res = new File(target, 'res-compiled')
res.mkdirs()
def zips = libraries.findAll { pkg, dir -> dir.directory }.collect { pkg, dir ->
    def zip = new File(res, "${pkg}.zip")
    if (!zip.exists()) run(['aapt2', 'compile', '--dir', dir, '-o', zip])
    zip
}
def app = new File(res, 'app.zip')
app.delete()
run(['aapt2', 'compile', '--dir', new File(base, 'src/main/res'), '-o', app])
def gen = new File(target, 'generated-sources/r')
gen.mkdirs()
def packages = libraries.keySet() as List
def link = ['aapt2', 'link', '-o', new File(target, 'resources.ap_'),
            '--manifest', new File(base, 'src/main/AndroidManifest.xml'),
            '-I', new File(target, 'framework.jar'), '--auto-add-overlay', '--no-version-vectors'] +
        zips + ['-R', app, '--java', gen, '--custom-package', packages[0],
                '--extra-packages', packages.drop(1).join(':')]
def assets = new File(base, 'src/main/assets')
if (assets.directory) link += ['-A', assets]
run(link)

project.addCompileSourceRoot(gen.path)
project.addCompileSourceRoot(new File(base, 'stubs/libbox').path)
project.addTestCompileSourceRoot(new File(base, 'stubs').path)

// Robolectric reads the manifest and the linked resources from here.
def config = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = "android_merged_manifest=${new File(base, 'src/main/AndroidManifest.xml')}\n" +
        "android_resource_apk=${new File(target, 'resources.ap_')}\n" +
        "android_custom_package=com.velrarel.vpn\n"
