/*
 * Renders an HTML admin page that shows and toggles whether incoming mail is turned into calendar
 * events. doGet loads the shared "zalraNix" Configuration record, creating it enabled if absent,
 * and applies an optional action parameter. It then prints the current status with links that
 * re-request /admin with action=enable or action=disable.
 */
package my.zalranix;

import com.google.appengine.api.datastore.Key;
import com.google.appengine.api.datastore.KeyFactory;

import java.io.IOException;

import javax.jdo.JDOObjectNotFoundException;
import javax.jdo.PersistenceManager;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import my.zalranix.data.Configuration;

/**
 * 어플리케이션 관리를 위한 서블릿
 *
 */
@SuppressWarnings("serial")
public class ZalraNixAppAdminServlet extends HttpServlet {
	public void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws IOException {
		resp.setContentType("text/html");
		PersistenceManager pm = PMF.get().getPersistenceManager();
		Key key = KeyFactory.createKey(Configuration.class.getSimpleName(), "zalraNix");


		resp.getWriter().println("<html><body>");
		try {
			Configuration config = null;
			try {
				// The record name "zalraNix" must match the one MailHandlerServlet reads, because
				// both servlets share this single configuration record.
				config = pm.getObjectById(Configuration.class, "zalraNix");
			} catch (JDOObjectNotFoundException e) {
				config = new Configuration(true);
				config.setKey(key);
				pm.makePersistent(config);
			}

			// Only "enable" and "disable" change the flag; any other value or no parameter just
			// shows the status. The flag is set before the status line is printed, so the page
			// reflects the requested state.
			String actionValue = req.getParameter("action");
			if (actionValue != null) {
				if (actionValue.equals("enable"))
					config.setEnabled(true);
				if (actionValue.equals("disable"))
					config.setEnabled(false);
			}
			resp
					.getWriter()
					.println(
							"<b>ZalraNix(ver 1.4) Configuration(2011-07-25)</b></br></br></br>");
			resp.getWriter().println(
					"Current Status : "
							+ ((config.isEnabled()) ? "enabled" : "disabled")
							+ "</br></br>");
			resp
					.getWriter()
					.println(
							"<a href='/admin?action=enable'>enable</a> &nbsp <a href='/admin?action=disable'>disable</a>");

			resp.getWriter().println(
					"</br></br></br>made by <a href='http://sampleauthor.example'>sampleauthor</a>");

			resp.getWriter().println("</body></html>");
		} finally {
			// Closed in finally so the persistence manager is released even if writing the
			// response throws.
			pm.close();
		}

	}
}
