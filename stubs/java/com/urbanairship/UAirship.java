// Stands in for com.urbanairship.UAirship (Urban Airship / Airship SDK), only the members the code calls; state in memory.
package com.urbanairship;

import com.urbanairship.channel.AirshipChannel;
import com.urbanairship.push.PushManager;

public class UAirship {
    private static final UAirship SHARED = new UAirship();

    private final AirshipChannel channel = new AirshipChannel();
    private final PushManager pushManager = new PushManager();

    public static UAirship shared() {
        return SHARED;
    }

    public AirshipChannel getChannel() {
        return channel;
    }

    public PushManager getPushManager() {
        return pushManager;
    }
}
