package com.garrotor.capi;

import java.util.List;

/**
 * Outcome of registration: finished, failed, or a list of locales to choose from.
 */
public interface RegistrationListener {
  void onRegistrationFinished();

  void onRegistrationFailed(VerveError cause);

  void onRegistrationLocaleNeeded(List<Locale> locales);
}
