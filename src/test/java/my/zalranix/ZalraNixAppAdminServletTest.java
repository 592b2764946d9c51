/*
 * Checks that ZalraNixAppAdminServlet reports and switches the stored enabled state through its
 * action parameter, and that the switch lands in the datastore entity of kind Configuration named
 * zalraNix. Each test starts with an empty in-memory datastore.
 */
package my.zalranix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.google.appengine.api.datastore.DatastoreServiceFactory;
import com.google.appengine.api.datastore.KeyFactory;
import com.google.appengine.tools.development.testing.LocalDatastoreServiceTestConfig;
import com.google.appengine.tools.development.testing.LocalServiceTestHelper;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ZalraNixAppAdminServletTest {
	private final LocalServiceTestHelper helper = new LocalServiceTestHelper(new LocalDatastoreServiceTestConfig());

	@Before
	public void setUp() {
		helper.setUp();
	}

	@After
	public void tearDown() {
		helper.tearDown();
	}

	/**
	 * Runs doGet with a mocked request that answers only the action parameter and returns the page
	 * written. It is package-private so that MailHandlerServletTest can switch the state too.
	 */
	static String admin(String action) throws Exception {
		HttpServletRequest req = mock(HttpServletRequest.class);
		when(req.getParameter("action")).thenReturn(action);
		HttpServletResponse resp = mock(HttpServletResponse.class);
		StringWriter out = new StringWriter();
		when(resp.getWriter()).thenReturn(new PrintWriter(out, true));
		new ZalraNixAppAdminServlet().doGet(req, resp);
		return out.toString();
	}

	private static void assertStatus(String status, String page) {
		// The trailing "<" keeps a longer word after the status from matching.
		assertTrue(page, page.contains("Current Status : " + status + "<"));
	}

	@Test
	public void actionsSwitchTheStoredStatus() throws Exception {
		// With an empty datastore and no action, the status reads enabled.
		assertStatus("enabled", admin(null));
		assertStatus("disabled", admin("disable"));
		assertEquals(false, DatastoreServiceFactory.getDatastoreService()
				.get(KeyFactory.createKey("Configuration", "zalraNix")).getProperty("enabled"));
		assertStatus("disabled", admin(null));
		// An unrecognised action leaves the stored state unchanged.
		assertStatus("disabled", admin("other"));
		assertStatus("enabled", admin("enable"));
		assertStatus("enabled", admin(null));
	}
}
