package net.norvetro.testing;

import java.io.InputStream;

import lombok.NonNull;

import net.norvetro.Apricot;

/**
 * Opens stream for given test resource file.
 */
public class TestResourceLoader {
    /**
     * Resource path of the Apricot package. For example, package a.b gives "a/b/".
     */
    private static final String packagePath = Apricot.class.getPackage().getName().replace('.', '/') + '/';
    private static final String testDirectory = packagePath + "test/";

    /**
     * Loads resource stream
     * @param fileName file name
     * @return stream
     */
    @NonNull
    public static InputStream openTestResource(@NonNull String fileName) {
        if(fileName == null) {
            throw new NullPointerException("fileName");
        }

        ClassLoader classLoader = TestResourceLoader.class.getClassLoader();
        // Resolved from the classloader root. Returns null when no such resource exists.
        return classLoader.getResourceAsStream(testDirectory + fileName);
    }
}
