package com.garrotor.advert.configuration;

/**
 * The viewability_config part of the remote configuration: whether ads are measured with IAS and with Moat.
 */
public class ViewabilityConfig extends BaseConfig {
    private boolean ias;
    private boolean moat;

    ViewabilityConfig(String config) {
        super(config);
    }

    @Override
    void parse(String config) {
        super.parse(config);
        ias = ConfigParser.getBoolean(config, "ias", false);
        moat = ConfigParser.getBoolean(config, "moat", false);
    }

    @Override
    protected String getName() {
        return "viewability_config";
    }

    public boolean isIas() {
        return ias;
    }

    public boolean isMoat() {
        return moat;
    }
}
