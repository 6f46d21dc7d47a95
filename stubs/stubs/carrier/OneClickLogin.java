package stubs.carrier;

import com.google.gson.Gson;
import com.pritatix.sdk.SdkConfigManager;
import com.pritatix.sdk.bean.BaseBean;
import com.pritatix.sdk.util.HttpUtils;
import com.pritatix.sdk.util.JsonUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * STAND-IN for the carrier one-click sign-in service (used by JiyanSdkHelper). The phone number of the device's SIM
 * is set with {@link #setPhone}; without one, pre-login finds no number. The token request asks the platform server
 * stand-in's "carrierToken" api for a token that its one-click login accepts for that phone.
 */
public final class OneClickLogin {
    private static String sPhone;
    private static String sCarrier = "mobile";

    /** carrier: "mobile", "unicom" or "telecom"; phone null = no SIM number */
    public static synchronized void setPhone(String phone, String carrier) {
        sPhone = phone;
        sCarrier = carrier;
    }

    /** Pre-login: the masked number, e.g. 138****5678, or null when there is none. */
    public static synchronized String preLogin() {
        if (sPhone == null || sPhone.length() < 7) {
            return null;
        }
        return sPhone.substring(0, 3) + "****" + sPhone.substring(sPhone.length() - 4);
    }

    public static synchronized String carrier() {
        return sCarrier;
    }

    /** Blocking. {"token","authCode","carrier"} for the phone, or null. */
    @SuppressWarnings("unchecked")
    public static Map<String, String> requestToken() {
        String phone, carrier;
        synchronized (OneClickLogin.class) {
            phone = sPhone;
            carrier = sCarrier;
        }
        if (phone == null) {
            return null;
        }
        SdkConfigManager config = SdkConfigManager.getInstance();
        Map<String, Object> params = new HashMap<>();
        params.put("phone", phone);
        params.put("carrier", carrier);
        params.put("game", config.getGame());
        BaseBean bean = JsonUtil.getInstance().fromJson(
                HttpUtils.post(config.getAccountUrl() + config.getUrlApi("carrierToken"), params), BaseBean.class);
        if (bean == null || !"0".equals(bean.getStatus())) {
            return null;
        }
        return new Gson().fromJson(bean.getData(), Map.class);
    }
}
