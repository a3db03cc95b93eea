/*
 * Runs an external command and captures its output as text, in two ways: one merges stderr into
 * stdout and reads it on the calling thread, the other drains both streams on StreamReader
 * threads. Both return the exit code, Integer.MAX_VALUE if no exit code was waited for, or
 * Integer.MIN_VALUE on failure, and destroy the process at the end.
 */
package com.evrerel.ercs.util;

import java.io.File;
import java.io.IOException;

public class ShellExecutor {
    /**
     * \u6267\u884c\u6307\u5b9a\u7684shell\u547d\u4ee4
     */
    public int execute(
        final String[] cmd,
        final String directory,
        final StringBuffer output,
        final boolean isSync) {
        int result = Integer.MAX_VALUE;

        String newDir = directory;
        // A null or empty directory runs the command from the filesystem root.
        if ((null == newDir) || (0 == newDir.length())) {
            newDir = "/";
        }

        ProcessBuilder builder = new ProcessBuilder(cmd);
        builder.directory(new File(newDir));
        builder.redirectErrorStream(true);

        Process p = null;

        try {
            p = builder.start();

            StringBuffer buffer = new StringBuffer();
            // Reading to end of stream blocks until the process closes its output, so even with
            // isSync false the call waits for that; merging stderr means only one pipe needs
            // draining.
            StreamReader.read(p.getInputStream(), buffer, null);

            if (isSync) {
                result = p.waitFor();
            }

            if (null != output) {
                output.append(buffer.toString());
            }
        } catch (InterruptedException e) {
            result = Integer.MIN_VALUE;
            MyLogger.getLogger("all").e("", e);
        } catch (Exception e) {
            result = Integer.MIN_VALUE;
            MyLogger.getLogger("all").e("", e);
        } finally {
            if (null != p) {
                p.destroy();
            }
        }

        return result;
    }

    public int execute(final String[] cmd, final StringBuffer result) {
        int ret = Integer.MAX_VALUE;
        Process p = null;

        try {
            p = Runtime.getRuntime().exec(cmd);

            StringBuffer errorContent = new StringBuffer();
            StringBuffer stdOutContent = new StringBuffer();
            // Both pipes are drained at once so a full stderr or stdout buffer cannot stall the
            // process while waitFor blocks.
            StreamReader errorReader = new StreamReader(
                    p.getErrorStream(),
                    errorContent,
                    StreamReader.READ_BY_STRING);
            StreamReader stdOutReader = new StreamReader(
                    p.getInputStream(),
                    stdOutContent,
                    StreamReader.READ_BY_STRING);

            errorReader.start();
            stdOutReader.start();

            ret = p.waitFor();
            errorReader.join();
            stdOutReader.join();

            // Any stderr text replaces stdout entirely, e.g. a command printing one warning line
            // plus a listing returns only the warning.
            if (errorContent.length() > 0) {
                result.append(errorContent.toString());
            } else {
                result.append(stdOutContent.toString());
            }
            Thread.sleep(1000);

        } catch (InterruptedException e) {
            ret = Integer.MIN_VALUE;
            MyLogger.getLogger("all").e("", e);
        } catch (IOException e) {
            ret = Integer.MIN_VALUE;
            MyLogger.getLogger("all").e("", e);
        } finally {
            if (null != p) {
                p.destroy();
            }
        }

        return ret;
    }
}
