/*
 * Shows a single image full screen inside a FullscreenDialog by loading a small generated HTML
 * page into a WebView. The page centres the image on black and scales it to fit. Lifting a finger
 * anywhere dismisses the dialog, and a close request also dismisses it. baseUrl is the address
 * against which a relative image address in the page is resolved.
 */
package cn.m4399.operate.component;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.FrameLayout;

public class ImageViewDialog extends FullscreenDialog {

    private final String imageUrl;

    /**
     * Base against which a relative imageUrl inside the generated page is resolved.
     */
    private final String baseUrl;

    public ImageViewDialog(Context context, String baseUrl, String imageUrl) {
        super(context);
        this.baseUrl = baseUrl;
        this.imageUrl = imageUrl;
    }

    @Override
    protected void populate(FrameLayout container) {
        setCancelable(true);
        // The touch handler consumes every event, so the page cannot scroll or zoom, and only
        // ACTION_UP closes the dialog.
        WebView view = new WebView(container.getContext()) {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) ImageViewDialog.this.dismiss();
                return true;
            }
        };
        // A null mime type and null encoding let WebView fall back to its defaults, which treat
        // the data as text/html.
        view.loadDataWithBaseURL(baseUrl, buildHtml(imageUrl), null, null, null);
        container.addView(view);
    }

    @Override
    protected void onCloseRequested() {
        dismiss();
    }

    /**
     * The source is HTML-escaped so quotes or angle brackets in the URL cannot end the src
     * attribute early; a null source becomes the literal text null.
     */
    private String buildHtml(String src) {
        return "<!DOCTYPE html>\n" +
                "<html lang=\"en\">\n" +
                "\n" +
                "<head>\n" +
                "    <meta charset=\"UTF-8\">\n" +
                "    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">\n" +
                "    <title>fullscreen img</title>\n" +
                "    <style type=\"text/css\">\n" +
                "        html {\n" +
                "            height: 100%;\n" +
                "        }\n" +
                "\n" +
                "        body {\n" +
                "            height: 100%;\n" +
                "            margin: 0;\n" +
                "            background-color: black;\n" +
                "        }\n" +
                "\n" +
                "        .container {\n" +
                "            height: 100%;\n" +
                "            display: flex;\n" +
                "            align-items: center;\n" +
                "        }\n" +
                "\n" +
                "        .image {\n" +
                "            max-height: 100%;\n" +
                "            width: 100%;\n" +
                "            object-fit: contain;\n" +
                "        }\n" +
                "    </style>\n" +
                "</head>\n" +
                "\n" +
                "<body>\n" +
                "    <div class=\"container\">\n" +
                "        <img class=\"image\" src=\"" + (src == null ? "null" : TextUtils.htmlEncode(src)) + "\" />\n" +
                "    </div>\n" +
                "</body>\n" +
                "\n" +
                "</html>";
    }
}
