/*
 * Posts a face-detection request and returns parsed FaceVerifyParams to the caller's callback.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.network.RequestBuilder;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.ChainedMap;

public class FaceDetectRequester {

    /**
     * Request for url during face - recognition.
     *
     * @param  fvClient  key parameters from operating server.
     * @param  faceOrder  order info with user info.
     */
    public void requestFaceDetect(
            FvClient fvClient,
            WorkOrder faceOrder,
            Callback<FaceVerifyParams> callback) {
        ChainedMap<String, String> params =
                FaceVerifyService.getInstance().newParams();
        // Starts from the base parameters supplied by FaceVerifyService, then adds the client's
        // platform, id and group, the order's uid, number and pass-through value, and the current
        // time in milliseconds.
        params.with("platform", String.valueOf(fvClient.platform))
                .with("appid",  fvClient.id)
                .with("group",  fvClient.group)
                .with("uid",  faceOrder.uid)
                .with("orderNo",  faceOrder.orderNo)
                .with("passthrogh", faceOrder.getPassthrough())
                .with("time", String.valueOf(System.currentTimeMillis()));

        // The parameters travel in the POST body, and enqueueTyped parses the response into
        // FaceVerifyParams before invoking the callback.
        RequestBuilder.newPost()
                .setUrl("https://face.service.example/facedetector/index.html")
                .addBodyParams(params)
                .enqueueTyped(FaceVerifyParams.class, callback);
    }
}
