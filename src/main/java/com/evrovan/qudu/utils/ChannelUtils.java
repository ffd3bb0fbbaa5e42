/*
 * Gives the distribution channel as a non-null string.
 */
package com.evrovan.qudu.utils;

import android.content.Context;

import com.evrovan.qudu.app.DeviceIdentity;

public class ChannelUtils {

    /**
     * The distribution channel (the UMENG_CHANNEL meta-data, read by DeviceIdentity); "" when it can't be read.
     */
    public static String getChannel(Context context) {
        String channel = DeviceIdentity.getChannel();
        // A null channel becomes "", so callers can concatenate or send it without a null check.
        return channel == null ? "" : channel;
    }
}
