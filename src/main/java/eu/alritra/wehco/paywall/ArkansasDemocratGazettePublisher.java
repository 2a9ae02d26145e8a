package eu.alritra.wehco.paywall;

/**
 * The Arkansas Democrat-Gazette group: its accounts are checked the same way as the Times Free Press ones (the
 * authentication URL answers {"Valid": true|false} for an email and password), at its own URLs.
 */
public class ArkansasDemocratGazettePublisher extends TimesFreePressPublisher {

	public ArkansasDemocratGazettePublisher(String login_url, String register_url) {
		super(login_url, register_url);
	}
}
