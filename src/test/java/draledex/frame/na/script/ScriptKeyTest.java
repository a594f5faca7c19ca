/*
 * Checks ScriptWriter's loader tags and ScriptLoader's one-time keys through the embedded web app.
 * In PROD mode writeScript stores a 24-digit key in ADM_SCRIPT_KEY and returns a tag whose src
 * loads the script by that key; the first load returns the script and deletes the key, and later
 * loads get an alert. Other tests cover a wrong DataSource name, a request without a key, and the
 * DEV and NONE modes set by editing application.properties.
 */
package draledex.frame.na.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import draledex.frame.na.TestApp;

public class ScriptKeyTest {
	private static final String HELLO = "document.getElementById('message').innerHTML = 'The script hello.js has run.';";

	@BeforeClass
	public static void start() throws Exception {
		TestApp.start();
	}

	/** The one-time key in a loader tag, checked against the stub's use of it. */
	private static String key(String tag) {
		// The key appears in both the tag id and the loader URL, and both must carry the same 24
		// digits.
		Matcher m = Pattern.compile("<script id='xiconloader_(\\d{24})' language='javascript'>").matcher(tag);
		assertTrue(tag, m.find());
		assertTrue(tag, tag.contains("src='/ebill/servlet/ScriptLoader?key=" + m.group(1) + "'"));
		return m.group(1);
	}

	private static String load(String key) throws Exception {
		return TestApp.get("/ebill/servlet/ScriptLoader?key=" + key);
	}

	/**
	 * ScriptLoader commits the key's delete after the response is closed, so the client can get
	 * the whole script before the commit: wait for it before the key is used again.
	 */
	private static void awaitKeyDeleted(String key) throws Exception {
		// Polls up to 100 times at 50 ms, about five seconds, before failing.
		for (int i = 0; i < 100; i++) {
			if (TestApp.scriptKeyRows(key) == 0) {
				return;
			}
			Thread.sleep(50);
		}
		fail("key " + key + " was not deleted");
	}

	@Test
	public void prodKeyLoadsFileScriptOnce() throws Exception {
		String key = key(ScriptWriter.writeScript(null, "hello.js"));
		assertEquals(HELLO + "\n", load(key));
		awaitKeyDeleted(key);
		// A used key answers with an alert script naming it, not with an error status.
		assertEquals("alert('The script id for the key \\'" + key + "\\' is not available.     ')", load(key));
	}

	@Test
	public void coscoreKeyLoadsArchiveScript() throws Exception {
		String key = key(ScriptWriter.writeScript(null, "coscore.loadxicon.js"));
		// A coscore. script comes from an archive; its text holds the placeholder URL checked
		// here.
		assertTrue(load(key).contains("src='script_loader_url?key=script_key'"));
	}

	@Test
	public void failedConnectionLeavesTagWithoutStoredKey() throws Exception {
		String tag;
		try {
			// With the DataSource name changed, storing the key fails, yet writeScript still
			// returns a tag.
			TestApp.editProperties("Resource/bill", "Resource/none");
			tag = ScriptWriter.writeScript(null, "hello.js");
		} finally {
			TestApp.editProperties("Resource/none", "Resource/bill");
		}
		// No row holds the key of a tag written while the connection failed.
		assertEquals(0, TestApp.scriptKeyRows(key(tag)));
	}

	@Test
	public void requestWithoutKeyGetsAlert() throws Exception {
		assertEquals("alert('The key for script is empty.     ')", TestApp.get("/ebill/servlet/ScriptLoader"));
	}

	@Test
	public void devModeInlinesFileAndOtherModesWriteNothing() throws Exception {
		try {
			TestApp.editProperties("script.deploy.mode=PROD", "script.deploy.mode=DEV");
			// DEV writes the file inline in a script element; NONE writes nothing for a file
			// script but still a keyed tag for a coscore. script.
			assertEquals("<script language=JavaScript>\n" + HELLO + " \n</script>", ScriptWriter.writeScript(null, "hello.js"));
			TestApp.editProperties("script.deploy.mode=DEV", "script.deploy.mode=NONE");
			assertEquals("", ScriptWriter.writeScript(null, "hello.js"));
			key(ScriptWriter.writeScript(null, "coscore.loadxicon.js"));
		} finally {
			// Both replacements run so the mode returns to PROD whichever state a failed step
			// left; replacing text that is absent changes nothing.
			TestApp.editProperties("script.deploy.mode=NONE", "script.deploy.mode=PROD");
			TestApp.editProperties("script.deploy.mode=DEV", "script.deploy.mode=PROD");
		}
	}
}
