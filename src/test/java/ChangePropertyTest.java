/*
 * Tests the ChangeProperty command-line tool in two ways. One runs it in a separate JVM in
 * "default" mode against a temporary appengine-web.xml and compares the rewritten file. The other
 * calls its private static changeProperty method through reflection to check that values are
 * XML-escaped.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

public class ChangePropertyTest {
	@Test
	public void defaultWritesThePlaceholders() throws Exception {
		Path dir = Files.createTempDirectory("cp");
		Path xml = Files.createDirectories(dir.resolve("war/WEB-INF")).resolve("appengine-web.xml");
		Files.write(xml, ("<appengine-web-app>\n<application>app</application>\n<system-properties>\n"
				+ "<property name=\"google.id\" value=\"me\" />\n<property name=\"google.pw\" value=\"pw\" />\n"
				+ "<property name=\"google.alarm.delay\" value=\"90\" />\n</system-properties>\n</appengine-web-app>\n").getBytes());
		// The child JVM runs in the temporary directory, so the relative path
		// war/WEB-INF/appengine-web.xml resolves to the file written above, while its classpath is
		// war/WEB-INF/classes under the test's own working directory.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				new File("war/WEB-INF/classes").getAbsolutePath(), "ChangeProperty", "default")
				.directory(dir.toFile()).inheritIO().start();
		// A nonzero exit code fails the test before the file is compared.
		assertEquals(0, p.waitFor());
		assertEquals("<appengine-web-app>\n<application>(application name)</application>\n<system-properties>\n"
				+ "<property name=\"google.id\" value=\"(id)\" />\n<property name=\"google.pw\" value=\"(password)\" />\n"
				+ "<property name=\"google.alarm.delay\" value=\"(delay)\" />\n</system-properties>\n</appengine-web-app>\n",
				new String(Files.readAllBytes(xml)));
	}

	@Test
	public void valuesAreEscapedForXml() throws Exception {
		Method change = ChangeProperty.class.getDeclaredMethod("changeProperty", String.class, String.class, String.class, String.class);
		change.setAccessible(true);
		// From the expected result, the text between the second and third arguments is replaced by
		// the fourth, with &, ", < and > escaped, so p&w"1<x> becomes p&amp;w&quot;1&lt;x&gt;.
		assertEquals("<p value=\"p&amp;w&quot;1&lt;x&gt;\" />",
				change.invoke(null, "<p value=\"pw\" />", "<p value=\"", "\" />", "p&w\"1<x>"));
	}
}
