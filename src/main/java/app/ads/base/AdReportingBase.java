package app.ads.base;

import ad.sdk.config.AdConfig;

/**
 * What an ad's event handler needs to report to {@link ad.sdk.report.AdReporter}: whether it
 * reports at all (off unless asked for) and the ad position's config.
 */
public abstract class AdReportingBase {
    protected boolean reportEnabled;
    protected AdConfig adConfig;

    protected AdReportingBase() {
    }

    protected AdReportingBase(boolean reportEnabled) {
        this.reportEnabled = reportEnabled;
    }

    public void setAdConfig(AdConfig adConfig) {
        this.adConfig = adConfig;
    }
}
