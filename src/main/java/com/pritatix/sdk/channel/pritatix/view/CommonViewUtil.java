/*
 * Static helpers that set up the shared login-form views. They cover an input row's type, icon and
 * space filter; the phone row with its option buttons and area code; the country picker; the
 * agreement checkbox with its policy links; and small visibility, underline and bold setters.
 * Views are found by resource name through ResUtil, so each layout must hold the ids these methods
 * name. The area-code and country helpers read and update the default country in
 * PritatixUserManager. They report the current choice through the caller's Callable once during
 * setup and again after each pick. Agreement checkbox states live in one static map keyed by
 * dialog name, shared by every call.
 */
package com.pritatix.sdk.channel.pritatix.view;

import android.app.Activity;
import android.graphics.Paint;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pritatix.sdk.business.shushu.ShushuLogHelper;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.channel.pritatix.PritatixUserManager;
import com.pritatix.sdk.channel.pritatix.bean.CountryBean;
import com.pritatix.sdk.channel.pritatix.constant.ResId;
import com.pritatix.sdk.channel.pritatix.dialog.CountryListPopup;
import com.pritatix.sdk.util.ResUtil;
import com.pritatix.sdk.view.ClickProxy;
import com.pritatix.sdk.view.PrivacyPolicyDialog;

import java.util.HashMap;
import java.util.Map;

public class CommonViewUtil {
    /**
     * Keyed by the dialogName given to setAgreement. Being static, it lasts for the process, and
     * two dialogs passing the same name share one entry.
     */
    private static Map<String, Boolean> agreementStates = new HashMap<>();

    /**
     * @param activity ：
     * @param itemView ：父布局View
     * @param hintStr  ：编辑框hint提示
     * @param itemId   ：子布局ID
     * @return EditText
     * describe: 通用输入框初始化
     */
    public static EditText setCommonEdit(final Activity activity, View itemView, String hintStr, final String itemId) {
        // The row is found by itemId, then its children by fixed ids. Each row layout therefore
        // needs iv_icon, et_content and iv_option.
        final View item = itemView.findViewById(ResUtil.getResId(activity, "id", itemId));
        ImageView ivIcon = item.findViewById(ResUtil.getResId(activity, "id", "iv_icon"));
        final EditText etContent = item.findViewById(ResUtil.getResId(activity, "id", "et_content"));
        final ImageView ivOption = item.findViewById(ResUtil.getResId(activity, "id", "iv_option"));

        etContent.setHint(hintStr);
        // Every branch hides ivOption. The password rows still set its image but keep it GONE. An
        // unknown itemId falls through to the last branch, which behaves like the real-name row:
        // plain text with the user icon.
        if ("item_phone_num".equals(itemId)) {
            etContent.setInputType(InputType.TYPE_CLASS_PHONE);
            ivIcon.setImageResource(ResUtil.getMipmapIdWithDark(activity, "lt_ic_phone"));
            ivOption.setVisibility(View.GONE);
        } else if ("item_password".equals(itemId)
                || "item_password2".equals(itemId)) {
            // The password variation is combined with the text class so the typed characters are
            // masked.
            etContent.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            ivIcon.setImageResource(ResUtil.getMipmapIdWithDark(activity, "lt_ic_code_black"));
            ivOption.setImageResource(ResUtil.getMipmapIdWithDark(activity, "lt_ic_password_enable"));
            ivOption.setVisibility(View.GONE);
        } else if ("item_reaName".equals(itemId)) {
            etContent.setInputType(InputType.TYPE_CLASS_TEXT);
            ivIcon.setImageResource(ResUtil.getMipmapIdWithDark(activity, "lt_ic_user_black"));
            ivOption.setVisibility(View.GONE);
        } else if ("item_idCard".equals(itemId)) {
            etContent.setInputType(InputType.TYPE_CLASS_TEXT);
            ivIcon.setImageResource(ResUtil.getMipmapIdWithDark(activity, "lt_ic_id_black"));
            ivOption.setVisibility(View.GONE);
        } else {
            etContent.setInputType(InputType.TYPE_CLASS_TEXT);
            ivIcon.setImageResource(ResUtil.getMipmapIdWithDark(activity, "lt_ic_user_black"));
            ivOption.setVisibility(View.GONE);
        }

        // The space filter is applied last and holds for every row type, phone and password
        // included.
        CommonViewUtil.setEditTextInputSpace(etContent);
        return etContent;
    }


    /**
     * 禁止输入空格和换行符
     */
    public static void setEditTextInputSpace(EditText editText) {
        // setFilters replaces the whole filter array, so any filters the field already had are
        // dropped in favour of this one.
        editText.setFilters(new InputFilter[]{
                new InputFilter() {
                    @Override
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                        // Spaces and newlines are taken out of each inserted chunk, typed or
                        // pasted. Returning null keeps the input as typed.
                        String text = source.subSequence(start, end).toString();
                        // For example, pasting "a b" inserts "ab".
                        if (text.contains(" ") || text.contains("\n")) {
                            return text.replace(" ", "").replace("\n", "");
                        }
                        return null;
                    }
                }
        });
    }

    /**
     * @param activity ：上下文
     * @param itemView ：父布局View
     * @param showClearOption ：是否显示输入框右侧按钮
     * @param clickListener ：设置点击事件监听
     * @param callable：获取国家区号信息接口
     * @return map
     * describe: 初始化手机号
     */
    public static Map<String,View> getAreaPhoneItem(final Activity activity, final View itemView,
                                         boolean showClearOption, View.OnClickListener clickListener,
                                         final Callable<CountryBean> callable) {

        // These views are looked up directly in itemView, so the phone row layout itself must
        // contain these ids.
        LinearLayout llCountryAreaLy = itemView.findViewById(ResUtil.getId(activity, "country_area_ly"));
        final ImageView ivIcon = itemView.findViewById(ResUtil.getId(activity, "iv_icon"));
        final ImageView ivOption1 = itemView.findViewById(ResUtil.getId(activity, "iv_option1"));
        final ImageView ivOption2 = itemView.findViewById(ResUtil.getId(activity, "iv_option2"));
        final EditText phoneNumEdit = itemView.findViewById(ResUtil.getId(activity, "et_content"));
        // Number input here, unlike the phone input type used by setCommonEdit for item_phone_num.
        phoneNumEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The caller's listener goes only to ivOption1; ivOption2 always clears the field.
        if (clickListener != null) {
            ivOption1.setOnClickListener(clickListener);
        }
        ivOption2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phoneNumEdit.setText("");
            }
        });
        // With the clear option, the watcher swaps the two buttons. Empty or whitespace-only text
        // shows ivOption1; anything else shows ivOption2, the clear button. For example, typing
        // "1" hides ivOption1 and shows the clear button, and erasing it swaps them back. Without
        // the option, both buttons are hidden and no watcher is added.
        if (showClearOption) {
            ivOption1.setVisibility(View.VISIBLE);
            ivOption2.setVisibility(View.GONE);
            phoneNumEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (TextUtils.isEmpty(s.toString().trim())) {
                        ivOption1.setVisibility(View.VISIBLE);
                        ivOption2.setVisibility(View.GONE);
                    } else {
                        ivOption1.setVisibility(View.GONE);
                        ivOption2.setVisibility(View.VISIBLE);
                    }
                }
            });
        } else {
            ivOption1.setVisibility(View.GONE);
            ivOption2.setVisibility(View.GONE);
        }

        // "phoneNumEdit" and "ivIcon" are always present. "areaText" is added only in oversea
        // mode, so callers must allow for it being absent.
        final Map<String,View> resultMap = new HashMap<>();

        // In oversea mode the left icon gives way to the area-code selector.
        if (PritatixUserManager.getInstance().isSupportOversea()) {
            ivIcon.setVisibility(View.GONE);
            llCountryAreaLy.setVisibility(View.VISIBLE);

            final TextView countryChooseText = itemView.findViewById(ResUtil.getId(activity, "country_area_choose"));
            countryChooseText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShushuLogHelper.getInstance().clickReport(activity, "\u9009\u62e9\u533a\u53f7");
                    CountryListPopup countryListPopup = new CountryListPopup(activity, itemView,
                            new Callable<CountryBean>() {
                                @Override
                                public void call(CountryBean result) {
                                    // The pick is stored as the default before the text and caller
                                    // are updated, so later helpers and later setups start from
                                    // it.
                                    PritatixUserManager.getInstance().setDefaultCountry(result);
                                    countryChooseText.setText("+" + result.getArea());
                                    callable.call(result);
                                }
                            });
                    countryListPopup.show();
                }
            });

            // The label starts from the current default country. For example, area "1" shows "+1".
            // The caller's callable runs synchronously here, before this method returns.
            countryChooseText.setText("+" + PritatixUserManager.getInstance().getDefaultCountry().getArea());
            callable.call(PritatixUserManager.getInstance().getDefaultCountry());
            resultMap.put("areaText",countryChooseText);
        } else {
            llCountryAreaLy.setVisibility(View.GONE);
            ivIcon.setVisibility(View.VISIBLE);
        }
        resultMap.put("phoneNumEdit",phoneNumEdit);
        resultMap.put("ivIcon",ivIcon);
        return resultMap;
    }

    /**
     * 选择区号布局
     * @return
     */
    public static TextView setChooseAreaItem(final Activity activity, View itemView, final View isTakeUpWidthOfTableView, final Callable<CountryBean> callable) {
        // This item is shown only in oversea mode. Otherwise it is hidden and the method returns
        // null, which callers must check.
        final View chooseCountryItem = itemView.findViewById(ResUtil.getId(activity, "choose_country_item"));
        if (PritatixUserManager.getInstance().isSupportOversea()) {
            chooseCountryItem.setVisibility(View.VISIBLE);
            LinearLayout linearLayout = chooseCountryItem.findViewById(ResUtil.getId(activity, "choose_country_ly"));
            final TextView countryNameTv = chooseCountryItem.findViewById(ResUtil.getId(activity, "country_name"));
            linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The width is read when the user clicks, not during setup, so it matches the
                    // laid-out width of that view at that moment.
                    CountryListPopup countryListPopup =
                            new CountryListPopup(activity, isTakeUpWidthOfTableView.getWidth(), chooseCountryItem,
                                    new Callable<CountryBean>() {
                                        @Override
                                        public void call(CountryBean result) {
                                            PritatixUserManager.getInstance().setDefaultCountry(result);
                                            countryNameTv.setText(result.getName());
                                            callable.call(result);
                                        }
                                    });
                    countryListPopup.show();
                }
            });
            // This shows the country name rather than the area code. As in getAreaPhoneItem, the
            // callable is invoked once during setup with the current default.
            countryNameTv.setText(PritatixUserManager.getInstance().getDefaultCountry().getName());
            callable.call(PritatixUserManager.getInstance().getDefaultCountry());
            return countryNameTv;
        } else {
            chooseCountryItem.setVisibility(View.GONE);
            return null;
        }
    }

    /**
     * 初始化用户协议和隐私政策
     */
    public static void setAgreement(final Activity activity, View itemView, final String dialogName, boolean agreementDefStatus, final Callable<Boolean> callable) {
        // The unchecked icon id is resolved once and reused by the listener; the checked icon is
        // looked up on each use.
        final int clickNormalId = ResUtil.getMipmapIdWithDark(activity, "lt_ic_check_normal");
        View itemLtl = itemView.findViewById(ResUtil.getResId(activity, "id", ResId.id.lt_item_agreement));
        // The agreement row is made visible on every call.
        itemLtl.setVisibility(View.VISIBLE);
        final ImageView agreementBtn = itemLtl.findViewById(ResUtil.getResId(activity, "id", ResId.id.lt_agreement_btn));
        TextView agreementText = itemLtl.findViewById(ResUtil.getResId(activity, "id", ResId.id.lt_agreement_text));
        TextView protocolText = itemLtl.findViewById(ResUtil.getResId(activity, "id", ResId.id.lt_protocol_text));
        TextView privacyText = itemLtl.findViewById(ResUtil.getResId(activity, "id", ResId.id.lt_privacy_policy_text));

        // Each call overwrites the stored state for dialogName with agreementDefStatus, so setting
        // up a dialog again resets its checkbox.
        if (agreementDefStatus) {
            agreementStates.put(dialogName, true);
            agreementBtn.setImageResource(ResUtil.getMipmapIdWithDark(activity, "lt_ic_check_click"));
        } else {
            agreementStates.put(dialogName, false);
            agreementBtn.setImageResource(clickNormalId);
        }

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A missing entry counts as unchecked, so a click then checks it. Each click flips
                // the stored state and the icon, passes the new value to the callable, and then
                // reports the click.
                if (agreementStates.get(dialogName) != null && agreementStates.get(dialogName)) {
                    agreementStates.put(dialogName, false);
                    agreementBtn.setImageResource(clickNormalId);
                    callable.call(false);
                    ShushuLogHelper.getInstance().clickReport(activity, "\u53d6\u6d88\u540c\u610f\u9690\u79c1\u653f\u7b56\u548c\u7528\u6237\u534f\u8bae");
                } else {
                    agreementStates.put(dialogName, true);
                    agreementBtn.setImageResource(ResUtil.getMipmapIdWithDark(activity, "lt_ic_check_click"));
                    callable.call(true);
                    ShushuLogHelper.getInstance().clickReport(activity, "\u540c\u610f\u9690\u79c1\u653f\u7b56\u548c\u7528\u6237\u534f\u8bae");
                }
            }
        };
        // The icon and its label share one listener, so tapping either one toggles the same state.
        agreementBtn.setOnClickListener(onClickListener);
        agreementText.setOnClickListener(onClickListener);
        // Each policy link opens a new PrivacyPolicyDialog and then reports the click. The two
        // links differ in the third constructor flag and in the value passed to show (3 and 1).
        // Unlike the toggle, both are wrapped in ClickProxy.
        protocolText.setOnClickListener(new ClickProxy(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new PrivacyPolicyDialog(activity, false, false).show(3, null);
                ShushuLogHelper.getInstance().clickReport(activity, "\u7528\u6237\u534f\u8bae");
            }
        }));
        privacyText.setOnClickListener(new ClickProxy(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new PrivacyPolicyDialog(activity, false, true).show(1, null);
                ShushuLogHelper.getInstance().clickReport(activity, "\u9690\u79c1\u653f\u7b56");
            }
        }));
    }

    /**
     * 控制一个View是否显示
     * @param activity
     * @param itemView
     * @param id
     * @param visibility
     * @return
     */
    public static View setViewVisibility(Activity activity, View itemView, String id, int visibility) {
        // The id must exist under itemView. The view is returned so callers can keep working with
        // it.
        View view = itemView.findViewById(ResUtil.getResId(activity, "id", id));
        view.setVisibility(visibility);
        return view;
    }

    /**
     * 批量控制View的显示与隐藏
     * @param visibility
     * @param views
     */
    public static void setViewVisibility(int visibility,View... views){
        for (View view : views) {
            // Null entries are skipped, so callers can pass views that a lookup did not return,
            // such as the null from setChooseAreaItem.
            if( view != null ){
                view.setVisibility(visibility);
            }
        }
    }

    /**
     * 批量设置textview的下划线
     * @param textViews
     */
    public static void setUnderline(TextView... textViews){
        for (TextView view : textViews) {
            // setFlags replaces the whole paint flag word with the underline flag, so
            // anti-aliasing is switched back on right after.
            view.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            view.getPaint().setAntiAlias(true);
        }
    }

    /**
     * 设置字体粗体
     * @param textView
     * @param isBold
     */
    public static void setTextBold(TextView textView , boolean isBold) {
        try {
            // A null view or paint skips the bold change. postInvalidate asks for a redraw and may
            // be called from outside the UI thread. Any Throwable is ignored.
            if(textView != null){
                Paint tp = textView.getPaint();
                if (tp != null) {
                    tp.setFakeBoldText(isBold);
                }
                textView.postInvalidate();
            }
        }catch (Throwable throwable){

        }
    }
}
