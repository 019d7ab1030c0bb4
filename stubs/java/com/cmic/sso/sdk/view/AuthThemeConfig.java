/*
 * Builder setters that only return the builder, such as setNumberSize, setLogBtnImgPath and
 * setCheckTipText, drop their arguments in this stub. The SDK uses them to style its auth page.
 */
package com.cmic.sso.sdk.view;

import android.view.View;

/**
 * Stand-in for China Mobile's one-click login SDK (not served): how the auth page looks and
 * whom it tells. The stand-in page (LoginAuthActivity) uses the content view, the button text,
 * the terms text and the listeners; the other settings only position things on the real page
 * and are kept as given.
 */
public class AuthThemeConfig {

    View contentView;
    String loginText = "";
    int loginTextColor;
    String privacyText = "";
    String[] privacyLinks = new String[0];
    BackPressedListener backPressedListener;
    LoginClickListener loginClickListener;
    CheckBoxListener checkBoxListener;
    int windowWidthDp;
    int windowHeightDp;

    public static class Builder {

        private final AuthThemeConfig config = new AuthThemeConfig();

        public Builder setNumberSize(int size, boolean bold) {
            return this;
        }

        public Builder setNumberColor(int color) {
            return this;
        }

        public Builder setNumFieldOffsetY(int offsetY) {
            return this;
        }

        public Builder setLogBtnText(String text, int color, int size, boolean bold) {
            config.loginText = text;
            config.loginTextColor = color;
            return this;
        }

        public Builder setLogBtnImgPath(String drawableName) {
            return this;
        }

        public Builder setLogBtnClickListener(LoginClickListener listener) {
            config.loginClickListener = listener;
            return this;
        }

        public Builder setLogBtnOffsetY(int offsetY) {
            return this;
        }

        public Builder setLogBtnMargin(int left, int right) {
            return this;
        }

        public Builder setBackPressedListener(BackPressedListener listener) {
            config.backPressedListener = listener;
            return this;
        }

        public Builder setCheckBoxListener(CheckBoxListener listener) {
            config.checkBoxListener = listener;
            return this;
        }

        /**
         * The terms line; "$$运营商条款$$" marks the operator's terms, followed by up to four
         * pairs of a name and its link.
         */
        public Builder setPrivacyAlignment(String text, String name1, String url1, String name2, String url2,
                                           String name3, String url3, String name4, String url4) {
            config.privacyText = text;
            config.privacyLinks = new String[]{name1, url1, name2, url2, name3, url3, name4, url4};
            return this;
        }

        public Builder setCheckTipText(String text) {
            return this;
        }

        public Builder setPrivacyText(int size, int color, int linkColor, boolean gravityCenter, boolean bold) {
            return this;
        }

        public Builder setPrivacyMargin(int left, int right) {
            return this;
        }

        public Builder setPrivacyOffsetY(int offsetY) {
            return this;
        }

        public Builder setCheckBoxLocation(int location) {
            return this;
        }

        public Builder setCheckBoxImgPath(String checked, String unchecked, int width, int height) {
            return this;
        }

        public Builder setAuthContentView(View view) {
            config.contentView = view;
            return this;
        }

        /**
         * The page never reads these two sizes, so it opens as a normal full activity. The SDK
         * shows its auth page as a window of the given size.
         */
        public Builder setAuthPageWindowMode(int widthDp, int heightDp) {
            config.windowWidthDp = widthDp;
            config.windowHeightDp = heightDp;
            return this;
        }

        public AuthThemeConfig build() {
            AuthThemeConfig copy = new AuthThemeConfig();
            copy.contentView = config.contentView;
            copy.loginText = config.loginText;
            copy.loginTextColor = config.loginTextColor;
            copy.privacyText = config.privacyText;
            copy.privacyLinks = config.privacyLinks;
            copy.backPressedListener = config.backPressedListener;
            copy.loginClickListener = config.loginClickListener;
            copy.checkBoxListener = config.checkBoxListener;
            copy.windowWidthDp = config.windowWidthDp;
            copy.windowHeightDp = config.windowHeightDp;
            return copy;
        }
    }
}
