/*
 * Backend entry point that reads two required system properties naming the packaged Rscript and R
 * executables and passes them to RCaller's Globals.setRPaths through reflection. It then
 * reflectively calls main on the first Community application class that loads, forwarding the
 * arguments unchanged. Because every target is reached by class name, this class has no
 * compile-time reference to RCaller or to either application class.
 */
package com.alderia.community.dist.bootstrap;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Points RCaller at the packaged R executables and then starts the first
 * available Community application class.
 */
public final class CommunityBackendBootstrap {
    /**
     * The classes are tried in array order, so the first entry wins whenever both are on the class
     * path.
     */
    private static final String[] COMMUNITY_APPLICATION_CLASSES = {
        "com.alderia.community.bootstrap.CommunityWebApplication",
        "com.alderia.community.web.WebApplication"
    };

    private CommunityBackendBootstrap() {
    }

    public static void main(String[] args) {
        var rscript = requiredProperty("alderia.packaged.rscript");
        var r = requiredProperty("alderia.packaged.r");
        // A space anywhere in either path stops startup before RCaller is configured.
        if (rscript.contains(" ") || r.contains(" ")) {
            throw new IllegalStateException(
                    "RCaller 4.0.2 requires the packaged R path to contain no spaces. "
                            + "Reinstall AldeRia Community in the default directory."
            );
        }
        try {
            Class<?> globals = Class.forName("com.github.rcaller.util.Globals");
            Method setPaths = globals.getMethod("setRPaths", String.class, String.class);
            setPaths.invoke(null, rscript, r);
            var communityApplication = resolveCommunityApplicationClass();
            Method main = communityApplication.getMethod("main", String[].class);
            main.invoke(null, (Object) args);
        } catch (InvocationTargetException exception) {
            var cause = exception.getTargetException();
            if (cause instanceof RuntimeException runtimeException) {
                throw runtimeException;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw new IllegalStateException("AldeRia Community backend bootstrap failed.", cause);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(
                    "Packaged Community runtime is missing RCaller or a supported Community application class.",
                    exception
            );
        }
    }

    /**
     * Returns the first class that loads. If both are missing, the second class's
     * ClassNotFoundException is thrown; the null branch is reached only if the array is empty.
     */
    private static Class<?> resolveCommunityApplicationClass() throws ClassNotFoundException {
        ClassNotFoundException lastException = null;
        for (var className : COMMUNITY_APPLICATION_CLASSES) {
            try {
                return Class.forName(className);
            } catch (ClassNotFoundException exception) {
                lastException = exception;
            }
        }
        throw lastException == null
                ? new ClassNotFoundException("No supported Community bootstrap class was configured.")
                : lastException;
    }

    /**
     * Rejects both a missing and an all-whitespace property, naming the property in the message.
     */
    private static String requiredProperty(String name) {
        var value = System.getProperty(name);
        if (value == null || value.isBlank()) {
            throw new IllegalStateException("Required packaged runtime property is missing: " + name);
        }
        return value;
    }
}
