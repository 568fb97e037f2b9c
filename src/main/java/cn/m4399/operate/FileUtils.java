/*
 * Static file helpers built on java.io.File. Path strings come from joinPath. Directory and file
 * creation chain through ensureDirectory, so createFile and writeText first make any missing
 * parent directories. Text reads and writes close their streams and ignore errors on close. I/O
 * failures come back as false, null or log output rather than as exceptions.
 */
package cn.m4399.operate;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

import cn.m4399.operate.util.Logger;

public class FileUtils {
    // Joins the path parts with the file separator.
    public static String joinPath(String prefix, String... paths) {
        // On Android, where the separator is "/", joinPath("/data", "a", "b") gives "/data/a/b"; a
        // null varargs array returns the prefix alone.
        StringBuilder sb = new StringBuilder(prefix);
        if (paths != null)
            for (String p : paths) {
                sb.append(File.separator).append(p);
            }

        return sb.toString();
    }

    /**
     * Errors on close are ignored, so the caller's result, already decided, is kept.
     */
    private static void closeQuietly(Closeable stream) {
        if (stream == null)
            return;
        try {
            stream.close();
        } catch (Throwable e) {
        }
    }

    public static boolean isReadable(File file) {
        return file != null && file.exists() && file.canRead();
    }

    public static boolean isReadable(String path) {
        return isReadable(new File(path));
    }

    @SuppressLint("SetWorldReadable")
    public static void grantPermissions(String fileName) {
        File file = new File(fileName);
        // setReadable and setExecutable with ownerOnly false apply to every user; their boolean
        // results are only logged.
        Logger.info("Set file '%s' readable success? %s", fileName, file.setReadable(true, false));
        Logger.info("Set file '%s' executable success? %s", fileName, file.setExecutable(true, false));
        try {
            // Also runs chmod 755 as a separate process that is not waited on, so the mode may not
            // yet be changed when this method returns.
            String[] command = {"chmod", "755", fileName};
            Runtime.getRuntime().exec(command);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean ensureDirectory(File dirFile) {
        if (dirFile == null)
            return false;

        // Any existing path returns true here; mkdirs is tried only when nothing exists at the
        // path.
        if (dirFile.exists())
            return true;

        // mkdirs also creates every missing ancestor, and returns false if any step fails.
        return dirFile.mkdirs();
    }

    public static boolean ensureDirectoryPath(String path) {
        // An empty or null path gives false without touching the file system.
        return !TextUtils.isEmpty(path) && ensureDirectory(new File(path));
    }

    public static boolean ensureSubDirectory(String path, String... paths) {
        return ensureDirectoryPath(joinPath(path, paths));
    }

    public static boolean ensureSubDirectory(File parent, String... directories) {
        return ensureSubDirectory(parent.getAbsolutePath(), directories);
    }

    public static boolean createFile(File file) {
        if (file == null)
            return false;
        if (file.exists())
            return true;

        // Parents are made first because createNewFile fails when the parent directory is missing.
        if (!ensureDirectory(file.getParentFile()))
            return false;

        try {
            // createNewFile returns false if the file appeared between the exists check and this
            // call.
            return file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            Logger.warning("Create file error: %s", e.getMessage());
        }
        return false;
    }

    public static boolean createSubFile(String path, String... paths) {
        return createFile(new File(joinPath(path, paths)));
    }

    public static void deleteFile(File file) {
        // Missing files are skipped silently; otherwise the outcome is logged at warning level
        // whether or not the delete worked.
        if (file == null || !file.exists())
            return;

        boolean success = file.delete();
        Logger.warning("Delete file '%s' success? %s", file.getAbsoluteFile(), success);
    }

    public static void deleteFile(String path) {
        deleteFile(new File(path));
    }

    public static String readText(File file) {
        // null means the file is missing; an empty string means it is empty or the first read
        // failed.
        if (file == null || !file.exists())
            return null;

        StringBuilder content = new StringBuilder();
        InputStream is = null;
        try {
            // Reads in 8 KB chunks, decoding each chunk with the platform default charset and
            // appending it.
            byte[] got = new byte[8 * 1024];
            is = new FileInputStream(file);
            while (true) {
                int read = is.read(got);
                if (-1 == read) {
                    break;
                }
                content.append(new String(got, 0, read));
            }
        } catch (Exception e) {
            // Errors are only printed, so any text read before the failure is still returned.
            e.printStackTrace();
        } finally {
            if (null != is) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        return content.toString();
    }

    public static String readText(String path) {
        return readText(new File(path));
    }

    public static boolean writeText(File file, String text) {
        // createFile also returns true for an existing file, which the FileWriter below then
        // truncates and overwrites.
        if (!createFile(file)) {
            return false;
        }

        boolean success = false;
        BufferedWriter writer = null;

        try {
            writer = new BufferedWriter(new FileWriter(file));
            writer.write(text);
            // success is set as soon as write returns without throwing.
            success = true;
        } catch (FileNotFoundException e) {
            // FileNotFoundException must be caught before its parent IOException, or this branch
            // would be unreachable and compilation would fail.
            Logger.warning("File '%s' to write not found", file.getAbsoluteFile());
        } catch (IOException e) {
            e.printStackTrace();
            Logger.warning("Read file error: %s", e.getMessage());
        } finally {
            closeQuietly(writer);
        }

        return success;
    }

    public static boolean writeText(String filePath, String text) {
        return writeText(new File(filePath), text);
    }
}
