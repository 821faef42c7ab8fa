/*
 * Checks whether exclusive file locks can be taken under a given root directory by making a new
 * randomly named subfolder, creating and locking two files in it one after another, then deleting
 * them. Setting the system property below to true makes the check report failure without touching
 * the disk.
 */
package com.solmerix.apache.derby;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.util.UUID;

/**
 * <p>
 * Check that locking mechanism works as expected.
 * </p>
 */
public class FileLockingCheck {
    public static boolean shouldFailForTesting() {
        // Boolean.getBoolean is true only when the system property exists and equals "true",
        // ignoring case.
        return Boolean.getBoolean(TEST_ONLY_VM_OPTION_TO_FAIL_CHECKS);
    }

    private final File myRootFolder;

    /**
     * Name of VM option that should be set to simulate that file locking is not working.
     */
    public static final String TEST_ONLY_VM_OPTION_TO_FAIL_CHECKS = "com.solmerix.apache.derby.locking-should-fail-for-testing";

    public FileLockingCheck(File rootFolder) {
        this.myRootFolder = rootFolder;
    }

    /**
     * Verifies locking by creating two files in new created temp folder and trying to lock each of them.
     */
    public boolean canLockTwoSeparateFiles() {
        if (shouldFailForTesting()) {
            return false;
        }
        File tempFolder = pickUnusedTempFolder(myRootFolder);
        if (!tempFolder.mkdirs()) {
            throw new IllegalStateException("Can't create temp folder in: " + myRootFolder);
        }
        File first = new File(tempFolder, "fileA.bin");
        File second = new File(tempFolder, "fileB.bin");
        // Each lock is released before the next file is opened, so this tests each file on its
        // own; && skips the second file when the first fails.
        boolean canLockBothFiles = canCreateAndLockFile(first) && canCreateAndLockFile(second);
        // Cleanup errors are ignored so they never change the result; the folder is removed last
        // because it must be empty to delete.
        for (File nextFile : new File[] {first, second}) {
            try {
                Files.deleteIfExists(nextFile.toPath());
            } catch (IOException ignored) {
            }
        }
        try {
            Files.deleteIfExists(tempFolder.toPath());
        } catch (IOException ignored) {
        }
        return canLockBothFiles;
    }

    private File pickUnusedTempFolder(File folder) {
        assert folder.exists() && folder.isDirectory();
        int tries = 0;
        while (true) {
            ++tries;
            // Gives up after ten names that already exist instead of looping forever.
            if (tries > 10) {
                throw new IllegalStateException("Can't create temp folder in: " + folder);
            }
            File tempFolder = new File(folder, UUID.randomUUID().toString());
            // Only absence is checked here; the caller's mkdirs creates the folder.
            if (!tempFolder.exists()) {
                return tempFolder;
            }
        }
    }

    private boolean canCreateAndLockFile(File file) {
        FileLock lock = null;
        boolean result;
        try (RandomAccessFile rwFile = new RandomAccessFile(file, "rw")) {
            // tryLock returns null when another program holds an overlapping lock, which counts as
            // failure just like an IOException.
            lock = rwFile.getChannel().tryLock();
            result = lock != null;
        } catch (IOException e) {
            result = false;
        } finally {
            if (lock != null) {
                try {
                    lock.release();
                } catch (IOException ignored) {
                }
            }
        }
        return result;
    }
}
