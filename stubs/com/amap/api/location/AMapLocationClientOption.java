package com.amap.api.location;

/**
 * Stand-in for the location provider's options. The interval is honoured, and the platform's GPS
 * provider is the high-accuracy mode; the address with each fix, mock fixes and the network timeout
 * concern the provider's own service, which the GPS provider has no use for.
 */
public class AMapLocationClientOption {
    public enum AMapLocationMode { Hight_Accuracy }

    long interval = 2000L;

    public AMapLocationClientOption setInterval(long interval) {
        this.interval = interval;
        return this;
    }

    /**
     * Ignores the mode, unlike AMap, which keeps it.
     */
    public AMapLocationClientOption setLocationMode(AMapLocationMode locationMode) {
        return this;
    }

    public AMapLocationClientOption setNeedAddress(boolean needAddress) {
        return this;
    }

    public AMapLocationClientOption setMockEnable(boolean mockEnable) {
        return this;
    }

    public AMapLocationClientOption setHttpTimeOut(long httpTimeOut) {
        return this;
    }
}
