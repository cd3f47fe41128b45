package ru.welvatec.resources;

import java.util.jar.JarFile;
import java.util.jar.Manifest;

import ru.welvatec.PbAppServerUtils;

/**
 * Предоставляет доступ к ресурсам, лежащим в jar pb-front-resources
 *
 *
 */
public abstract class PbResourceLoader {

    /**
     * Matched as a substring of the jar file name, so the first matching jar wins.
     */
    protected static final String RESOURCES_JAR_NAME_PART = "pb-front-resources";

    private static PbResourceLoader resourceLoaderPayara;
    private static PbResourceLoader resourceLoaderWildfly;

    /**
     * GlassFish, TomEE and WebLogic share the Payara loader. Instances are cached lazily without
     * synchronization, so concurrent first calls may create more than one.
     */
    public static PbResourceLoader newResourceLoader() {
        if (PbAppServerUtils.isGlassfish() || PbAppServerUtils.isTomee() || PbAppServerUtils.isWebLogic()) {
            if (resourceLoaderPayara == null) {
                resourceLoaderPayara = new PbResourceLoaderPayara();
            }
            return resourceLoaderPayara;
        } else if (PbAppServerUtils.isWildfly()) {
            if (resourceLoaderWildfly == null) {
                resourceLoaderWildfly = new PbResourceLoaderWildfly();
            }
            return resourceLoaderWildfly;
        } else {
            // Any other server fails every call.
            throw new RuntimeException("Неучтенный сервер приложений");
        }
    }

    protected PbResourceLoader() {
    }

    /**
     * Получить jar из общей папки с ресурсами
     * @return  jar
     */
    public abstract JarFile getResourcesJar();

    /**
     * Получить манифест главного модуля war
     * @return  манифест главного модуля war
     */
    public abstract Manifest getMainManifest();
}
