/*
 * Carries a list of Theme threads with a total count; both fields have getters only.
 */
package com.evdavan.sdk.bean;

import java.util.List;

public class SubjectPage {
    private List<Theme> themes;
    private int total;

    public List<Theme> getThemes() {
        return themes;
    }

    public int getTotal() {
        return total;
    }
}
