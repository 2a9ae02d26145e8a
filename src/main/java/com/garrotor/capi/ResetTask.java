package com.garrotor.capi;

/**
 * Forgets the registration, the edition and all stored content, as on a fresh install.
 */
class ResetTask extends AbstractVerveTask<Void> {

    @Override
    public Void call() throws Exception {
        getContentModel().clear();
        getPreferences().edit().clear().commit();
        return null;
    }

    @Override
    public void finishedSuccessfully(Void result) {
        Logger.logDebug("Content API reset");
    }

    @Override
    public void failed(Exception e) {
        Logger.logWarning("Failed to reset the content API", e);
    }
}
