/*
 * Builds the user tab: a header row showing the signed-in user, and six menu rows that each open
 * another screen. onCreateView fills the rows and wires their click handlers, then creates a
 * MinePresenter, and onResume asks that presenter to refresh the header. The presenter decides
 * whether a tap on the header, member or referral row goes to login or onward, and it calls back
 * into showLogin, showUserMgr, showUserInfo or showLogout. The login and account screens are
 * started for a result under REQUEST_CODE_LOGIN, so a successful return re-reads the user info.
 */
package com.veldevio.ipcam.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.veldevio.ipcam.R;
import com.veldevio.ipcam.main.referral.ReferralActivity;
import com.veldevio.ipcam.main.setting.AccountActivity;
import com.veldevio.ipcam.main.setting.CustomerSupportActivity;
import com.veldevio.ipcam.main.setting.FeedbackActivity;
import com.veldevio.ipcam.main.setting.SettingActivity;
import com.veldevio.ipcam.main.user.QuickLoginActivity;
import com.veldevio.ipcam.main.user.VIPActivity;
import com.veldevio.ipcam.preview.ScreenshotGalleryActivity;

public class MineFragment extends Fragment implements MineContract.View {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Request code used by both showLogin and showUserMgr; onActivityResult refreshes the header
     * only for results carrying this code.
     */
    public static final int REQUEST_CODE_LOGIN = 889;
    /**
     * Filled from the fragment arguments in onCreate, and left null when no arguments were set.
     */
    private String mParam1;
    private String mParam2;
    /**
     * Each ConstraintLayout is one menu row containing tv_name, tv_hint and iv_logo views, which
     * setValue fills.
     */
    ConstraintLayout cl_vip;
    ConstraintLayout cl_feedback;
    ConstraintLayout cl_screenshot_gallery;
    ConstraintLayout cl_setting;
    ConstraintLayout cl_referral;
    ConstraintLayout cl_customer_support;
    LinearLayout ll_user;
    TextView tv_info;
    /**
     * Assigned in onCreateView rather than through setPresenter; onResume and the click handlers
     * read it, so they depend on onCreateView having run first.
     */
    MineContract.Presenter presenter;

    /**
     * Keeps both strings in the argument Bundle so they survive when the system recreates the
     * fragment through the empty constructor.
     */
    public static MineFragment newInstance(String param1, String param2) {
        MineFragment fragment = new MineFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public MineFragment() {
        // Required empty public constructor
    }

    @Override
    public void setPresenter(MineContract.Presenter presenter) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is null when the fragment was built with the constructor directly instead
        // of newInstance.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mine, container, false);

        initView(view);
        initAction();

        // Created after initAction, which is fine because the listeners read presenter only when
        // tapped, and by then the field is set.
        this.presenter = new MinePresenter(this, getContext());

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every return to this screen, so the header reflects a login or logout done on
        // another screen.
        this.presenter.start();

    }

    /**
     * Fills one row: the title goes into tv_name, the subtitle into tv_hint, and the icon into
     * iv_logo unless resId is -1, which keeps the layout's own icon. An empty value leaves the
     * subtitle blank. Returns the subtitle TextView.
     */
    TextView setValue(ConstraintLayout cl, String title, String value, int resId){
        final TextView title_tv = cl.findViewById(R.id.tv_name);
        title_tv.setText(title);
        final TextView value_tv = cl.findViewById(R.id.tv_hint);
        value_tv.setText(value);
        final ImageView iv = cl.findViewById(R.id.iv_logo);
        if(resId!=-1){
            iv.setImageDrawable(getContext().getDrawable(resId));
        }
        return value_tv;
    }

    void initView(View rootView){

        cl_vip = rootView.findViewById(R.id.cl_vip);
        cl_feedback = rootView.findViewById(R.id.cl_feedback);
        cl_screenshot_gallery = rootView.findViewById(R.id.cl_screenshot_gallery);
        cl_setting = rootView.findViewById(R.id.cl_setting);
        cl_referral = rootView.findViewById(R.id.cl_referral);
        cl_customer_support = rootView.findViewById(R.id.cl_customer_support);
        ll_user = rootView.findViewById(R.id.ll_user);
        tv_info = rootView.findViewById(R.id.tv_info);

        // Titles and icons are set in code; only the referral row gets a non-empty subtitle.
        setValue(cl_feedback, "意见反馈", "", R.drawable.baseline_comment_24);
        setValue(cl_vip, "会员服务", "", R.drawable.baseline_person_24_glod);
        setValue(cl_screenshot_gallery, "相册", "", R.drawable.baseline_photo_library_24);
        setValue(cl_setting, "设置", "", R.drawable.baseline_settings_24);
        setValue(cl_referral, "分享有礼", "立享【会员】", R.drawable.baseline_card_giftcard_24);
        setValue(cl_customer_support, "微信客服", "", R.drawable.wechatsvg);

    }

    void initAction(){
        ll_user.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {

                // The presenter opens login when no user exists and account management otherwise.
                presenter.touchUserInfo();
            }
        });

        cl_setting.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), SettingActivity.class);
                startActivity(intent);
            }
        });

        cl_feedback.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), FeedbackActivity.class);
                startActivity(intent);
            }
        });


        cl_vip.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // onMemberServiceClick opens the login screen itself and returns false when signed
                // out, so VIPActivity opens only for a signed-in user.
                if(presenter.onMemberServiceClick()){
                    Intent intent = new Intent(getContext(), VIPActivity.class);
                    startActivity(intent);
                }
            }
        });
        cl_screenshot_gallery.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), ScreenshotGalleryActivity.class);
                startActivity(intent);
            }
        });

        cl_referral.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Same sign-in gate as the member row, here guarding ReferralActivity.
                if(presenter.onMemberServiceClick()){
                    Intent intent = new Intent(getContext(), ReferralActivity.class);
                    startActivity(intent);
                }
            }
        });

        cl_customer_support.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), CustomerSupportActivity.class);
                startActivity(intent);
            }
        });

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled login leaves the header unchanged; RESULT_OK under the login code makes
        // getUserInfo redraw it.
        if(requestCode == REQUEST_CODE_LOGIN && resultCode == Activity.RESULT_OK){
            presenter.getUserInfo();
        }
    }

    @Override
    public void showUserInfo(String text) {
        tv_info.setText(text);
    }

    @Override
    public void showUserMgr() {
        Intent intent = new Intent(getContext(), AccountActivity.class);
        // Started for a result so that returning with RESULT_OK re-reads the user through
        // onActivityResult.
        startActivityForResult(intent, REQUEST_CODE_LOGIN);
    }

    @Override
    public void showLogin() {
        Intent intent = new Intent(getContext(), QuickLoginActivity.class);
        startActivityForResult(intent, REQUEST_CODE_LOGIN);
    }

    @Override
    public void showLogout() {
        // Fixed header text, shown when getUserInfo finds no usable user.
        tv_info.setText("点击登录");
    }
}
