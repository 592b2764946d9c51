/*
 * Drives MailHandlerServlet with mocked inbound-mail requests and reads the calendar events it
 * posted from the captured output of the process started by stubs/google/start.sh. That process is
 * started once per class after the system properties the servlet uses are set, and a reader thread
 * appends its output to standIn. The read field marks how much output earlier calls have consumed,
 * so each nextEvent returns the next event in order. Each test gets a fresh local datastore, and
 * ZalraNixAppAdminServletTest.admin toggles the enabled state between mails.
 */
package my.zalranix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.google.appengine.tools.development.testing.LocalDatastoreServiceTestConfig;
import com.google.appengine.tools.development.testing.LocalServiceTestHelper;
import com.google.gdata.data.DateTime;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Mail handling through the stand-in for Google's sign-in and Calendar feed (stubs/google), which it starts.
 */
public class MailHandlerServletTest {
	/**
	 * StringBuffer is synchronized, because the reader thread appends while test code searches it.
	 */
	private static final StringBuffer standIn = new StringBuffer();
	private static Process process;
	private static int read;
	private final LocalServiceTestHelper helper = new LocalServiceTestHelper(new LocalDatastoreServiceTestConfig());

	@BeforeClass
	public static void startStandIn() throws Exception {
		System.setProperty("com.google.appengine.application.id", "myapp");
		System.setProperty("google.id", "someone");
		System.setProperty("google.pw", "secret");
		System.setProperty("google.alarm.delay", "120");
		// stderr is merged into stdout so that start-up errors appear in the assertion message
		// below.
		process = new ProcessBuilder("bash", "stubs/google/start.sh").redirectErrorStream(true).start();
		new Thread(() -> {
			try (InputStream in = process.getInputStream()) {
				for (int c; (c = in.read()) != -1;)
					standIn.append((char) c);
			} catch (Exception e) {
			}
		}).start();
		// Polls every 100 ms, up to 600 times (about 60 s), for the "listening" line.
		for (int i = 0; i < 600 && standIn.indexOf("listening") < 0; i++)
			Thread.sleep(100);
		assertTrue(standIn.toString(), standIn.indexOf("listening") >= 0);
		// Skips the start-up text so event searches begin after it.
		read = standIn.length();
	}

	@AfterClass
	public static void stopStandIn() {
		process.destroy();
	}

	@Before
	public void setUp() {
		helper.setUp();
	}

	@After
	public void tearDown() {
		helper.tearDown();
	}

	private static void mail(String to, String mail) throws Exception {
		ByteArrayInputStream bytes = new ByteArrayInputStream(mail.getBytes("UTF-8"));
		HttpServletRequest req = mock(HttpServletRequest.class);
		// Mimics App Engine inbound mail: the recipient address is in the path after /_ah/mail/,
		// and the raw MIME message is the body.
		when(req.getRequestURI()).thenReturn("/_ah/mail/" + to);
		when(req.getInputStream()).thenReturn(new ServletInputStream() {
			public int read() {
				return bytes.read();
			}
		});
		// Passing a null response means any use of it inside doPost fails the test.
		new MailHandlerServlet().doPost(req, null);
	}

	/** The next event that the stand-in printed, checked for its feed, times and reminder. */
	private static String nextEvent() throws Exception {
		// The time is taken after doPost has returned, which is why the start time check below
		// allows 5 s of slack.
		long posted = System.currentTimeMillis();
		// Waits up to 100 × 100 ms = 10 s for a complete entry.
		for (int i = 0; i < 100 && standIn.indexOf("</entry>", read) < 0; i++)
			Thread.sleep(100);
		// 8 is the length of "</entry>"; if it is not found, indexOf gives -1 and end becomes 7,
		// which the next assertion rejects.
		int end = standIn.indexOf("</entry>", read) + 8;
		assertTrue(standIn.substring(read), end > 8);
		String event = standIn.substring(read, end).trim();
		read = end;
		assertTrue(event, event.startsWith("Event for someone@gmail.com:"));
		Matcher when = Pattern.compile("<gd:when startTime='(.*?)' endTime='(.*?)'><gd:reminder minutes='1' method='sms'/>")
				.matcher(event);
		assertTrue(event, when.find());
		long start = DateTime.parseDateTime(when.group(1)).getValue();
		// With google.alarm.delay at 120, the start must be about posted + 120000 ms.
		assertTrue(event, Math.abs(start - posted - 120000) < 5000);
		// The end must be exactly 30 minutes (1,800,000 ms) after the start.
		assertEquals(start + 30 * 60000, DateTime.parseDateTime(when.group(2)).getValue());
		return event;
	}

	@Test
	public void mailsBecomeEventsWhileEnabled() throws Exception {
		// The subject becomes the title and the body becomes the content.
		mail("sms@myapp.appspotmail.com", "From: kim@example.com\r\nSubject: Dentist\r\n\r\nBring the card.\r\n");
		String event = nextEvent();
		assertTrue(event, event.contains("title xmlns:atom='http://www.w3.org/2005/Atom'>Dentist<"));
		assertTrue(event, event.contains("content xmlns:atom='http://www.w3.org/2005/Atom'>Bring the card.\r\n<"));

		// Neither of the next two mails may produce an event (one goes to another address, the
		// other arrives while disabled); otherwise the following nextEvent would return one of
		// them instead of "Call mom".
		mail("other@myapp.appspotmail.com", "From: kim@example.com\r\nSubject: Other\r\n\r\nx\r\n");
		// admin is static and runs against this test's local datastore, because the helper in that
		// class is only set up by its own tests.
		ZalraNixAppAdminServletTest.admin("disable");
		mail("sms@myapp.appspotmail.com", "From: kim@example.com\r\nSubject: Disabled\r\n\r\nx\r\n");
		ZalraNixAppAdminServletTest.admin("enable");
		// For this vtext.com sender, the expected event takes its title from the text/plain part,
		// has empty content and does not use the subject.
		mail("sms@myapp.appspotmail.com", "From: 5551234@vtext.com\r\nSubject: Ignored\r\n"
				+ "Content-Type: multipart/alternative; boundary=b\r\n\r\n--b\r\nContent-Type: text/plain\r\n\r\nCall mom\r\n"
				+ "--b\r\nContent-Type: text/html\r\n\r\n<b>Call mom</b>\r\n--b--\r\n");
		event = nextEvent();
		assertTrue(event, event.contains("title xmlns:atom='http://www.w3.org/2005/Atom'>Call mom\r\n<"));
		assertTrue(event, event.contains("content xmlns:atom='http://www.w3.org/2005/Atom'></"));
	}
}
