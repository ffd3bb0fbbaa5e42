/*
 * Throws RequestException when the platform reports no usable network for the application context,
 * and returns normally otherwise.
 */
package com.evrovan.qudu.base.net;

import com.evrovan.qudu.app.QuduApplication;
import com.taltevel.common.async.http.RequestException;
import com.taltevel.common.async.http.ThrowingRunnable;
import com.taltevel.common.util.NetworkUtil2;

public class NetworkChecker implements ThrowingRunnable {

	@Override
	public void call() throws RequestException {
        if (!NetworkUtil2.isNetworkAvailable(QuduApplication.getInstance())) {
            throw new RequestException();
        }
	}

}
