package unity.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;

/**
 * Opens, closes and deletes the temporary files in which operators keep
 * tuples and pages that do not fit in memory.
 * <p>
 * Temporary files are made in one directory per run, under java.io.tmpdir,
 * and are deleted when the JVM exits if nobody deleted them before.
 */
public class FileManager {

    private static File tempDir;
    private static int fileCount = 0;

    /**
     * Returns a new file name for a temporary file. Only the last part of prefix
     * (after any directory) is used in the name.
     */
    public static synchronized String createTempFileName(String prefix) throws IOException {
	// Synchronized so the lazy directory creation and the counter increment cannot interleave.
	// Without it, two threads could make two directories or get the same number.
	if (tempDir == null) {
	    tempDir = Files.createTempDirectory("unity").toFile();
	    tempDir.deleteOnExit();
	}
	// The counter keeps names unique for the run. Prefix "/data/sort" gives "sort.0.tmp", then
	// "sort.1.tmp".
	File f = new File(tempDir, new File(prefix).getName() + "." + (fileCount++) + ".tmp");
	// This file is registered after its directory, so it is deleted at exit before the directory,
	// and the directory is empty by the time its own deletion runs.
	f.deleteOnExit();
	return f.getPath();
    }

    /** Creates a new empty temporary directory and returns its absolute path. */
    public static String getTemporaryPath() throws IOException {
	// Each call makes another directory, and it is not registered for deletion at exit. The caller
	// removes it, for example with deleteDirectory.
	return Files.createTempDirectory("unity").toFile().getAbsolutePath();
    }

    public static BufferedInputStream openInputFile(String fileName) throws FileNotFoundException {
	return new BufferedInputStream(new FileInputStream(fileName));
    }

    public static BufferedOutputStream openOutputFile(String fileName) throws FileNotFoundException {
	return new BufferedOutputStream(new FileOutputStream(fileName));
    }

    /** @param mode as for RandomAccessFile ("r" or "rw") */
    public static RandomAccessFile openInputOutputFile(String fileName, String mode) throws FileNotFoundException {
	return new RandomAccessFile(fileName, mode);
    }

    public static void closeFile(BufferedInputStream in) throws IOException {
	if (in != null)
	    in.close();
    }

    /** Flushes and closes the file. */
    public static void closeFile(BufferedOutputStream out) throws IOException {
	if (out != null)
	    out.close();
    }

    public static boolean deleteFile(String fileName) {
	return new File(fileName).delete();
    }

    /** Deletes the directory with all its files and subdirectories. */
    public static boolean deleteDirectory(File dir) {
	// listFiles gives null when dir is not a directory or cannot be listed. Then only dir.delete
	// is tried.
	File[] files = dir.listFiles();
	if (files != null)
	    for (int i = 0; i < files.length; i++)
		if (files[i].isDirectory())
		    deleteDirectory(files[i]);
		else
		    files[i].delete();
	// Failures on files inside are not reported. They leave the directory non-empty, so false
	// means the directory is still there.
	return dir.delete();
    }
}
