/*
 * An immutable pairing of the SDK's app id and group at the face service with the fixed Android
 * platform code. FaceVerifyService reads id and group for the common parameters of every request.
 */
package cn.m4399.operate;

/**
 * The SDK's account at the face service: the app id its requests are made under and the group
 * (the business) the verifications are for. Every request also names the platform of the client.
 */
public class FvClient {
    /**
     * The platform code of this SDK's client at the face service: Android.
     */
    public static final int PLATFORM_ANDROID = 1;

    public final String id;
    public final String group;
    public final int platform;

    public FvClient(String id, String group) {
        this.id = id;
        this.group = group;
        // Always 1, because the constructor takes no platform argument.
        this.platform = PLATFORM_ANDROID;
    }

    @Override
    public String toString() {
        return "FvClient{id='" + id + "', group='" + group + "', platform=" + platform + '}';
    }
}
