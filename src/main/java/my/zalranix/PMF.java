/*
 * Builds a single JDO PersistenceManagerFactory from the "transactions-optional" configuration
 * when the class loads, and get() hands out that same instance.
 */
package my.zalranix;

import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManagerFactory;

/**
 * 어플리케이션 전체에서 하나만 사용하는 PersistenceManagerFactory
 *
 */
public final class PMF {
	private static final PersistenceManagerFactory pmfInstance = JDOHelper
			.getPersistenceManagerFactory("transactions-optional");

	private PMF() {
	}

	public static PersistenceManagerFactory get() {
		return pmfInstance;
	}
}
