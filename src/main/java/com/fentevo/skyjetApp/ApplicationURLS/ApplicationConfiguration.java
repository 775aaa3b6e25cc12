package com.fentevo.skyjetApp.ApplicationURLS;

import android.provider.Settings;

import com.fentevo.skyjetApp.ApplicationClass.ApplicationClass;

public class ApplicationConfiguration {

    /**
     * The device token sent with each upload: this device's ANDROID_ID.
     */
    public static String GetToken() {
        return Settings.Secure.getString(ApplicationClass.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
