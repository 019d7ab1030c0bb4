package com.evdavan.sdk.bean;

/**
 * One phone area code: the dialling code, its id and the country name.
 */
public class CountryCode {
    private String code;
    private String countryId;
    private String country;

    public String getCode() {
        return code;
    }

    public String getCountryId() {
        return countryId;
    }

    public String getCountry() {
        return country;
    }
}
