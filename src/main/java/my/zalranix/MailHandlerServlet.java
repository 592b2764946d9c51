/*
 * Turns mail received by the application into Google Calendar events with an SMS reminder. doPost
 * takes the recipient from the request path and drops mail not sent to the sms@ address. It then
 * checks the shared "zalraNix" Configuration record, creating it enabled if absent. Next it
 * extracts plain-text content from the MIME message and hands a title and memo to postEvent.
 * postEvent schedules a 30-minute event starting a configurable delay after receipt and posts it
 * with credentials read from system properties.
 */
package my.zalranix;

import com.google.appengine.api.datastore.Key;
import com.google.appengine.api.datastore.KeyFactory;
import com.google.appengine.api.utils.SystemProperty;
import com.google.gdata.client.calendar.CalendarService;
import com.google.gdata.data.DateTime;
import com.google.gdata.data.PlainTextConstruct;
import com.google.gdata.data.calendar.CalendarEventEntry;
import com.google.gdata.data.extensions.Reminder;
import com.google.gdata.data.extensions.When;
import com.google.gdata.data.extensions.Where;
import com.google.gdata.util.AuthenticationException;
import com.google.gdata.util.ServiceException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Properties;
import java.util.logging.Logger;

import javax.jdo.JDOObjectNotFoundException;
import javax.jdo.PersistenceManager;
import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import my.zalranix.data.Configuration;

/**
 * 메일을 수신한 경우에 호출되는 서블릿.
 * 
 */
@SuppressWarnings("serial")
public class MailHandlerServlet extends HttpServlet {
	private static final Logger LOGGER = Logger
			.getLogger(MailHandlerServlet.class.getName());
	private static final String appID = SystemProperty.applicationId.get();
	private static final String matchingEmail = String.format(
			"sms@%s.appspotmail.com", appID);

	public void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws IOException {
		Properties props = new Properties();
		Session session = Session.getDefaultInstance(props, null);
		try {
			// Parse out the information on this message.
			String mailTo = req.getRequestURI();
			// The recipient address is the text after the last slash of the request path; the
			// comparison below is exact and case-sensitive.
			mailTo = mailTo.substring(mailTo.lastIndexOf('/') + 1);
			MimeMessage m = new MimeMessage(session, req.getInputStream());


			// 받는 주소와 동일하지 않으면 그냥 종료!
			if (!mailTo.equals(matchingEmail)) {
				LOGGER.info("a received mail is not for SMS(" + matchingEmail
						+ ") : a mail to " + mailTo);				
				return;
			}
			PersistenceManager pm = PMF.get().getPersistenceManager();
			Key key = KeyFactory.createKey(Configuration.class.getSimpleName(),
					"zalraNix");

			try {
				Configuration config = null;
				try {
					// Looked up by the same fixed name the admin servlet uses; a missing record is
					// created enabled, so mail is processed until someone disables it.
					config = pm.getObjectById(Configuration.class, "zalraNix");
				} catch (JDOObjectNotFoundException e) {
					config = new Configuration(true);
					config.setKey(key);
					pm.makePersistent(config);
				}
				if (!config.isEnabled()) {
					LOGGER.info("sms servies is disabled.. Skip this mail!");
					return;
				}
			} finally {
				// The persistence manager is closed before any mail parsing or calendar call, so
				// it is held only for the enabled check.
				pm.close();
			}

			// 보내는이의 주소가 문자 메시지인지를 확인한다.
			boolean isSMS = false;
			for (Address address : m.getFrom()) {
				// A sender counts as an SMS gateway if any From address contains this domain,
				// ignoring case; other senders are only logged.
				if (address.toString().toLowerCase().contains("vtext.com")) {
					isSMS = true;
					break;
				} else {
					
					LOGGER.info("a mail is received from "+address.toString());
				}
			}

			
			// 현재 시간
			Calendar currentDate = Calendar.getInstance();
			// Stays empty when the message is neither text/plain nor multipart, or is a generic
			// multipart whose first part is not plain text.
			String content = "";

			// 메시지의 종류를 파악하여 내용값을 계산한다.
			if (m.isMimeType("text/plain")) {
				content = (String) m.getContent();
			} else if (m.isMimeType("multipart/alternative")) {
				// concatenate all plain text parts
				Multipart mp = (Multipart) m.getContent();
				// Every text/plain alternative is appended with a CRLF, so two plain parts "a" and
				// "b" give "a\r\nb\r\n".
				int nParts = mp.getCount();
				for (int i = 0; i < nParts; i++) {
					if (mp.getBodyPart(i).isMimeType("text/plain"))
						content += ((String) mp.getBodyPart(i).getContent())
								+ "\r\n";				
				}
			}
			else if (m.isMimeType("multipart/*")) {
				Multipart mp = (Multipart) m.getContent();	

				// For other multipart types only the first part is read, and only if it is plain
				// text; later parts such as attachments are ignored.
				if (mp.getBodyPart(0).isMimeType("text/plain")) {
					content = (String) mp.getBodyPart(0).getContent();
				}
			}

			// sms 메시지이면 본문을 제목으로 사용한다.
			String eventTitle = isSMS?content:m.getSubject();
			// For SMS the body becomes the title and the memo is empty; for ordinary mail the
			// subject is the title and the body the memo.
			String eventMsg = isSMS?"":content;
			
			// 이벤트 등록
			postEvent(currentDate, eventTitle, eventMsg, false);

		} catch (MessagingException e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("unused")
	private boolean isForSMS(MimeMessage m) {
		try {
			Address[] addresses = m.getAllRecipients();
			if (addresses == null) {
				LOGGER.info("null");
				return true;
			}
			for (Address address : addresses) {
				String addr = address.toString();
				if (addr.equals(matchingEmail)) {
					return true;
				}
			}
		} catch (MessagingException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Mutates the passed Calendar, moving it first to the start time and then to the end time.
	 */
	private void postEvent(Calendar date, String eventTitle, String eventMsg,
			boolean allDayFlag) {
		String title = eventTitle;
		String place = "";
		String memo = eventMsg;

		
		String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";			
		// SimpleDateFormat 생성자를 이용하여 포맷팅
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);

		
		// With the default delay of 70, an event for a mail received at 10:00:00 starts at
		// 10:01:10 and, after the 30 minutes added below, ends at 10:31:10.
		date.add(Calendar.SECOND, getDelayTime());
		// synthesizing rfc3339 (insert a colon into the time zone offset)
		String Start_time = sdf.format(date.getTime());
		// The Z pattern yields an offset like "+0900"; inserting a colon before its last two
		// characters gives "+09:00", the RFC 3339 form passed to DateTime.parseDateTime.
		Start_time = Start_time.substring(0,Start_time.length()-2)+":"+Start_time.substring(Start_time.length()-2);

		date.add(Calendar.MINUTE, 30);
		String End_time = sdf.format(date.getTime());	
		End_time = End_time.substring(0,End_time.length()-2)+":"+End_time.substring(End_time.length()-2);


		CalendarEventEntry myEntry = new CalendarEventEntry();

		// Set the title and content for the event
		myEntry.setTitle(new PlainTextConstruct(title));
		myEntry.setContent(new PlainTextConstruct(memo));

		DateTime startTime = DateTime.parseDateTime(Start_time);
		DateTime endTime = DateTime.parseDateTime(End_time);

		// The only caller passes false, so the event gets a When with the exact start and end
		// times.
		if (allDayFlag) {
			startTime.setDateOnly(true);
			endTime.setDateOnly(true);
		} else {
			When eventTimes = new When();
			eventTimes.setStartTime(startTime);
			eventTimes.setEndTime(endTime);
			myEntry.addTime(eventTimes);
		}

		Where evLocation = new Where();
		evLocation.setValueString(place);
		myEntry.addLocation(evLocation);

		// A single SMS reminder one minute before the start, which with the default 70-second
		// delay fires about ten seconds after receipt.
		int reminderMinutes = 1;

		Reminder.Method methodType = Reminder.Method.SMS;

		Reminder reminder = new Reminder();
		reminder.setMinutes(reminderMinutes);
		reminder.setMethod(methodType);

		myEntry.getReminder().add(reminder);

		try {
			String urlStr = getLoginAddr();
			if (urlStr.toLowerCase().indexOf("@") == -1)
				urlStr += "@gmail.com";
			URL postUrl = new URL("https://www.google.com/calendar/feeds/"
					+ urlStr + "/private/full");
			CalendarService myService = new CalendarService(
					"Google Calendar Application");

			myService.setUserCredentials(getLoginAddr(), getLoginPass());

			myService.insert(postUrl, myEntry);
			LOGGER.info("Posted... " + eventTitle);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (AuthenticationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ServiceException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Filled from appengine-web.xml by ChangeProperty, which writes the google.id, google.pw and
	 * google.alarm.delay properties.
	 */
	private String getLoginAddr() {
		return System.getProperty("google.id");
	}

	private String getLoginPass() {
		return System.getProperty("google.pw");
	}

	private int getDelayTime() {
		int value = 70;
		try {
			// A missing property also falls back to 70, because Integer.parseInt(null) throws
			// NumberFormatException, as does any non-numeric value.
			value = Integer.parseInt(System.getProperty("google.alarm.delay"));
		} catch (NumberFormatException e) {
			value = 70;
		}
		return value;
	}
}
