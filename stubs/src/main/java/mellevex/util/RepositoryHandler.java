// Stand-in for the archive platform's repository (mellevex.util.RepositoryHandler): the roots
// REPOSITORY_DATA (stored objects and their .desc descriptors), REPOSITORY_CACHE (raw frames,
// thumbnails, JPEGs, the study's .ima file) and REPOSITORY_PROCESSED from the settings.
package mellevex.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.stream.Stream;

import mellevex.imsession.IMEnvBase;

public class RepositoryHandler {
    public static final int DATA = 0;
    public static final int CACHE = 1;
    public static final int PROCESSED = 2;
    private static final String[] ROOTS = { "REPOSITORY_DATA", "REPOSITORY_CACHE", "REPOSITORY_PROCESSED" };

    /** The path of a resource (a study folder or file) in the repository, or null without that root. */
    public static String getLocation(int repository, String resource) {
        String root = IMEnvBase.getEnv(ROOTS[repository]);
        return root == null ? null : root + "/" + resource;
    }

    /** Removes the resource, a file or a whole folder; a missing one is not an error. */
    public static void removeResource(int repository, String resource) throws mellevex.exception.IMException {
        String location = getLocation(repository, resource);
        if (location == null || !new File(location).exists()) {
            return;
        }
        try (Stream<java.nio.file.Path> paths = Files.walk(new File(location).toPath())) {
            for (java.nio.file.Path p : (Iterable<java.nio.file.Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(p);
            }
        } catch (IOException e) {
            throw new mellevex.exception.IMException(e);
        }
    }
}
