/*
 * Builds a fresh plain Dialog on each show, with one label per CountryBean in the same order.
 * Because the order matches, a clicked position indexes straight back into the bean list. The
 * width comes from the fixed width or the anchor, and the picked bean goes to the callable once
 * the dialog is dismissed.
 */
package com.pritatix.sdk.channel.pritatix.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.channel.pritatix.PritatixUserManager;
import com.pritatix.sdk.channel.pritatix.bean.CountryBean;
import com.pritatix.sdk.util.ResUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The list of countries and area codes (PritatixUserManager's list from area.json), as a dialog
 * as wide as the anchor (or the given width). Picking one closes it and hands the country to the
 * callable.
 */
public class CountryListPopup {
    private final Activity mActivity;
    /**
     * Zero or less means the anchor's width is used.
     */
    private final int mWidth;
    private final View mAnchor;
    private final Callable<CountryBean> mCallable;
    /**
     * Replaced on each show; the item click dismisses whichever dialog this field holds at that
     * moment.
     */
    private Dialog mDialog;

    public CountryListPopup(Activity activity, View anchor, Callable<CountryBean> callable) {
        this(activity, 0, anchor, callable);
    }

    public CountryListPopup(Activity activity, int width, View anchor, Callable<CountryBean> callable) {
        mActivity = activity;
        mWidth = width;
        mAnchor = anchor;
        mCallable = callable;
    }

    public void show() {
        List<CountryBean> list = PritatixUserManager.getInstance().getCountryBeanList();
        // A null list gives an empty dialog instead of failing.
        final List<CountryBean> countries = list == null ? new ArrayList<CountryBean>() : list;
        List<String> names = new ArrayList<>();
        for (CountryBean bean : countries) {
            // Label is the name, two spaces, a plus sign and the area code; a bean with area "86"
            // ends in "  +86".
            names.add(bean.getName() + "  +" + bean.getArea());
        }
        View view = View.inflate(mActivity, ResUtil.getLayoutId(mActivity, "lt_country_list_popup"), null);
        ListView listView = view.findViewById(ResUtil.getId(mActivity, "lt_lv_country"));
        listView.setAdapter(new ArrayAdapter<>(mActivity, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Dismissed before the callable runs, so a callable that opens another dialog does
                // so after this one is closed.
                mDialog.dismiss();
                if (mCallable != null) {
                    mCallable.call(countries.get(position));
                }
            }
        });
        mDialog = new Dialog(mActivity);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(view);
        mDialog.show();
        // A null anchor, or one not yet laid out (width 0), leaves the dialog at its default
        // width.
        int width = mWidth > 0 ? mWidth : (mAnchor == null ? 0 : mAnchor.getWidth());
        Window window = mDialog.getWindow();
        if (window != null && width > 0) {
            // Height follows the list content.
            window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }
}
