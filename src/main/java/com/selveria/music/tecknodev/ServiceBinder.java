package com.selveria.music.tecknodev;

import android.os.Binder;

/** The binder a local client gets from onBind; it hands over the service itself. */
public class ServiceBinder<T> extends Binder {
	/**
	 * Valid only within the same process: the object itself is handed over.
	 */
	private final T service;

	public ServiceBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
