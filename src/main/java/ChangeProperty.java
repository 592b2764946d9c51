import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * 만들어진 war 내에 appengine-web.xml파일에 application, google id, password속성을 지정하는 간단한 java application
 * 
 *
 */
public class ChangeProperty {

	public static void main(String[] args) {

		String value;
		boolean defaultValue = false;
		String appName="(application name)";
		String googleID="(id)";
		String password="(password)";
		String delay="(delay)";


		// Only the single argument "default" skips the prompts, so the placeholder values are
		// written into the file instead.
		if(args.length==1 && args[0].equals("default")){
			defaultValue = true;
		}
		if(!defaultValue){
			System.out.print("Input"+ " application name:");

			appName = System.console().readLine();
			System.out.print("Input" +" google ID(not email address) for google calendar:");

			googleID = System.console().readLine();

			System.out.print("Input" +" password:");

			// read the password without echoing it
			password = new String(System.console().readPassword());
			System.out.println();

			System.out.print("Input" +" delay time for setting alarms (default: 70 [seconds]) :");

			value = System.console().readLine();
			// Blank input falls back to 70 seconds, the same default that getDelayTime uses when
			// the property is unusable.
			if(value.trim().equals("")){
				value="70";
			}
			delay = value;
		}
		try {		
			BufferedReader in = new BufferedReader(new FileReader("war/WEB-INF/appengine-web.xml"));

			String str;
			String buff="";
			String LINE_SEP = System.getProperty("line.separator");
			while ((str = in.readLine()) != null) {
				// Every line is written back with the platform line separator, including the last
				// one.
				buff += str+LINE_SEP;
			}

			in.close();

			// Each start marker must already appear in the file for its value to be replaced.
			buff=changeProperty(buff,"<application>","</application>",appName);	
			buff=changeProperty(buff,"<property name=\"google.id\" value=\"","\" />",googleID);
			buff=changeProperty(buff,"<property name=\"google.pw\" value=\"","\" />",password);
			buff=changeProperty(buff,"<property name=\"google.alarm.delay\" value=\"","\" />",delay);

			PrintWriter pw = new PrintWriter("war/WEB-INF/appengine-web.xml");
			pw.write(buff);
			pw.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * text에서 startString과 endString사이에 value를 삽입한다. 원래 있던 값은 모두 삭제됨.
	 * 
	 * @param text source text
	 * @param startString start string
	 * @param endString last string
	 * @param value insert value
	 * @return changed text
	 */
	private static String changeProperty(String text,String startString,String endString,String value){
		// Replaces only the first startString and everything up to the next endString after it.
		// For example, "<application>old</application>" with value "app" becomes
		// "<application>app</application>".
		// The characters that XML gives a meaning to are written as entities.
		value=value.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;");
		int pos1 = text.indexOf(startString)+startString.length();
		int pos2 = text.indexOf(endString,pos1);
		text=text.substring(0,pos1)+value+text.substring(pos2);
		return text;
	}

}
