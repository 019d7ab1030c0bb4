package com.wellevia.framework.base.ad;

/**
 * Where the app is published: OVERSEA reads the advertising id, DOMESTIC the OAID through the MIIT SDK.
 */
public enum BaseframeworkAccessType {
    DOMESTIC,
    OVERSEA
}
