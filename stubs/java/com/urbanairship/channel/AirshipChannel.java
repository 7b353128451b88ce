// Stands in for com.urbanairship.channel.AirshipChannel (Urban Airship / Airship SDK): a channel id made on the device.
package com.urbanairship.channel;

import java.util.UUID;

public class AirshipChannel {
    private final String id = UUID.randomUUID().toString();

    public String getId() {
        return id;
    }
}
