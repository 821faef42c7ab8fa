/*
 * Exercises FileLockingCheck against a real temporary directory. A normal run must succeed, a run
 * with the failure system property set must return false, and a regular file as root must raise
 * AssertionError. The first two tests also require the root to be left with no entries afterwards.
 */
package com.solmerix.apache.derby;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileLockingCheckTest {
    @Rule
    public TemporaryFolder myTempFolder = new TemporaryFolder();

    @Test
    public void locksTwoFilesAndLeavesRootEmpty() {
        File root = myTempFolder.getRoot();
        assertTrue(new FileLockingCheck(root).canLockTwoSeparateFiles());
        assertArrayEquals(new String[0], root.list());
    }

    @Test
    public void failsAtOnceWhenPropertyIsSet() {
        File root = myTempFolder.getRoot();
        System.setProperty(FileLockingCheck.TEST_ONLY_VM_OPTION_TO_FAIL_CHECKS, "true");
        try {
            assertFalse(new FileLockingCheck(root).canLockTwoSeparateFiles());
            assertArrayEquals(new String[0], root.list());
        } finally {
            // Cleared in finally so the JVM-wide property cannot leak into other tests, even when
            // an assertion fails.
            System.clearProperty(FileLockingCheck.TEST_ONLY_VM_OPTION_TO_FAIL_CHECKS);
        }
    }

    @Test(expected = AssertionError.class)
    public void refusesRootThatIsAFile() throws Exception {
        new FileLockingCheck(myTempFolder.newFile()).canLockTwoSeparateFiles();
    }
}
