/*
 * Stand-in for the IAS AVID viewability library (com.integralads.avid), which no registry serves: the partner's
 * version and whether the session starts deferred. Called members only.
 */
package com.integralads.avid.library.verve.session;

public class ExternalAvidAdSessionContext {
    private final String partnerVersion;
    private final boolean deferred;

    public ExternalAvidAdSessionContext(String partnerVersion, boolean deferred) {
        this.partnerVersion = partnerVersion;
        this.deferred = deferred;
    }

    public String getPartnerVersion() {
        return partnerVersion;
    }

    public boolean isDeferred() {
        return deferred;
    }
}
