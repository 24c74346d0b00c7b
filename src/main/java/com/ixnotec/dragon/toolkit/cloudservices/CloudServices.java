package com.ixnotec.dragon.toolkit.cloudservices;

import android.content.Context;

import com.ixnotec.dragon.toolkit.oem.platform.AppContext;
import com.ixnotec.dragon.toolkit.oem.platform.OemFactory;
import com.ixnotec.dragon.toolkit.oem.platform.TaskQueue;

/**
 * The connection to the cloud speech server. Transactions added to it run one at a time, the
 * highest priority first; their callbacks run on the thread that created the services.
 */
public abstract class CloudServices {
	/** Supplies the third-party login to sign the user in with. */
	public interface ThirdPartyLoginRetriever {
		ThirdPartyLogin fetchThirdPartyLogin();
	}

	public static CloudServices createCloudServices(Context context, CloudConfig config) {
		return createCloudServices(OemFactory.wrapObject(context), config);
	}

	public static CloudServices createCloudServices(AppContext context, CloudConfig config) {
		return new CloudServicesImpl(context, config);
	}

	public abstract void release();

	public abstract void addTransaction(Transaction transaction, int priority);

	public abstract int getTransactionCount();

	public abstract Transaction currentTransaction();

	public abstract TaskQueue getMainThreadHandler();

	public abstract AppContext getContext();

	/** The id the server gave the current connection, or null before it has answered. */
	public abstract String getSessionID();
}
