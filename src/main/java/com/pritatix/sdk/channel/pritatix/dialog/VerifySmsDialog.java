/*
 * Runs a phone login in which the user texts a server-issued code to a given number, then confirms
 * so the SDK logs in with that same code. The views are bound only when the wrapped dialog builds
 * its content, and the handlers read and refresh the shared code bean. A resend request may
 * replace that bean. Two countdown timers lock the resend and confirm buttons and re-enable them
 * when they finish. dismiss cancels both timers so that no callback restyles buttons after the
 * dialog has closed.
 */
package com.pritatix.sdk.channel.pritatix.dialog;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.custom.toast.ToastUtils;
import com.google.gson.Gson;
import com.pritatix.sdk.PritatixSDK;
import com.pritatix.sdk.bean.BaseBean;
import com.pritatix.sdk.business.shushu.ShushuLogHelper;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.channel.pritatix.PritatixUserManager;
import com.pritatix.sdk.channel.pritatix.bean.LoginType;
import com.pritatix.sdk.channel.pritatix.bean.MtCodeBean;
import com.pritatix.sdk.channel.pritatix.model.CommonHttpService;
import com.pritatix.sdk.dialog.DialogStack;
import com.pritatix.sdk.dialog.IDialog;
import com.pritatix.sdk.util.PreCheck;
import com.pritatix.sdk.util.ResUtil;
import com.pritatix.sdk.view.ClickProxy;
import com.pritatix.sdk.view.CustomScaleDialog;

import java.util.HashMap;
import java.util.Map;

/**
 * 验证短信验证码
 *
 */
public class VerifySmsDialog implements IDialog {

	private Activity mActivity; // 上下文
	private CustomScaleDialog mDialog;
	private String mIDialogName = "VerifySmsDialog";
	private String mPhoneNum; // 手机号
	/**
	 * Holds the code to text, the number to text it to and the resend timeout. A successful resend
	 * replaces it, so every handler reads the current field rather than keeping its own copy.
	 */
	private MtCodeBean mMtCodeBean;
	private TextView verify_sms_content, verify_sms_phone, verify_sms_text, lt_tv_top_tip;
	
	private Button btn_negative, btn_positive;
	private ImageView lt_iv_dialog_back, verify_sms_send;
	/**
	 * leftTimer locks the resend button and rightTimer locks the confirm button. Both stay null
	 * until their setter first runs.
	 */
	private CountDownTimer leftTimer, rightTimer;

	public VerifySmsDialog(Activity activity, MtCodeBean mtCodeBean, String phoneNum) {
		this.mActivity = activity;
		this.mMtCodeBean = mtCodeBean;
		this.mPhoneNum = phoneNum;
		// Only the layout name is given here. Views are looked up later in initViewAction, so the
		// view fields are null until the dialog creates its content.
		this.mDialog = CustomScaleDialog.newInstance(mActivity, 1);
		this.mDialog.setLayoutRatio(-1.0f, -1.0f, -1.0f, -1.0f);
		this.mDialog.setContentView("lt_verify_sms_dialog", true);
		this.mDialog.setCancelable(false);
		this.mDialog.setOnCreateViewListener(new CustomScaleDialog.IOnCreateViewListener() {
			@Override
			public void setViewAction(View view, int layoutFor) {
				initViewAction(view, layoutFor);
			}
		});

	}

	@Override
	public void show() {
		if (mDialog != null) {
			mDialog.show(mActivity);
		}
	}

	/**
	 * 初始化控件及事件
	 */
	private void initViewAction(View view, int layoutFor) {
		// The resource ids are resolved by name at runtime through ResUtil instead of through
		// generated R constants.
		Activity activity = mDialog.getActivity();
		int lt_iv_dialog_back_id = ResUtil.getResId(activity, "id", "lt_iv_dialog_back");
		int lt_tv_top_tip_id = ResUtil.getResId(activity, "id", "lt_tv_top_tip");
		int verify_sms_text_id = ResUtil.getResId(activity, "id", "verify_sms_text");
		int verify_sms_content_id = ResUtil.getResId(activity, "id", "verify_sms_content");
		int verify_sms_phone_id = ResUtil.getResId(activity, "id", "verify_sms_phone");
		int verify_sms_send_id = ResUtil.getResId(activity, "id", "verify_sms_send");
		int btn_negative_id = ResUtil.getResId(activity, "id", "btn_negative");
		int btn_positive_id = ResUtil.getResId(activity, "id", "btn_positive");
		
		lt_iv_dialog_back = view.findViewById(lt_iv_dialog_back_id);
		lt_tv_top_tip = view.findViewById(lt_tv_top_tip_id);
		verify_sms_text = view.findViewById(verify_sms_text_id);
		verify_sms_content = view.findViewById(verify_sms_content_id);
		verify_sms_phone = view.findViewById(verify_sms_phone_id);
		verify_sms_send = view.findViewById(verify_sms_send_id);
		btn_negative = view.findViewById(btn_negative_id);
		btn_positive = view.findViewById(btn_positive_id);
		
		// The order matters because setAction comes last. Every view field is filled before any
		// handler can run, and the resend button is already locked by its first countdown.
		setPhoneNumUi();
		refreshContent();
		setNegBtn();
		setAction();
	}
	
	/**
	 * 设置手机号 电话验证码
	 */
	private void setPhoneNumUi() {
		// Keeps the first three and last four characters, so 13812345678 becomes 138****5678. A
		// number shorter than seven characters does not match and is shown unchanged.
		String phoneNumNew = mPhoneNum.replaceAll("(.{3}).*(.{4})", "$1****$2");
		String str = ResUtil.getString(mActivity, "lt_sms_login_phone_num");
		verify_sms_text.setText(String.format(str, phoneNumNew));
	}

	/**
	 * 点击事件的设置
	 */
	private void setAction() {
		// 返回按钮
		lt_iv_dialog_back.setOnClickListener(new ClickProxy(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each handler reports its click label before acting.
				ShushuLogHelper.getInstance().clickReport(mActivity, "返回");
				// Goes back by popping the shared dialog stack rather than closing this dialog
				// directly.
				DialogStack.getInstance().pop(mActivity);
			}
		}));
		// 是遇到问题吗？点击事件
		lt_tv_top_tip.setOnClickListener(new ClickProxy(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ShushuLogHelper.getInstance().clickReport(mActivity, "遇到问题");
				PritatixSDK.getInstance().helper("lt_sdk_helper", null, null, null);
			}
		}));
		// 短信图标
		verify_sms_send.setOnClickListener(new ClickProxy(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShushuLogHelper.getInstance().clickReport(mActivity, "发送短信");
				// 跳转到发短信页面，带入短信内容和手机号码
				try {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_SENDTO);
					// ACTION_SENDTO with an smsto URI opens an SMS app addressed to the bean's
					// number, with the code prefilled as the body.
					intent.setData(Uri.parse("smsto:" + mMtCodeBean.getMoPhone()));
					intent.putExtra("sms_body", mMtCodeBean.getCode());
					mActivity.startActivity(intent);
					// Reached only if startActivity did not throw. With no SMS app, the catch
					// shows a toast and the confirm button is not locked.
					setPosiBtn();
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtils.show("该功能不可用");
				}
			}
		}));
		// 重新获取按钮
		btn_negative.setOnClickListener(new ClickProxy(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ShushuLogHelper.getInstance().clickReport(mActivity, "重新获取");
				sendDownCode();
			}
		}));
		// 我已发送按钮
		btn_positive.setOnClickListener(new ClickProxy(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ShushuLogHelper.getInstance().clickReport(mActivity, "我已发送");
				// Logs in with the code currently held in the bean, which may have come from a
				// resend.
				goLogin(mMtCodeBean.getCode());
			}
		}));
	}

	/**
	 * 刷新页面上展示的响应信息
	 */
	private void refreshContent() {
		// A blank or null code or number is shown as "-" instead of an empty field.
		if (PreCheck.isAnyBlankOrNull(mMtCodeBean.getCode())) {
			verify_sms_content.setText("-");
		} else {
			verify_sms_content.setText(mMtCodeBean.getCode());
		}
		if (PreCheck.isAnyBlankOrNull(mMtCodeBean.getMoPhone())) {
			verify_sms_phone.setText("-");
		} else {
			verify_sms_phone.setText(mMtCodeBean.getMoPhone());
		}
	}

	/**
	 * Greys out and disables the confirm button for eight seconds after the SMS app opens. Any
	 * running countdown is cancelled first, so repeated taps restart the wait rather than stacking
	 * timers.
	 */
	private void setPosiBtn() {
		if (rightTimer != null) {
			rightTimer.cancel();
		}
		btn_positive.setBackgroundResource(ResUtil.getResIdSupportDark(mActivity, "drawable", "lt_btn_bg_gray_solid"));
		btn_positive.setTextColor(mActivity.getResources()
				.getColor(ResUtil.getResId(mActivity, "color", "white")));
		btn_positive.setEnabled(false);
		rightTimer = getCountDownTimer(btn_positive, "我已发送", 8 * 1000, new Callable() {
			@Override
			public void call(Object object) {
				btn_positive.setText("我已发送");
				btn_positive.setBackgroundResource(ResUtil.getResId(mActivity, "drawable", "lt_btn_bg_blue_shape"));
				btn_positive.setTextColor(
						mActivity.getResources().getColor(ResUtil.getResId(mActivity, "color", "lt_common_btn_text")));
				btn_positive.setEnabled(true);
			}
		});
		rightTimer.start();
	}

	/**
	 * Same pattern for the resend button. The lock lasts for the bean's timeout in seconds, so a
	 * timeout of 60 gives a 60000 ms countdown, and it is called again after each successful
	 * resend.
	 */
	private void setNegBtn() {
		if (leftTimer != null) {
			leftTimer.cancel();
		}
		btn_negative.setBackgroundResource(ResUtil.getResIdSupportDark(mActivity, "drawable", "lt_btn_bg_gray_shape"));
		btn_negative.setTextColor(mActivity.getResources()
				.getColor(ResUtil.getResIdSupportDark(mActivity, "color", "lt_common_text_disable")));
		btn_negative.setEnabled(false);
		leftTimer = getCountDownTimer(btn_negative, "重新获取", mMtCodeBean.getTimeout() * 1000, new Callable() {
			@Override
			public void call(Object object) {
				btn_negative.setText("重新获取");
				btn_negative.setTextColor(mActivity.getResources().getColor(
						ResUtil.getResIdSupportDark(mActivity, "color", "lt_common_text_enable")));
				btn_negative.setBackgroundResource(ResUtil.getResId(mActivity, "drawable", "lt_btn_bg_white_shape"));
				btn_negative.setEnabled(true);
			}
		});
		leftTimer.start();
	}

	/**
	 * 再次获取验证码
	 */
	private void sendDownCode() {
		Map<String, String> map = new HashMap<>();
		map.put("phone", mPhoneNum);
		// Requests a new code for the same phone and login type. The response is handled in the
		// callback below.
		map.put("type", "LOGIN_MT");
		CommonHttpService.sendPhoneMtCode(mActivity, map, false, new Callable<BaseBean>() {
			@Override
			public void call(BaseBean bean) {
				try {
					if (bean == null) {
						ToastUtils.show(ResUtil.getString(mActivity, "lt_data_format_msg"));
						return;
					}
					// A non-numeric status throws a NumberFormatException, and the catch below
					// reports it as a send failure.
					int status = Integer.parseInt(bean.getStatus());
					// Only status 70023 is handled as success. The new bean is parsed from the
					// response data, the displayed code and number are refreshed, and the resend
					// lock restarts with the new timeout. Any other status shows the server
					// message.
					if (status == 70023) {
						mMtCodeBean = new Gson().fromJson(bean.getData(), MtCodeBean.class);
						refreshContent();
						setNegBtn();
					} else {
						Toast.makeText(mActivity, bean.getMessage(), Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(mActivity, "发送失败，请稍后再试(-2016)", Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	/** 登录 */
	private void goLogin(String code) {
		// The "mo" argument and the MO_CODE_LOGIN type passed in the callback tell the user
		// manager how to handle the login result.
		CommonHttpService.phoneCodeLogin(mActivity, mPhoneNum, code, "mo", new Callable<BaseBean>() {

			@Override
			public void call(BaseBean bean) {
				PritatixUserManager.getInstance().handleLoginResult(mActivity, bean, null, LoginType.MO_CODE_LOGIN.getType());
			}
		});
	}

	/**
	 * 倒计时封装
	 */
	private CountDownTimer getCountDownTimer(final Button btn, final String msg, long allTime, final Callable callback) {
		// Ticks once per second until allTime runs out, then calls the callback.
		return new CountDownTimer(allTime, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
				// Integer division truncates, so 7999 ms remaining shows as 7s.
				String seconds = String.valueOf(((int) (millisUntilFinished / 1000)));
				btn.setText(msg + "(" + seconds + "s)");
			}

			@Override
			public void onFinish() {
				if (callback != null) {
					callback.call("");
				}
			}
		};

	}

	/**
	 * Both timers may still be null if no countdown has started yet, which is why each is checked
	 * before it is cancelled.
	 */
	public void stopTimer() {
		if (leftTimer != null) {
			leftTimer.cancel();
		}
		if (rightTimer != null) {
			rightTimer.cancel();
		}
	}

	@Override
	public void dismiss() {
		if (mDialog != null) {
			mDialog.dismiss();
		}
		// Timers are cancelled on dismiss, which keeps onFinish from touching buttons of a closed
		// dialog. hide leaves them running.
		stopTimer();
	}

	@Override
	public void hide() {
		// The isHidden check keeps hide from running on an already hidden dialog.
		if (mDialog != null && !mDialog.isHidden()) {
			mDialog.hide();
		}
	}

	@Override
	public void display() {
		if (mDialog != null) {
			mDialog.display();
		}
	}

	@Override
	public void setIDialogName(String iDialogName) {
		this.mIDialogName = iDialogName;
	}

	@Override
	public String getIDialogName() {
		return mIDialogName;
	}
}
