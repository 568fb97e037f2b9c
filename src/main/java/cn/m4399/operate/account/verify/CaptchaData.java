/*
 * JSON model for a slider captcha: a response counts as successful only when its code is 100, and
 * parse decodes the two Base64 images and stores the captcha id.
 */
package cn.m4399.operate.account.verify;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import org.json.JSONObject;

import cn.m4399.operate.support.network.JsonModel;

class CaptchaData implements JsonModel {
    Bitmap backgroundImage;
    Bitmap pieceImage;
    String captchaId;

    @Override
    public boolean isSuccess(int ns, JSONObject json) {
        return json.optInt("code") == 100;
    }

    @Override
    public void parse(JSONObject json) {
        byte[] buff = Base64.decode(json.optString("img"), Base64.DEFAULT);
        Bitmap image = BitmapFactory.decodeByteArray(buff, 0, buff.length);
        // Only the top third of the decoded image is kept as the piece, e.g. a 60x180 image yields
        // a 60x60 piece.
        pieceImage = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight() / 3);

        buff = Base64.decode(json.optString("img2"), Base64.DEFAULT);
        backgroundImage = BitmapFactory.decodeByteArray(buff, 0, buff.length);

        captchaId = json.optString("captchaId");
    }
}
