import com.solmerix.apache.derby.FileLockingCheck;

import java.io.File;

/**
 * Runs the file locking check on the folder given as the first argument and prints the answer.
 */
public class CheckLocking {
    public static void main(String[] args) {
        System.out.println(new FileLockingCheck(new File(args[0])).canLockTwoSeparateFiles());
    }
}
