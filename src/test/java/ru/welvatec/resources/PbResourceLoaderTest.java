/*
 * Builds a small war in a temporary folder, with a manifest, a front-resources jar and the
 * library's own classes as WEB-INF/lib/pb-utils.jar. It then sets one server's property and calls
 * PbResourceLoader.newResourceLoader through a new URLClassLoader. The loader chosen for that
 * server must find the resources jar and the war's main manifest. Because the classes come from
 * another loader than the test's, all calls go through reflection. With no server property set,
 * the factory must fail with the unknown-server message.
 */
package ru.welvatec.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

import org.jboss.vfs.VFS;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The library's classes are loaded from a war's WEB-INF/lib by a class loader of their own, as a
 * server loads them.
 */
class PbResourceLoaderTest {

    /**
     * These are the server marker properties; each test sets at most one, and clearServer removes
     * both after it.
     */
    private static final String GLASSFISH = "com.sun.aas.instanceRoot";
    private static final String WILDFLY = "jboss.server.log.dir";

    @TempDir
    Path war;

    @AfterEach
    void clearServer() {
        System.clearProperty(GLASSFISH);
        System.clearProperty(WILDFLY);
    }

    @Test
    void payaraLoaderReadsJarFromWebInfLib() throws Exception {
        // For GlassFish, the war root is given as instance root, and the compiled classes are
        // packed into a real jar file.
        System.setProperty(GLASSFISH, war.toString());
        Path utilsJar = prepareWar().resolve("pb-utils.jar");
        writeJar(utilsJar, classesFolder());

        assertResourcesFound(PbResourceLoaderPayara.class, utilsJar.toUri().toURL());
    }

    @Test
    void wildflyLoaderReadsExplodedJarThroughVfs() throws Exception {
        // For WildFly, the war root is given as log folder, and pb-utils.jar is a folder of class
        // files copied one by one, like an exploded archive.
        System.setProperty(WILDFLY, war.toString());
        Path utilsJar = prepareWar().resolve("pb-utils.jar");
        try (Stream<Path> classes = Files.walk(classesFolder())) {
            for (Path source : classes.filter(Files::isRegularFile).toList()) {
                // Keeping each file's path relative to the class output folder keeps the package
                // folders intact.
                Path target = utilsJar.resolve(classesFolder().relativize(source).toString());
                Files.createDirectories(target.getParent());
                Files.copy(source, target);
            }
        }

        // The WildFly loader also needs the VFS and JBoss Logging jars on the new loader's path.
        assertResourcesFound(PbResourceLoaderWildfly.class, utilsJar.toUri().toURL(),
            codeSource(VFS.class), codeSource(org.jboss.logging.Logger.class));
    }

    @Test
    void unknownServerFails() {
        // No marker property is set here, so the factory must throw.
        RuntimeException exception = assertThrows(RuntimeException.class, PbResourceLoader::newResourceLoader);
        assertEquals("Неучтенный сервер приложений", exception.getMessage());
    }

    private void assertResourcesFound(Class<?> expectedLoader, URL... urls) throws Exception {
        // With the platform loader as parent, PbResourceLoader and its subclasses come from the
        // given URLs, not from the test's classpath. Hence the calls go through reflection, and
        // classes are compared by name.
        try (URLClassLoader classLoader = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader())) {
            Object loader = classLoader.loadClass(PbResourceLoader.class.getName())
                .getMethod("newResourceLoader").invoke(null);
            assertEquals(expectedLoader.getName(), loader.getClass().getName());

            // The resources jar must be the one prepareWar wrote; try-with-resources closes it
            // afterwards.
            try (JarFile jar = (JarFile) loader.getClass().getMethod("getResourcesJar").invoke(loader)) {
                assertEquals(war.resolve("WEB-INF/lib/pb-front-resources-1.0.jar").toString(), jar.getName());
            }
            // The main manifest must be the war's META-INF/MANIFEST.MF written by prepareWar.
            Manifest manifest = (Manifest) loader.getClass().getMethod("getMainManifest").invoke(loader);
            assertEquals("demo-war", manifest.getMainAttributes().getValue("Implementation-Title"));
        }
    }

    private Path prepareWar() throws Exception {
        // Lays out META-INF/MANIFEST.MF and front/style.css, then packs the latter into
        // WEB-INF/lib/pb-front-resources-1.0.jar. It returns the lib folder so the caller can add
        // its own jar.
        Path lib = Files.createDirectories(war.resolve("WEB-INF/lib"));
        Files.createDirectories(war.resolve("META-INF"));
        Files.writeString(war.resolve("META-INF/MANIFEST.MF"), "Manifest-Version: 1.0\nImplementation-Title: demo-war\n");
        Path front = Files.createDirectories(war.resolve("front"));
        Files.writeString(front.resolve("style.css"), "body {}");
        writeJar(lib.resolve("pb-front-resources-1.0.jar"), front);
        return lib;
    }

    /**
     * Stores every regular file under folder as an entry named by its relative path; no manifest
     * entry is written.
     */
    private static void writeJar(Path jar, Path folder) throws Exception {
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar));
            Stream<Path> files = Files.walk(folder)) {
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                out.putNextEntry(new ZipEntry(folder.relativize(file).toString()));
                Files.copy(file, (OutputStream) out);
            }
        }
    }

    private static Path classesFolder() throws Exception {
        // This is the folder the main classes were loaded from, taken from the code source of
        // PbResourceLoader.
        return Paths.get(codeSource(PbResourceLoader.class).toURI());
    }

    /**
     * Returns the location of the jar or folder the class was loaded from.
     */
    private static URL codeSource(Class<?> cls) {
        return cls.getProtectionDomain().getCodeSource().getLocation();
    }
}
