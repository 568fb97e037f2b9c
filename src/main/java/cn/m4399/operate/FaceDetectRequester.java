package cn.m4399.operate;

import cn.m4399.operate.support.network.RequestBuilder;
import cn.m4399.operate.util.Callback;
import cn.m4399.operate.util.Params;

/**
 * Requests the face-detection page for a work order.
 */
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
            Callback<FaceDetectResult> callback) {
        Params<String, String> params =
                ParamsProvider.getInstance().commonParams();
        params.put("platform", String.valueOf(fvClient.platform))
                .put("appid",  fvClient.id)
                .put("group",  fvClient.group)
                .put("uid",  faceOrder.uid)
                .put("orderNo",  faceOrder.orderNo)
                .put("passthrogh", faceOrder.getPassthrough())
                .put("time", String.valueOf(System.currentTimeMillis()));

        // The common parameters are sent together with the order's fields in a POST body.
        RequestBuilder.newPost()
                .setUrl("https://face.service.example/facedetector/index.html")
                .addBodyParams(params)
                .enqueueTyped(FaceDetectResult.class, callback);
    }
}
