/*
 * Plays a single video full screen inside a FullscreenDialog by loading a generated HTML page with
 * an autoplaying video element into a WebView. The WebView is created in populate, so
 * pausePlayback and resumePlayback do nothing before then; callers forward their pause and resume
 * to these methods to stop or restart the page. Close requests dismiss the dialog, and the dialog
 * is also cancelable.
 */
package cn.m4399.operate.component;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

public class VideoDialog extends FullscreenDialog {

    /**
     * Public so owners can reach it; it stays null until populate runs.
     */
    public WebView webView;
    private final String videoUrl;

    public VideoDialog(Context context, String videoUrl) {
        super(context);
        this.videoUrl = videoUrl;
    }

    @Override
    protected void populate(FrameLayout container) {
        setCancelable(true);
        webView = new WebView(container.getContext());
        final WebSettings settings = webView.getSettings();
        // Lifting the user-gesture requirement lets autoplay start without a tap; the setting
        // exists from API 17.
        if (Build.VERSION.SDK_INT >= 17) settings.setMediaPlaybackRequiresUserGesture(false);
        // With a null base URL, the video source has to be an absolute address.
        webView.loadDataWithBaseURL(null, buildHtml(videoUrl), null, null, null);
        container.addView(webView);
    }

    @Override
    protected void onCloseRequested() {
        dismiss();
    }

    public void pausePlayback() {
        // WebView.onPause asks the page to pause its processing, which stops playback while the
        // dialog's owner is paused.
        if (null != webView) webView.onPause();
    }

    public void resumePlayback() {
        if (null != webView) webView.onResume();
    }

    private String buildHtml(String src) {
        // The source is HTML-escaped before it is placed in the src attribute, and a null source
        // becomes the text null.
        return "<!DOCTYPE html>\n" +
                "<html lang=\"en\">\n" +
                "<head>\n" +
                "    <meta charset=\"UTF-8\">\n" +
                "    <meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\">\n" +
                "    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">\n" +
                "    <title>fullscreen video</title>\n" +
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
                "        .video {\n" +
                "            max-height: 100%;\n" +
                "            width: 100%;\n" +
                "            object-fit: contain;\n" +
                "        }\n" +
                "    </style>\n" +
                "</head>\n" +
                "\n" +
                "<body>\n" +
                "    <div class=\"container\">\n" +
                "        <video class=\"video\" controls autoplay src=\"" + (src == null ? "null" : TextUtils.htmlEncode(src)) + "\"></video>\n" +
                "    </div>\n" +
                "</body>\n" +
                "\n" +
                "</html>";
    }
}
