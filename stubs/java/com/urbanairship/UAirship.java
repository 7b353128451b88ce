// Stands in for com.urbanairship.UAirship (Urban Airship / Airship SDK), with the member names the code calls; state in memory.
package com.urbanairship;

import com.urbanairship.channel.AirshipChannel;
import com.urbanairship.push.PushManager;

public class UAirship {
    private static final UAirship SHARED = new UAirship();

    private final AirshipChannel channel = new AirshipChannel();
    private final PushManager pushManager = new PushManager();

    /** shared. */
    public static UAirship B() {
        return SHARED;
    }

    /** getChannel. */
    public AirshipChannel i() {
        return channel;
    }

    /** getPushManager. */
    public PushManager t() {
        return pushManager;
    }
}
