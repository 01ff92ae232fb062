/*
 * Checks whether this device can mix video locally by looking for an H.264 video encoder and an
 * AAC audio encoder in the codec list. It returns JSON with ok, a reason naming whatever is
 * missing, and the name of each encoder found, or an empty string when none is found.
 */
package com.jallaria.xiaobailing;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import org.json.JSONObject;

/** 设备能力校验：本地混剪要有 H.264 视频编码器和 AAC 音频编码器。 */
public class DeviceCapability {
    static JSONObject check(Context c) throws Exception {
        String v = encoder("video/avc"), a = encoder("audio/mp4a-latm");
        // Each missing encoder adds its own label, so when both are absent the reason names both.
        String miss = (v.length() == 0 ? " H.264 视频编码器" : "") + (a.length() == 0 ? " AAC 音频编码器" : "");
        JSONObject j = new JSONObject();
        j.put("ok", miss.length() == 0);
        j.put("reason", miss.length() == 0 ? "" : "当前手机缺少" + miss + "，不支持本地混剪");
        j.put("video_encoder", v).put("audio_encoder", a);
        return j;
    }

    // 找到的第一个该类型编码器名，没有为 ""
    private static String encoder(String mime) {
        for (MediaCodecInfo i : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos())
            if (i.isEncoder()) for (String t : i.getSupportedTypes()) if (t.equalsIgnoreCase(mime)) return i.getName();
        return "";
    }
}
