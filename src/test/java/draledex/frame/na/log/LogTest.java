/*
 * Checks Log's file output under the log folder of the resource root: level filtering, silent loss
 * when the folder is missing, and renaming a file left from an earlier day. Each test writes its
 * own log name and deletes the files afterwards, so no test reads another's output.
 */
package draledex.frame.na.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

import draledex.frame.na.TestApp;

public class LogTest {
	private static File logRoot;

	@BeforeClass
	public static void start() throws Exception {
		TestApp.start();
		logRoot = new File(System.getProperty("application.resource.root"), "log");
	}

	private static String read(String fileName) throws Exception {
		return new String(Files.readAllBytes(new File(logRoot, fileName).toPath()));
	}

	@Test
	public void writesOnlyAtOrAboveConfiguredLevel() throws Exception {
		File file = new File(logRoot, "leveltest.log");
		// Deleted first so text from an earlier run cannot satisfy the assertions.
		file.delete();
		try {
			// log.level is ERROR in application.properties, so warn is dropped while error and
			// fatal are written, fatal with the exception's toString text.
			Log.warn("leveltest", "below the level");
			Log.error("leveltest", "at the level");
			Log.fatal("leveltest", new IllegalStateException("above the level"));
			String text = read("leveltest.log");
			assertFalse(text, text.contains("below the level"));
			assertTrue(text, text.contains("[ERROR : ") && text.contains("at the level"));
			assertTrue(text, text.contains("[FATAL : ") && text.contains("java.lang.IllegalStateException: above the level"));
		} finally {
			file.delete();
		}
	}

	@Test
	public void missingLogFolderDropsMessageWithoutThrowing() {
		// log_root is a static field swapped for a folder that does not exist; the test passes if
		// error returns without throwing, and the finally restores the real root.
		File root = Log.log_root;
		Log.log_root = new File(root, "missing");
		try {
			Log.error("missingtest", "not written");
		} finally {
			Log.log_root = root;
		}
	}

	@Test
	public void fileFromEarlierDayIsKeptUnderItsDate() throws Exception {
		SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
		// Two and three days back, so the dated names differ from today's and from each other at
		// any time of day.
		long twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L;
		long threeDaysAgo = twoDaysAgo - 86400000L;
		File file = new File(logRoot, "rotatetest.log");
		File first = new File(logRoot, "rotatetest_" + day.format(new Date(twoDaysAgo)) + ".log");
		File second = new File(logRoot, "rotatetest_" + day.format(new Date(threeDaysAgo)) + ".log");
		try {
			Files.write(file.toPath(), "old day".getBytes());
			// A modification time on an earlier day makes Log rename the file to rotatetest_ plus
			// that day before writing the message to a fresh rotatetest.log.
			file.setLastModified(twoDaysAgo);
			Log.error("rotatetest", "first message");
			assertEquals("old day", read(first.getName()));
			assertTrue(read(file.getName()).endsWith("first message"));

			// The writer is open now: the file it writes to is renamed in the same way.
			file.setLastModified(threeDaysAgo);
			Log.error("rotatetest", "second message");
			// The file holding the first message moves under the three-days-ago name, and the
			// second message goes into a new rotatetest.log.
			assertTrue(read(second.getName()).endsWith("first message"));
			assertTrue(read(file.getName()).endsWith("second message"));
		} finally {
			file.delete();
			first.delete();
			second.delete();
		}
	}
}
