package com.bravazo.android.loadinglibrary;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class drawable {
        public static final int ic_error=0x7f0201e3;
        public static final int ic_launcher=0x7f0201e7;
        public static final int ic_navigation_check=0x7f0201e9;
    }
    public static final class color {
        public static final int color_error=0x7f0f0050;
        public static final int color_success=0x7f0f0053;
        public static final int color_accent=0x7f0f004f;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f0a0004;
        public static final int AppTheme=0x7f0a0081;
    }
    public static final class string {
        public static final int app_name=0x7f08002d;
    }
}
