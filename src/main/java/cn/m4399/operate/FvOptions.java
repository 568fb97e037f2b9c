/*
 * Plain holder of face verification UI options. By default the language is Chinese, the theme is
 * white, and video recording and voice playback are off.
 */
package cn.m4399.operate;

/**
 * 人脸识别选项
 */
public class FvOptions {
    /**
     * 认证界面的语言
     */
    public String language = "WBFaceVerifyLanguage_zh_cn";
    /**
     * 认证界面的主题色
     */
    public String color = "white";
    /**
     * 设置是否录制视频流
     */
    public boolean recordVideo = false;
    /**
     * 是否播放语音
     */
    public boolean playVoice = false;


    @Override
    public String toString() {
        return "FvOptions{" +
                ", language='" + language + '\'' +
                ", color='" + color + '\'' +
                ", isRecordVideo=" + recordVideo +
                ", isPlayVoice=" + playVoice +
                '}';
    }
}
