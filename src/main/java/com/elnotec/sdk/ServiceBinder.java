/*
 * Carries the service instance so that a same-process bind can return it.
 */
package com.elnotec.sdk;

import android.os.Binder;

public final class ServiceBinder extends Binder {
	final ELNOTECService service;

	public ServiceBinder(ELNOTECService service) {
		this.service = service;
	}
}
