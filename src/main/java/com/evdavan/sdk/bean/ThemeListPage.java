/*
 * One page of CollectedTheme entries plus a total count; SubjectPage holds Theme entries instead.
 */
package com.evdavan.sdk.bean;

import java.util.List;

public class ThemeListPage {
    private List<CollectedTheme> list;
    private int total;

    public List<CollectedTheme> getList() {
        return list;
    }

    public int getTotal() {
        return total;
    }
}
