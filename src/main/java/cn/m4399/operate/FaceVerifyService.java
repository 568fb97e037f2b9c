/*
 * A process-wide singleton holding the face service's setup. init stores the client, the options
 * and the application context, which newParams and fetchParams then read. init must run before
 * either of those, since both use the client without a null check. The options start as a default
 * FvOptions, so getOptions returns a value even before init.
 */
package cn.m4399.operate;

import android.content.Context;

import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.ChainedMap;

/**
 * The face verification as the SDK set it up: the client (its account at the face service), the
 * options of the face scan, the parameters every request to the service carries, and the fetch of
 * a work order's verification parameters.
 */
public class FaceVerifyService {
    /**
     * Created eagerly, so getInstance never returns null.
     */
    private static final FaceVerifyService instance = new FaceVerifyService();

    private Context context;
    private FvClient client;
    private FvOptions options = new FvOptions();

    private FaceVerifyService() {
    }

    public static FaceVerifyService getInstance() {
        return instance;
    }

    /**
     * Sets the service up; a later call replaces the client and the options.
     */
    public void init(Context cxt, FvClient client, FvOptions options) {
        // The application context is kept instead of the caller's, so an activity passed in is not
        // held after it ends.
        this.context = cxt.getApplicationContext();
        this.client = client;
        // A null options argument is stored as it is and replaces the default.
        this.options = options;
    }

    /**
     * @return the client, null until {@link #init} ran
     */
    public FvClient getClient() {
        return client;
    }

    public FvOptions getOptions() {
        return options;
    }

    /**
     * @return a new map of the parameters every request to the face service carries: the SDK, the
     * game app (under the client's id and group) and the device; the caller adds its own
     */
    public ChainedMap<String, String> newParams() {
        // Throws NullPointerException if init has not run, because client and context are still
        // null then.
        return ReportParamsBuilder.buildReportParams(client.id, client.group, context.getPackageName());
    }

    /**
     * Asks the face service for the parameters that verify the work order. The answer's code
     * tells: 200 with the parameters, 201 when the player was verified before, others an error.
     */
    public void fetchParams(WorkOrder order, Callback<FaceVerifyParams> callback) {
        // Makes a new requester on every call and passes it the current client, which is null
        // before init.
        new FaceDetectRequester().requestFaceDetect(client, order, callback);
    }
}
