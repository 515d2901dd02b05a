package com.jalvovio.android;

import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * AdMob helpers for the game's activity.
 */
public class AdmobUtils
{
    /**
     * AdMob's test device id for this device: the MD5 of its ANDROID_ID as 32 upper-case hex
     * digits.
     *
     * @throws Exception when there is no activity or no ANDROID_ID to read.
     */
    public static String getTestDeviceId() throws Exception
    {
        String androidId = Settings.Secure.getString(UnityPlayer.currentActivity.getContentResolver(), Settings.Secure.ANDROID_ID);

        byte[] digest = MessageDigest.getInstance("MD5").digest(androidId.getBytes("UTF-8"));

        return String.format("%032X", new BigInteger(1, digest));
    }
}
