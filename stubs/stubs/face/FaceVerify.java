package stubs.face;

import com.pritatix.sdk.SdkConfigManager;
import com.pritatix.sdk.bean.BaseBean;
import com.pritatix.sdk.util.HttpUtils;
import com.pritatix.sdk.util.JsonUtil;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * STAND-IN for the device face verification service (used by FaceAuthHelper). There is no camera: the user picks
 * the outcome in the SDK's own dialog, and a passed check asks the platform server stand-in's "faceVerify" api for
 * the result (a new session token for a login, the finished real-name bind for scene "realname").
 */
public final class FaceVerify {

    /** Blocking. Answers {"status":"0","message":token} or {"status":"-1","message":reason} as JSON text. */
    public static String verify(long uid, String sid, String scene) {
        SdkConfigManager config = SdkConfigManager.getInstance();
        Map<String, Object> params = new HashMap<>();
        params.put("uid", uid);
        params.put("sid", sid);
        params.put("scene", scene);
        params.put("game", config.getGame());
        BaseBean bean = JsonUtil.getInstance().fromJson(
                HttpUtils.post(config.getAccountUrl() + config.getUrlApi("faceVerify"), params), BaseBean.class);
        try {
            JSONObject out = new JSONObject();
            if (bean != null && "0".equals(bean.getStatus())) {
                out.put("status", "0");
                out.put("message", new JSONObject(bean.getData()).optString("token"));
            } else {
                out.put("status", "-1");
                out.put("message", bean == null ? "人脸认证失败，请稍后再试" : bean.getMessage());
            }
            return out.toString();
        } catch (Exception e) {
            return "{\"status\":\"-1\",\"message\":\"人脸认证失败\"}";
        }
    }
}
