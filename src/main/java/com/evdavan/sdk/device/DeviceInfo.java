/*
 * Gathers device, app and network facts in one object: ids, app and SDK versions, model, OS,
 * screen resolution, network type, IP and MAC addresses, free memory and storage, CPU text and
 * carrier. Most fields are write-only through setters; imei, model, osVersion and macAddress can
 * also be read back.
 */
package com.evdavan.sdk.device;

/**
 * The device and network fields sent with every request (see DeviceInfoCollector).
 */
public class DeviceInfo {
    private String uniqueId;
    private String appVersion;
    private String imei;
    private String model;
    private String osVersion;
    /**
     * An int code, kept apart from the string OS version.
     */
    private int osType;
    private String resolution;
    private String primaryId;
    private String secondaryId;
    private String networkType;
    private String ipAddress;
    private String macAddress;
    private long availableMemory;
    private long availableStorage;
    private String cpuInfo;
    private String sdkVersion;
    /**
     * An int code, not a carrier name.
     */
    private int carrier;
    /**
     * adm, idfa and deviceName have getters but no setters, so this class never sets them itself.
     */
    private String adm;
    private String idfa;
    private String deviceName;

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getImei() {
        return imei;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getModel() {
        return model;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsType(int osType) {
        this.osType = osType;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public void setPrimaryId(String primaryId) {
        this.primaryId = primaryId;
    }

    public void setSecondaryId(String secondaryId) {
        this.secondaryId = secondaryId;
    }

    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setAvailableMemory(long availableMemory) {
        this.availableMemory = availableMemory;
    }

    public void setAvailableStorage(long availableStorage) {
        this.availableStorage = availableStorage;
    }

    public void setCpuInfo(String cpuInfo) {
        this.cpuInfo = cpuInfo;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public void setCarrier(int carrier) {
        this.carrier = carrier;
    }

    /**
     * Returns null unless something outside the setters has filled the field.
     */
    public String getAdm() {
        return adm;
    }

    public String getIdfa() {
        return idfa;
    }

    public String getDeviceName() {
        return deviceName;
    }
}
