// Stand-in for the archive platform's general helper (mellevex.util.Helper): only the members the program calls.
package mellevex.util;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.file.Files;

public class Helper {
    public static void DEBUG(String text) {
        Syslog.log(7, "DEBUG", text);
    }

    public static void DEBUG(String tag, String text) {
        Syslog.log(7, tag, text);
    }

    public static void DEBUG(Throwable th) {
        Syslog.log(7, "DEBUG", throwable2String(th));
    }

    public static void ERRORLOG(String text) {
        Syslog.log(3, "ERROR", text);
    }

    public static void ERRORLOG(String tag, String text) {
        Syslog.log(3, tag, text);
    }

    public static String toString(Throwable th) {
        return th == null ? "null" : th.toString();
    }

    public static String throwable2String(Throwable th) {
        StringWriter sw = new StringWriter();
        th.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    public static void defaultCatch(Throwable th) {
        ERRORLOG(throwable2String(th));
    }

    /**
     * Runs a process (env: its environment as NAME=value, or null for this process's) and waits
     * for it; standard output and standard error are read in full (null when the process wrote none).
     */
    public static RunCommandResult runCommandEx(String[] command, String[] env) throws IOException, InterruptedException {
        Process p = Runtime.getRuntime().exec(command, env);
        p.getOutputStream().close();
        java.util.concurrent.CompletableFuture<byte[]> err = java.util.concurrent.CompletableFuture.supplyAsync(() -> {
            try {
                return p.getErrorStream().readAllBytes();
            } catch (IOException e) {
                return new byte[0];
            }
        });
        byte[] out = p.getInputStream().readAllBytes();
        int exit = p.waitFor();
        byte[] error = err.join();
        return new RunCommandResult(exit, out.length == 0 ? null : new String(out), error.length == 0 ? null : new String(error));
    }

    public static String URLDecodeUTF8(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The class name prefix of the Java tasks kept in folder path: the folder is named after their package. */
    public static String convertPathForJavaTask(String path) {
        String folder = path.replaceAll("/+$", "");
        return folder.substring(folder.lastIndexOf('/') + 1);
    }

    /** Removes the folder path and all it holds (links are removed, not followed); false when some is left. */
    public static boolean removeDirectoryRecursively(String path) {
        File dir = new File(path);
        File[] files = Files.isSymbolicLink(dir.toPath()) ? null : dir.listFiles();
        for (File f : files == null ? new File[0] : files) {
            removeDirectoryRecursively(f.getPath());
        }
        return dir.delete() || !dir.exists();
    }
}
