/*
 * Finds the application files on disk from where this class's own .class file was loaded. The jar
 * that holds it gives the lib folder, and the lib folder is searched for the resources jar. The
 * main MANIFEST.MF is read from a META-INF folder chosen by where the lib folder sits. The lookup
 * runs once in the constructor, and the getters return the stored results, which stay null when
 * nothing was found.
 */
package ru.welvatec.resources;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Предоставляет доступ к ресурсам, лежащим в jar pb-front-resources
 *
 */
public class PbResourceLoaderPayara extends PbResourceLoader {

    private File libFolder;
    private JarFile resourcesJar;
    private Manifest manifest;

    public PbResourceLoaderPayara() {
        init();
    }

    @Override
    public JarFile getResourcesJar() {
        return resourcesJar;
    }

    @Override
    public Manifest getMainManifest() {
        return manifest;
    }

    private void init() {

        try {
            Enumeration<URL> resources =
                getClass().getClassLoader().getResources(getClass().getName().replaceAll("\\.", "/") + ".class");

            if (resources.hasMoreElements()) {
                URL classUrl = resources.nextElement();

                // The cast assumes the class was loaded from inside a jar; any exception in this
                // lookup is rethrown as a RuntimeException.
                JarURLConnection connection = (JarURLConnection)classUrl.openConnection();
                URL jarUrl = connection.getJarFileURL();
                File jarFile = Paths.get(jarUrl.toURI()).toFile();
                libFolder = jarFile.getParentFile();

                resourcesJar = searchJar(RESOURCES_JAR_NAME_PART);

                File metaInfFolder;
                // Under WEB-INF/lib the manifest sits at the war root, beside WEB-INF; otherwise
                // META-INF is taken from the lib folder's parent, as for a lib folder at an ear
                // root.
                if (libFolder.getParentFile().getName().equals("WEB-INF")) {
                    metaInfFolder = new File(libFolder.getParentFile().getParentFile(), "META-INF");
                } else {
                    metaInfFolder = new File(libFolder.getParentFile(), "META-INF");
                }
                File manifestFile = new File(metaInfFolder, "MANIFEST.MF");

                if (manifestFile.exists()) {
                    try (InputStream inputStream = new FileInputStream(manifestFile)) {
                        manifest = new Manifest(inputStream);
                    }
                }

            }

        } catch (Exception e) {
            throw new RuntimeException("Ошибка при поиске файлов приложения", e);
        }
    }

    private JarFile searchJar(String namePart) {
        if (libFolder != null && libFolder.exists() && libFolder.isDirectory()) {
            File foundJar = null;
            File[] jars = libFolder.listFiles();
            if (jars != null) {
                for (File jar : jars) {
                    // The first file in listing order that ends in ".jar" and contains the name
                    // part is used; listFiles gives no fixed order.
                    if (jar.getName().endsWith(".jar") && jar.getName().contains(namePart)) {
                        foundJar = jar;
                        break;
                    }
                }
            }
            if (foundJar != null) {
                try {
                    return new JarFile(foundJar);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return null;
    }
}
