/*
 * Shows the membership purchase screen: it fills three plan cards and the current membership from
 * presenter callbacks, tracks which plan type is selected, and pays for it through the Alipay SDK.
 * onCreate builds the presenter and calls start, and the callbacks that follow
 * (showMembershipOptions, updateMembershipInfo, updateUserPhoneNumber) fill membershipOptionsMap
 * and the views. Tapping a card changes selectedMembershipType. The pay button asks the presenter
 * for an order, showPaymentOrderCreated runs the blocking payment on a worker thread, and mHandler
 * brings the result back to the main thread as a dialog. After a successful payment, the dialog's
 * OK button reloads membership info.
 */
package com.veldevio.ipcam.main.user;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.alipay.sdk.app.PayTask;
import com.veldevio.ipcam.BaseActivity;
import com.veldevio.ipcam.R;
import com.veldevio.ipcam.sdk.model.MembershipInfo;
import com.veldevio.ipcam.sdk.model.MembershipOption;
import com.veldevio.ipcam.sdk.model.PaymentInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the contract's View, and the presenter created in onCreate calls back into the
 * overridden methods below.
 */
public class VIPActivity extends BaseActivity implements VIPContract.View {

    ConstraintLayout cl_user;
    ConstraintLayout cl_alipay;
    LinearLayout ll_vip_year;
    LinearLayout ll_vip_month;
    LinearLayout ll_vip_3month;
    TextView tv_label_year;
    TextView tv_label_month;
    TextView tv_label_3month;
    TextView tv_use_time;
    TextView tv_cam_num;
    TextView tv_vip_type;
    Button btn_pay;
    /**
     * Plan type sent to createAlipayOrder when pay is tapped. It starts as "lifetime" before any
     * options load, and is then replaced by the first option's type in showMembershipOptions or by
     * a card tap.
     */
    private String selectedMembershipType = "lifetime";
    /**
     * Keyed by option type. It is rebuilt on every showMembershipOptions call and read by
     * getOptionsFromMap and updateVIPInfoDisplay.
     */
    private Map<String, MembershipOption> membershipOptionsMap = new HashMap<>();// 存储会员选项
    /**
     * Filled once in onCreate. Types missing here fall back to their raw English key in
     * getMembershipTypeName.
     */
    private Map<String, String> membershipTypeNameMap = new HashMap<>(); // 用于存储会员类型的中文名称映射

    /**
     * Created in onCreate, and may be replaced later through setPresenter.
     */
    private VIPContract.Presenter presenter;
    /**
     * Null until initView creates it, which is why showLoading and hideLoading check for null
     * first.
     */
    private ProgressDialog progressDialog;

    // 历史订单和协议的UI组件
    ConstraintLayout cl_current_membership;
    TextView tv_membership_status;
    TextView tv_remaining_days;
    TextView tv_device_usage;
    LinearLayout ll_payment_history;
    LinearLayout ll_member_agreement;

    // 用户手机号
    private String userPhoneNumber = "";

    /**
     * The what codes that choose the branch in mHandler.handleMessage. The payment thread in
     * showPaymentOrderCreated sends SDK_PAY_FLAG.
     */
    private static final int SDK_PAY_FLAG = 1;
    private static final int SDK_CHECK_FLAG = 2;

    // 支付宝支付结果处理
    private Handler mHandler = new Handler() {
        // Built with the no-argument constructor while the activity is being created, so it is
        // tied to the main thread's looper. Results posted from the payment thread are therefore
        // shown in dialogs and toasts on the UI thread.
        @SuppressWarnings("unused")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    // msg.obj is the raw map returned by PayTask.payV2, so this cast is unchecked.
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    /**
                     * 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
                     */
                    String resultInfo = payResult.getResult();// 同步返回需要验证的信息
                    String resultStatus = payResult.getResultStatus();

                    // Closes the spinner opened in showPaymentOrderCreated before any result
                    // dialog appears, whatever the status.
                    hideLoading();

                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // 支付成功
                        showPaymentResult(true, "支付成功");
                    } else {
                        // 判断resultStatus 为非9000则代表可能支付失败
                        if (TextUtils.equals(resultStatus, "8000")) {
                            // Any status other than "9000" is passed as not successful, so the
                            // dialog's OK button does not reload membership info.
                            showPaymentResult(false, "支付结果确认中，请稍后查询订单状态");
                        } else {
                            // For example, a result map without a resultStatus key leaves the
                            // status null, so it fails both comparisons and the message ends in
                            // "null".
                            showPaymentResult(false, "支付失败，错误码：" + resultStatus);
                        }
                    }
                    break;
                }
                // Only shows a toast. Unlike the pay branch, it neither hides the loading dialog
                // nor opens the result dialog.
                case SDK_CHECK_FLAG: {
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    String resultInfo = payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为"9000"则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        Toast.makeText(VIPActivity.this, "订单查询成功", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(VIPActivity.this, "订单查询失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * 支付宝支付结果类
     */
    private static class PayResult {
        /**
         * Holds the three known keys copied out of the SDK's raw result map. Any other keys are
         * ignored, and keys that are absent leave their field null.
         */
        private String resultStatus;
        private String result;
        private String memo;

        /**
         * A null map returns right away, leaving every field null, so handleMessage treats the
         * result as a failure.
         */
        public PayResult(Map<String, String> rawResult) {
            if (rawResult == null) {
                return;
            }

            for (String key : rawResult.keySet()) {
                if (TextUtils.equals(key, "resultStatus")) {
                    resultStatus = rawResult.get(key);
                } else if (TextUtils.equals(key, "result")) {
                    result = rawResult.get(key);
                } else if (TextUtils.equals(key, "memo")) {
                    memo = rawResult.get(key);
                }
            }
        }

        public String getResultStatus() {
            return resultStatus;
        }

        public String getResult() {
            return result;
        }

        public String getMemo() {
            return memo;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view is handed over both through the constructor and through attachView. onDestroy
        // calls detachView to end that link.
        presenter = new VIPPresenter(this);
        presenter.attachView(this);
        // Pads the root view by the system bar insets so content stays clear of the status and
        // navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        // 初始化会员类型名称映射
        initMembershipTypeNameMap();

        // Runs after the name map is filled, so any callback that start triggers can already
        // translate type names.
        presenter.start();
    }

    /**
     * 初始化会员类型名称映射
     */
    private void initMembershipTypeNameMap() {
        membershipTypeNameMap.put("yearly", "年卡");
        membershipTypeNameMap.put("monthly", "月卡");
        membershipTypeNameMap.put("quarterly", "季卡");
        membershipTypeNameMap.put("lifetime", "永久卡");
        membershipTypeNameMap.put("trial", "试用");
    }

    /**
     * 获取会员类型的中文名称
     * @param type 会员类型（英文）
     * @return 会员类型的中文名称
     */
    private String getMembershipTypeName(String type) {
        // For example, "quarterly" gives 季卡, while an unmapped "weekly" comes back unchanged.
        String name = membershipTypeNameMap.get(type);
        return name != null ? name : type; // 如果没有映射，则返回原始类型
    }

    /**
     * Orders the cards from fixed keys and skips any type that is not loaded, so the list never
     * has more than three entries and never includes "quarterly". The card click handlers pick by
     * position in this list. For example, if only lifetime and yearly are loaded, index 1 is
     * yearly.
     */
    private List<MembershipOption> getOptionsFromMap() {
        List<MembershipOption> options = new ArrayList<>();
        String[] typeOrder = {"lifetime", "monthly", "yearly"};
        for (String type : typeOrder) {
            MembershipOption option = membershipOptionsMap.get(type);
            if (option != null) {
                options.add(option);
            }
        }
        return options;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            presenter.detachView();
        }
    }

    @Override
    protected void initView() {
        initBaseActionBar(R.color.ThemeColor);
        setActionBarInfo("会员服务", "客服");

        // 设置客服按钮点击事件
        setActionBarCallback(null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 显示客服联系方式对话框
                showCustomerServiceDialog();
            }
        });

        cl_user = findViewById(R.id.cl_user);
        cl_alipay = findViewById(R.id.cl_alipay);
        ll_vip_year = findViewById(R.id.cl_vip_year);
        ll_vip_month = findViewById(R.id.cl_vip_month);
        ll_vip_3month = findViewById(R.id.cl_vip_3month);
        // All three cards use the same child ids, so each label has to be looked up inside its own
        // card rather than across the whole activity.
        tv_label_year = ll_vip_year.findViewById(R.id.tv_label);
        tv_label_month = ll_vip_month.findViewById(R.id.tv_label);
        tv_label_3month = ll_vip_3month.findViewById(R.id.tv_label);
        tv_use_time = findViewById(R.id.tv_use_time);
        tv_cam_num = findViewById(R.id.tv_cam_num);
        tv_vip_type = findViewById(R.id.tv_vip_type);
        btn_pay = findViewById(R.id.btn_pay);

        // 初始化历史订单和协议UI组件
        cl_current_membership = findViewById(R.id.cl_current_membership);
        tv_membership_status = findViewById(R.id.tv_membership_status);
        tv_remaining_days = findViewById(R.id.tv_remaining_days);
        tv_device_usage = findViewById(R.id.tv_device_usage);
        ll_payment_history = findViewById(R.id.ll_payment_history);
        ll_member_agreement = findViewById(R.id.ll_member_agreement);

        // Placeholder texts and prices shown until the presenter answers. showMembershipOptions
        // overwrites the card texts only when at least three options arrive.
        setMenuItemValue(cl_user, "加载中...", "非会员", R.drawable.baseline_person_24_glod);
        setMenuItemValue(cl_alipay, "支付宝", "", R.drawable.alipay);
        setVIPContent(ll_vip_year, "年卡", "￥39", "特别推荐", "￥60");
        setVIPContent(ll_vip_month, "月卡", "￥5", "限时优惠", "￥9");
        setVIPContent(ll_vip_3month, "季卡", "￥15", "限时优惠", "￥15");
        // Highlights the year card to match the default choice of the first option.
        setVIPStyle(ll_vip_year);

        // Not cancelable, so only hideLoading can close it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("加载中...");
        progressDialog.setCancelable(false);

        // 默认隐藏当前会员信息卡片
        cl_current_membership.setVisibility(View.GONE);
    }

    /**
     * Fills one plan card. The strike-through flag is ORed onto the old price's existing paint
     * flags so those flags stay set.
     */
    void setVIPContent(LinearLayout ll_vip, String type, String price, String label, String price_old) {
        TextView tv_price = ll_vip.findViewById(R.id.tv_price);
        TextView tv_label = ll_vip.findViewById(R.id.tv_label);
        TextView tv_type = ll_vip.findViewById(R.id.tv_type);
        tv_price.setText(price);
        tv_label.setText(label);
        tv_type.setText(type);
        TextView tv_old_price = ll_vip.findViewById(R.id.tv_old_price);
        tv_old_price.setPaintFlags(tv_old_price.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        tv_old_price.setText(price_old);
    }

    /**
     * Resets all three cards and labels to the unselected drawables first and then marks the given
     * card, so exactly one card looks selected after each call.
     */
    void setVIPStyle(LinearLayout ll_vip) {
        ll_vip_year.setBackground(getResources().getDrawable(R.drawable.button_border4));
        ll_vip_month.setBackground(getResources().getDrawable(R.drawable.button_border4));
        ll_vip_3month.setBackground(getResources().getDrawable(R.drawable.button_border4));
        ll_vip.setBackground(getResources().getDrawable(R.drawable.button_border3));
        tv_label_year.setBackground(getResources().getDrawable(R.drawable.textview_rounded_bg_unselect));
        tv_label_month.setBackground(getResources().getDrawable(R.drawable.textview_rounded_bg_unselect));
        tv_label_3month.setBackground(getResources().getDrawable(R.drawable.textview_rounded_bg_unselect));
        TextView tv_label = ll_vip.findViewById(R.id.tv_label);
        tv_label.setBackground(getResources().getDrawable(R.drawable.textview_rounded_bg));
    }

    @Override
    protected void initAction() {
        // Each card stands for a position in getOptionsFromMap: the year card is index 0, the
        // month card index 1 and the quarter card index 2. If the list is too short, a tap does
        // nothing and the previous selection and highlight stay as they were.
        ll_vip_3month.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<MembershipOption> options = getOptionsFromMap();
                if (options.size() >= 3) {
                    selectedMembershipType = options.get(2).getType();
                    setVIPStyle(ll_vip_3month);
                    updateVIPInfoDisplay(selectedMembershipType); // 确保更新显示
                }
            }
        });
        ll_vip_month.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<MembershipOption> options = getOptionsFromMap();
                if (options.size() >= 2) {
                    selectedMembershipType = options.get(1).getType();
                    setVIPStyle(ll_vip_month);
                    updateVIPInfoDisplay(selectedMembershipType); // 确保更新显示
                }
            }
        });
        ll_vip_year.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<MembershipOption> options = getOptionsFromMap();
                if (options.size() >= 1) {
                    selectedMembershipType = options.get(0).getType();
                    setVIPStyle(ll_vip_year);
                    updateVIPInfoDisplay(selectedMembershipType); // 确保更新显示
                }
            }
        });
        btn_pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection starts as "lifetime" and is only ever set from option types, so
                // this else branch runs only when an option's type is null.
                if (selectedMembershipType != null) {
                    presenter.createAlipayOrder(selectedMembershipType);
                } else {
                    showErrorMsg("请选择会员类型");
                }
            }
        });
        
        // 设置历史订单和协议按钮点击事件
        ll_payment_history.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both rows open their screens with plain intents that carry no extras.
                Intent intent = new Intent(VIPActivity.this, PaymentHistoryActivity.class);
                startActivity(intent);
            }
        });
        
        ll_member_agreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(VIPActivity.this, AgreementActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * 根据会员类型更新会员信息显示
     * @param membershipType 会员类型
     */
    private void updateVIPInfoDisplay(String membershipType) {
        // Does nothing when the type has no loaded option, so the previous term and device texts
        // remain.
        MembershipOption selectedOption = membershipOptionsMap.get(membershipType);
        if (selectedOption != null) {
            // 使用映射获取中文名称
            String typeName = getMembershipTypeName(membershipType);
            tv_vip_type.setText(typeName + "权益");

            // 解析 duration 字段以生成更友好的中文使用时间
            String durationStr = selectedOption.getDuration();
            String readableDuration = "";
            // A duration is a number plus a unit letter, and "lifetime" is checked first. For
            // example, "7d" gives 7天, "3m" gives 90天 and "1y" gives 365天. Any other suffix leaves
            // the term text empty, and a prefix that is not a number makes Integer.parseInt throw
            // NumberFormatException.
            if ("lifetime".equals(durationStr)) {
                readableDuration = "永久有效";
            } else if (durationStr.endsWith("d")) {
                int days = Integer.parseInt(durationStr.substring(0, durationStr.length() - 1));
                readableDuration = days + "天";
            } else if (durationStr.endsWith("m")) {
                int months = Integer.parseInt(durationStr.substring(0, durationStr.length() - 1));
                readableDuration = (months * 30) + "天"; // 假设一个月30天
            } else if (durationStr.endsWith("y")) {
                int years = Integer.parseInt(durationStr.substring(0, durationStr.length() - 1));
                readableDuration = (years * 365) + "天"; // 假设一年365天
            }
            tv_use_time.setText("使用期限：" + readableDuration);
            tv_cam_num.setText("可监控摄像头数量：" + selectedOption.getDeviceLimit());
        }
    }


    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_vipactivity);
    }

    @Override
    public void showLoading() {
        // Skips the call when the dialog is already showing or has not been created yet, so
        // repeated calls are harmless.
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    @Override
    public void hideLoading() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void showErrorMsg(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void updateMembershipInfo(MembershipInfo membershipInfo) {
        // 更新UI显示会员信息
        // 使用映射获取中文名称
        String membershipStatus;
        // Three states: no type means the user has never been a member, a type with isValid false
        // is shown as expired, and otherwise the membership is active.
        if (membershipInfo.getType() == null) {
            // 未开通会员时没有类型
            membershipStatus = "非会员";
        } else if (membershipInfo.isValid()) {
            membershipStatus = getMembershipTypeName(membershipInfo.getType()) + " 会员";
        } else {
            membershipStatus = getMembershipTypeName(membershipInfo.getType()) + " 会员(已过期)";
        }

        // 使用用户手机号，没有时显示未知用户
        String displayName = (userPhoneNumber != null && !userPhoneNumber.isEmpty()) ? userPhoneNumber : "未知用户";
        // The user row shows the stored phone number, or a placeholder if updateUserPhoneNumber
        // has not run yet.
        setMenuItemValue(cl_user, displayName, membershipStatus, R.drawable.baseline_person_24_glod);

        // 显示当前会员信息卡片
        cl_current_membership.setVisibility(View.VISIBLE);
        tv_membership_status.setText(membershipStatus);

        // 剩余天数
        int remainingDays = membershipInfo.getRemainingDays();
        // Lifetime memberships ignore getRemainingDays and show 永久有效 instead.
        if("lifetime".equals(membershipInfo.getType())){
            // 永久卡特殊处理
            tv_remaining_days.setText("剩余天数：永久有效");
        }else {
            tv_remaining_days.setText("剩余天数：" + remainingDays + "天");
        }

        // For example, 2 devices bound under a limit of 4 shows 2/4.
        tv_device_usage.setText("已使用/总数：" + membershipInfo.getDeviceCount() + "/" + membershipInfo.getDeviceLimit());
    }

    @Override
    public void updateUserPhoneNumber(String phoneNumber) {
        // A null number leaves both the stored value and the row unchanged.
        if (phoneNumber != null) {
            userPhoneNumber = phoneNumber;
            // 使用用户手机号
            String displayName = phoneNumber;
            // Reuses the status text from the membership card if updateMembershipInfo has already
            // made it visible, so the phone and membership callbacks can arrive in either order.
            String membershipStatus = cl_current_membership.getVisibility() == View.VISIBLE ?
                                    tv_membership_status.getText().toString() : "非会员";
            setMenuItemValue(cl_user, displayName, membershipStatus, R.drawable.baseline_person_24_glod);
        }
    }

    @Override
    public void showPaymentOrderCreated(PaymentInfo paymentInfo) {
        // 显示支付信息，启动支付宝支付
        String orderId = paymentInfo.getOrderId();
        String orderInfo = paymentInfo.getPaymentString();

        // 启动支付宝支付
        final String payInfo = orderInfo;
        // payV2 blocks until the payment flow ends. The worker then posts the raw result map to
        // mHandler tagged SDK_PAY_FLAG.
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                PayTask alipay = new PayTask(VIPActivity.this);
                Map<String, String> result = alipay.payV2(payInfo, true);

                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };

        // 必须异步调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();

        // Shown after the thread starts, and closed again by hideLoading in the SDK_PAY_FLAG
        // branch.
        showLoading();
    }

    @Override
    public void showPaymentResult(boolean success, String message) {
        // 显示支付结果
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Failures and pending results share the neutral title, and the message carries the
        // details.
        builder.setTitle(success ? "支付成功" : "支付结果");
        builder.setMessage(message);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Only a successful result reloads membership info, and only after the user
                // presses OK.
                if (success) {
                    // 支付成功后刷新会员信息
                    presenter.loadMembershipInfo();
                }
            }
        });
        builder.show();
    }

    @Override
    public void showMembershipOptions(List<MembershipOption> options, MembershipOption currentMembership) {
        // 更新会员选项显示
        // 首先更新map
        membershipOptionsMap.clear();
        // An option whose type repeats replaces the earlier one. currentMembership is put last, so
        // it overrides the listed option of the same type.
        for (MembershipOption option : options) {
            membershipOptionsMap.put(option.getType(), option);
        }

        // 如果有当前会员信息，也更新到map中
        if (currentMembership != null) {
            membershipOptionsMap.put(currentMembership.getType(), currentMembership);
        }

        // Cards are filled by list position, not by type: options 0, 1 and 2 go to the year, month
        // and quarter cards whatever their types are. The old price is twice the price and both
        // are cast to int, so a price of 39.9 shows ￥39 with an old price of ￥79. With fewer than
        // three options, the placeholders stay.
        if (options.size() >= 3) {
            MembershipOption yearOption = options.get(0);
            String yearTypeName = getMembershipTypeName(yearOption.getType());
            setVIPContent(ll_vip_year, yearTypeName, "￥" + (int)yearOption.getPrice(),
                       yearOption.getType().equals("lifetime") ? "一次付费" : "特别推荐",
                       "￥" + (int)(yearOption.getPrice() * 2));

            MembershipOption monthOption = options.get(1); // 假设第二个是月卡
            String monthTypeName = getMembershipTypeName(monthOption.getType());
            setVIPContent(ll_vip_month, monthTypeName, "￥" + (int)monthOption.getPrice(),
                       "限时优惠", "￥" + (int)(monthOption.getPrice() * 2));

            MembershipOption quarterOption = options.get(2); // 假设第三个是季卡
            String quarterTypeName = getMembershipTypeName(quarterOption.getType());
            setVIPContent(ll_vip_3month, quarterTypeName, "￥" + (int)quarterOption.getPrice(),
                       "限时优惠", "￥" + (int)(quarterOption.getPrice() * 2));
        }

        // 默认选择第一个选项
        if (options.size() > 0) {
            // The presenter's first option becomes the selection whatever its type. An empty list
            // keeps the previous selection and display.
            selectedMembershipType = options.get(0).getType();
            setVIPStyle(ll_vip_year);
            updateVIPInfoDisplay(selectedMembershipType); // 确保默认也更新显示
        }
    }

    @Override
    public void showPaymentHistory(List<PaymentInfo> payments) {
    }

    @Override
    public void setPresenter(VIPContract.Presenter presenter) {
        // Replaces the presenter created in onCreate, so later pay and reload calls go to the new
        // one.
        this.presenter = presenter;
    }

    /**
     * 显示客服联系方式对话框
     */
    private void showCustomerServiceDialog() {
        // Only informational. Its copy button puts the support email on the clipboard as plain
        // text and then dismisses the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("客服联系方式");
        builder.setMessage("如有任何问题，请联系我们的客服：\n\n邮箱：service@support.example\n\n我们将竭诚为您服务！");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("复制邮箱", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 复制邮箱到剪贴板
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("客服邮箱", "service@support.example");
                clipboard.setPrimaryClip(clip);
                Toast.makeText(VIPActivity.this, "邮箱已复制到剪贴板", Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            }
        });
        builder.show();
    }
}
