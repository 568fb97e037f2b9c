/*
 * Posts the result of a face scan to the face service's result URL, with the client's platform,
 * app id and group, and the process's user, order and face id. Fresh base parameters come from the
 * face verify service for each upload. The result's own map is added last, and the time is taken
 * at call time. The typed answer goes to the caller's callback, asynchronously, as an
 * UploadResult.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.network.RequestBuilder;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.ChainedMap;

/**
 * Hands the outcome of a face scan to the face service, which checks it against the order and
 * keeps it. The answer's code 200 means the service counts the verification as passed
 * ({@link UploadResult#isSuccess(int)}).
 */
class FaceResultUploader {

    static void upload(FaceVerifyResult result, FvClient client, FaceVerifyParams process,
                       Callback<UploadResult> callback) {
        // New parameters per upload, so no values carry over between uploads.
        ChainedMap<String, String> params = FaceVerifyService.getInstance().newParams();
        params.with("platform", String.valueOf(client.platform))
                .with("appid", client.id)
                .with("group", client.group)
                .with("uid", process.userId)
                .with("orderNo", process.orderNo)
                .with("faceId", process.faceId)
                .with("code", String.valueOf(result.code))
                .with("time", String.valueOf(System.currentTimeMillis()));
        // Added after the fixed fields, so the scan's own fields go in the same body.
        params.putAll(result.toMap());

        RequestBuilder.newPost()
                .setUrl("https://face.service.example/facedetector/result.html")
                .addBodyParams(params)
                .enqueueTyped(UploadResult.class, callback);
    }
}
