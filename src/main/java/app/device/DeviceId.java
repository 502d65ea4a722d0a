/*
 * Supplies a device identifier: reads it from SecureKit under the key device_id and, when that is
 * null or empty, makes a random UUID and stores it for later reads.
 */
package app.device;

import app.security.SecureKit;

import java.util.UUID;

public final class DeviceId {
    public static DeviceId instance;
    public final String deviceIdKey;

    public DeviceId() {
        deviceIdKey = "device_id";
    }

    public final String getDeviceId() {
        String deviceId = SecureKit.Companion.getDefaultString(deviceIdKey, "");
        if (deviceId == null || deviceId.length() == 0) {
            // get deviceId by UUID
            deviceId = UUID.randomUUID().toString();
            SecureKit.Companion.putDefaultString(deviceIdKey, deviceId);
        }
        return deviceId;
    }
}
