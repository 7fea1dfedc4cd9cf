/*
 * Stateless static helpers for the camera app: formatting the device's Wi-Fi IPv4 address,
 * choosing a display name or masked identifier for the account signed in through AGConnect Auth,
 * and masking phone numbers and email addresses. Further helpers probe for an HEVC video encoder
 * and match the device against phone vendor names. No state is shared but the log tag, and
 * getUserIdentifier relies on the two masking helpers for what it returns.
 */
package com.veldevio.ipcam.util;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.huawei.agconnect.auth.AGConnectAuth;
import com.huawei.agconnect.auth.AGConnectUser;

import java.util.Locale;

public class Util {
    private static final String TAG="Util";
    public static String getLocalIpAddress(Context context) {
        WifiManager wifiManager=(WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        int ip = wifiManager.getConnectionInfo().getIpAddress();

        return String.format(Locale.US, "%d.%d.%d.%d",(ip&0xFF),(ip>>8&0xFF),(ip>>16&0xFF),(ip>>24&0xFF));
    }

    /**
     * 格式化为安全显示的手机号（例如：13812345678 -> 138****5678）
     */
    public static String formatPhoneNumber(String phoneNumber) {
        // The strip matches only a leading plus, exactly two digits and a hyphen, so
        // "+86-13812345678" becomes "13812345678" while "+8613812345678" keeps its prefix. The
        // mask hides the middle four of each ten-digit run: in "13812345678" it keeps "138" and
        // "567", and the untouched last digit gives "138****5678".
        if (phoneNumber == null || phoneNumber.isEmpty()) {
            return "未设置手机号";
        }

        // 去除+86等国际区号
        String pureNumber = phoneNumber.replaceFirst("^\\+\\d{2}-", "");

        // 脱敏显示，保护用户隐私
        return pureNumber.replaceAll("(\\d{3})(\\d{4})(\\d{3})", "$1****$3");
    }

    /**
     * Joins brand and model with a hyphen; getAccountName returns it as the name of anonymous
     * users.
     */
    private static String getPhoneModel(){
        return android.os.Build.BRAND+"-"+ android.os.Build.MODEL;
    }

    /**
     * 根据不同的登录提供者获取对应的账号信息
     * Provider映射:
     * 11 - 手机登录
     * 12 - 邮箱/密码登录
     */
    public static String getAccountName() {
        // Returns null when nobody is signed in or the provider id is neither handled value.
        AGConnectAuth auth = AGConnectAuth.getInstance();
        AGConnectUser user = auth.getCurrentUser();
        if (user == null) {
            return null;
        }

        // 匿名用户
        if (user.isAnonymous()) {
            return getPhoneModel();
        }

        String providerId = user.getProviderId();

        // 根据提供者ID区分不同登录方式并获取对应信息
        if (providerId.equals("11")) {  // 手机登录 Provider
            // Returned unmasked, unlike the identifier built by getUserIdentifier.
            String phoneNum = user.getPhone();
            return phoneNum;
        }
        else if (providerId.equals("12")) {  // 邮箱登录 Provider
            return user.getEmail();
        }
        return null;
    }

    /**
     * Get user identifier (phone number, email, or anonymous ID)
     *
     * @return Formatted user identifier string
     */
    public static String getUserIdentifier() {
        // Ignores the provider id and takes the first non-empty of phone, then email, each masked,
        // falling back to a UID prefix. Any exception, including one from a null UID, becomes the
        // unknown-user text.
        try {
            AGConnectAuth auth = AGConnectAuth.getInstance();
            AGConnectUser user = auth.getCurrentUser();

            if (user == null) {
                return "未登录";
            }

            // 匿名用户
            if (user.isAnonymous()) {
                return "本机用户";
            }

            // 获取手机号
            String phone = user.getPhone();
            if (phone != null && !phone.isEmpty()) {
                return formatPhoneNumber(phone);
            }

            // 获取邮箱
            String email = user.getEmail();
            if (email != null && !email.isEmpty()) {
                return formatEmailAddress(email);
            }

            // 默认返回UID的一部分
            String uid = user.getUid();
            // Math.min keeps substring in range, so a five-character UID is shown whole.
            return "用户" + uid.substring(0, Math.min(8, uid.length()));

        } catch (Exception e) {
            Log.e(TAG, "Error getting user identifier: " + e.getMessage());
            return "未知用户";
        }
    }

    /**
     * 格式化邮箱地址为安全显示格式（例如：example@gmail.com -> ex***le@gmail.com）
     */
    public static String formatEmailAddress(String email) {
        if (email == null || email.isEmpty()) {
            return "未设置邮箱";
        }

        // 拆分邮箱地址
        int atIndex = email.indexOf('@');
        // atIndex is -1 with no '@', and 0 or 1 for an empty or one-character local part; all of
        // these come back unchanged.
        if (atIndex <= 1) {
            return email;
        }

        String localPart = email.substring(0, atIndex);
        String domainPart = email.substring(atIndex);

        // 对本地部分进行脱敏处理
        if (localPart.length() > 4) {
            String maskedPart = localPart.substring(0, 2) + "***" + localPart.substring(localPart.length() - 2);
            return maskedPart + domainPart;
        } else {
            return localPart.substring(0, 1) + "**" + domainPart;
        }
    }

    /**
     * 检查设备是否支持H.265编码
     * @return 是否支持H.265编码
     */
    public static boolean isH265EncodingSupported() {
        // 检查手机是否具有HEVC视频编码能力，支持则返回true，否则返回false
        MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
        // Only encoders are inspected, and MIME types are compared ignoring case. The scan returns
        // at the first encoder listing HEVC, with no check of whether it is hardware or software.
        MediaCodecInfo[] mediaCodecInfos = mediaCodecList.getCodecInfos();

        // 检查每个编码器是否支持H.265编码（HEVC）
        for (MediaCodecInfo codecInfo : mediaCodecInfos) {
            if (codecInfo.isEncoder()) {
                String[] types = codecInfo.getSupportedTypes();
                for (String type : types) {
                    if (type.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_HEVC)) {
                        // 该设备支持H.265编码
                        return true;
                    }
                }
            }
        }

        // 该设备不支持H.265编码
        return false;
    }

    /**
     * 检查设备是否为OPPO设备（包括realme和OnePlus）
     */
    public static boolean isOppoDevice() {
        // Matching either manufacturer or brand, ignoring case, also catches devices sold under
        // the sub-brands listed here.
        String manufacturer = Build.MANUFACTURER;
        String brand = Build.BRAND;
        return manufacturer.equalsIgnoreCase("OPPO") ||
               brand.equalsIgnoreCase("OPPO") ||
               manufacturer.equalsIgnoreCase("realme") ||
               brand.equalsIgnoreCase("realme") ||
               manufacturer.equalsIgnoreCase("OnePlus") ||
               brand.equalsIgnoreCase("OnePlus");
    }

    /**
     * 检查设备是否为华为设备
     */
    public static boolean isHuaweiDevice() {
        // Unlike the other vendor checks, only one name is matched here.
        String manufacturer = Build.MANUFACTURER;
        String brand = Build.BRAND;
        return manufacturer.equalsIgnoreCase("HUAWEI") ||
               brand.equalsIgnoreCase("HUAWEI");
    }

    /**
     * 检查设备是否为vivo设备（包括iQOO）
     */
    public static boolean isVivoDevice() {
        String manufacturer = Build.MANUFACTURER;
        String brand = Build.BRAND;
        // Same rule as the other vendor checks: either field, case-insensitive.
        return manufacturer.equalsIgnoreCase("vivo") ||
               brand.equalsIgnoreCase("vivo") ||
               manufacturer.equalsIgnoreCase("iQOO") ||
               brand.equalsIgnoreCase("iQOO");
    }

    /**
     * 检查设备是否为小米设备（包括Redmi和POCO）
     */
    public static boolean isXiaomiDevice() {
        String manufacturer = Build.MANUFACTURER;
        String brand = Build.BRAND;
        // Any of six field-and-name pairs is enough for a match.
        return manufacturer.equalsIgnoreCase("Xiaomi") ||
               brand.equalsIgnoreCase("Xiaomi") ||
               manufacturer.equalsIgnoreCase("Redmi") ||
               brand.equalsIgnoreCase("Redmi") ||
               manufacturer.equalsIgnoreCase("POCO") ||
               brand.equalsIgnoreCase("POCO");
    }

    /**
     * 检查设备是否为荣耀设备
     */
    public static boolean isHonorDevice() {
        String manufacturer = Build.MANUFACTURER;
        String brand = Build.BRAND;
        // Matched on its own name only, so such a device does not pass isHuaweiDevice.
        return manufacturer.equalsIgnoreCase("HONOR") ||
               brand.equalsIgnoreCase("HONOR");
    }

}
