/*
 * A JDO-persistent record with a datastore key and one boolean flag; the constructor sets only the
 * flag and leaves the key null, so setKey supplies it separately.
 */
package my.zalranix.data;

import com.google.appengine.api.datastore.Key;

import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

/**
 * SMS 서비스의 사용 여부를 저장하는 설정
 *
 */
@PersistenceCapable
public class Configuration {
	@PrimaryKey
	private Key key;

	@Persistent
	private boolean enabled;

	public Configuration(boolean enabled) {
		this.enabled = enabled;
	}

	public void setKey(Key key) {
		this.key = key;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
