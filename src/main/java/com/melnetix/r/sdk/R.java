package com.melnetix.r.sdk;

public final class R
{
    public static final class style
    {
        public static final int AppBaseTheme = 2131361933;
        public static final int AppTheme = 2131361934;
    }

    public static final class string
    {
        public static final int app_name = 2131165245;
    }
}
