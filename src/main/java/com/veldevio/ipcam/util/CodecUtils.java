package com.veldevio.ipcam.util;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.util.Log;

/**
 * 编码器颜色格式选择
 */
public class CodecUtils {
    private static final String TAG = "CodecUtils";

    /**
     * 返回H.265或H.264编码器支持的YUV420格式：优先NV12（SemiPlanar），其次I420（Planar）。
     * 查不到编码器时返回NV12。
     */
    public static int getPreferredYUVFormat(boolean h265) {
        String mime = h265 ? MediaFormat.MIMETYPE_VIDEO_HEVC : MediaFormat.MIMETYPE_VIDEO_AVC;
        boolean planar = false;
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!info.isEncoder()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (!type.equalsIgnoreCase(mime)) {
                    continue;
                }
                for (int format : info.getCapabilitiesForType(type).colorFormats) {
                    if (format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                        Log.d(TAG, info.getName() + " 使用NV12");
                        return format;
                    }
                    if (format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                        planar = true;
                    }
                }
            }
        }
        return planar ? MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
                : MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
    }
}
