package com.wellevia.permission;

public final class R {

    private R() {
    }
}
