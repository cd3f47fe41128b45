/*
 * Does the same lookup through the JBoss VFS. From the URL of this class's own .class file it
 * climbs to the enclosing jar, scans that jar's folder for the resources jar and reads the
 * manifest of the folder two levels above. The work runs once in the constructor, and any failure
 * is rethrown as a RuntimeException. resourcesJar stays null when no match is found.
 */
package ru.welvatec.resources;

import java.io.File;
import java.net.URL;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.jboss.vfs.VFS;
import org.jboss.vfs.VFSUtils;
import org.jboss.vfs.VirtualFile;
import org.jboss.vfs.VirtualFileFilter;

/**
 * Адаптер для получения ресурсов из приложения, работающего под Wildfly
 *
 */
public class PbResourceLoaderWildfly extends PbResourceLoader {

    private JarFile resourcesJar;
    private Manifest manifest;

    public PbResourceLoaderWildfly() {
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

                VirtualFile virtualClassFile = VFS.getChild(VFSUtils.toURI(classUrl));
                VirtualFile virtualJarFile = virtualClassFile.getParent();
                // For a path ending in
                // .../lib/x.jar/ru/welvatec/resources/PbResourceLoaderWildfly.class, the loop
                // climbs from the resources folder through welvatec and ru and stops at x.jar.
                while (!virtualJarFile.getName().endsWith(".jar")) {
                    virtualJarFile = virtualJarFile.getParent();
                }

                VirtualFile virtualLibFolder = virtualJarFile.getParent();
                List<VirtualFile> virtualResourceFiles = virtualLibFolder.getChildren(new VirtualFileFilter() {
                    @Override
                    public boolean accepts(VirtualFile file) {
                        // Unlike the Payara search, the name need not end in ".jar"; the first
                        // match in the returned list is used.
                        return file.getName().contains(PbResourceLoader.RESOURCES_JAR_NAME_PART);
                    }
                });

                if (virtualResourceFiles.size() > 0) {
                    VirtualFile virtualResourcesJar = virtualResourceFiles.get(0);
                    File physicalResourcesJar = virtualResourcesJar.getPhysicalFile();
                    // If VFS gives a directory as the physical file, a file of the same name next
                    // to that directory is opened instead.
                    if (physicalResourcesJar.isDirectory()) {
                        physicalResourcesJar = new File(physicalResourcesJar.getParentFile(), virtualResourcesJar.getName());
                    }

                    resourcesJar = new JarFile(physicalResourcesJar);

                }

                // When the jar sits in WEB-INF/lib, two parents up from the lib folder is the war
                // root, whose manifest VFSUtils reads.
                VirtualFile virtualWar = virtualLibFolder.getParent().getParent();
                manifest = VFSUtils.getManifest(virtualWar);

            }

        } catch (Exception e) {
            throw new RuntimeException("Ошибка при поиске файлов приложения", e);
        }
    }

}
