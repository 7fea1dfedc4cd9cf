/*
 * Shows the user's own referral code and how many friends it has brought in, lets the user share
 * that code or enter someone else's, and lists the friends already referred. A ReferralPresenter
 * is built in onCreate, and each onResume asks it to start, which fetches the code and the
 * history. Results come back through the ReferralContract.View methods, which switch sections
 * between shown and hidden and lock or unlock the code input. Button clicks read the current
 * widget text and hand it to the presenter, so what the user can share or redeem is whatever the
 * screen last displayed.
 */
package com.veldevio.ipcam.main.referral;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.veldevio.ipcam.BaseActivity;
import com.veldevio.ipcam.R;
import com.veldevio.ipcam.sdk.client.ClientSDK;
import com.veldevio.ipcam.sdk.model.MembershipInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 推荐码分享Activity
 * 提供推荐码的显示、分享和使用功能
 */
public class ReferralActivity extends BaseActivity implements ReferralContract.View {

    // UI组件
    private TextView tvReferralCode;
    private TextView tvReferralCount;
    private Button btnShare;
    /**
     * Container for the own-code section; it stays hidden whenever the presenter reports that
     * there is no code.
     */
    private LinearLayout layoutReferralCode;
    
    private EditText etInputCode;
    private Button btnUseCode;
    private LinearLayout layoutReferredBy;
    private TextView tvReferredBy;
    
    private TextView tvNoReferrals;
    private RecyclerView rvReferredUsers;
    /**
     * Created in initViews and fed by showReferralHistory; it keeps an empty list until the first
     * history result arrives.
     */
    private ReferredUsersAdapter referredUsersAdapter;
    
    private ProgressBar progressBar;
    
    // Presenter
    private ReferralContract.Presenter presenter;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The presenter is created only after super.onCreate. Its constructor casts this activity
        // to Context to reach the SDK and calls setPresenter back, so the field ends up holding
        // the same object twice.
        super.onCreate(savedInstanceState);
        // 初始化Presenter
        presenter = new ReferralPresenter(this);
    }

    @Override
    protected void initView() {
        initViews();
    }

    @Override
    protected void initAction() {
        initBaseActionBar(R.color.ThemeColor);
        setActionBarInfo("分享有礼", "");
        // The listeners dereference buttons that initViews looks up, so they rely on initView
        // having already run.
        setListeners();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_referral);
    }
    
    private void initViews() {
        // 初始化UI组件
        tvReferralCode = findViewById(R.id.tv_referral_code);
        tvReferralCount = findViewById(R.id.tv_referral_count);
        btnShare = findViewById(R.id.btn_share);
        layoutReferralCode = findViewById(R.id.layout_referral_code);
        
        etInputCode = findViewById(R.id.et_input_code);
        btnUseCode = findViewById(R.id.btn_use_code);
        layoutReferredBy = findViewById(R.id.layout_referred_by);
        tvReferredBy = findViewById(R.id.tv_referred_by);
        
        tvNoReferrals = findViewById(R.id.tv_no_referrals);
        rvReferredUsers = findViewById(R.id.rv_referred_users);
        
        progressBar = findViewById(R.id.progress_bar);
        
        // 初始化RecyclerView
        rvReferredUsers.setLayoutManager(new LinearLayoutManager(this));
        referredUsersAdapter = new ReferredUsersAdapter();
        rvReferredUsers.setAdapter(referredUsersAdapter);
    }
    
    private void setListeners() {
        // 设置按钮点击监听
        btnShare.setOnClickListener(v -> {
            // The code is read back from the TextView, so before any code has loaded the text is
            // empty and the presenter rejects it as unavailable.
            String referralCode = tvReferralCode.getText().toString();
            presenter.shareReferralCode(referralCode);
        });
        
        btnUseCode.setOnClickListener(v -> {
            // Trimming here means the presenter's exact comparison against the user's own code
            // ignores surrounding spaces.
            String inputCode = etInputCode.getText().toString().trim();
            presenter.useReferralCode(inputCode);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both the code and the history are re-fetched each time the screen returns to the
        // foreground, for example after the share chooser closes.
        presenter.start();
    }

    // ==================== View接口实现 ====================

    @Override
    public void setPresenter(ReferralContract.Presenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void showLoading() {
        // Unlike showError, this does not switch threads; the presenter only calls it from the
        // main thread.
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideLoading() {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void showError(String message) {
        runOnUiThread(() -> {
            Toast.makeText(ReferralActivity.this, message, Toast.LENGTH_SHORT).show();
        });
    }

    @Override
    public void showReferralCode(String referralCode, int referralCount) {
        layoutReferralCode.setVisibility(View.VISIBLE);
        tvReferralCode.setText(referralCode);
        // The count is inserted with %d, so a count of 3 produces the sentence with the number 3
        // in it.
        tvReferralCount.setText(String.format("您已成功推荐 %d 位好友", referralCount));
    }

    @Override
    public void showNoReferralCode() {
        layoutReferralCode.setVisibility(View.GONE);
        // Clears any count left over from an earlier showReferralCode call, since the count
        // TextView sits outside the hidden layout.
        tvReferralCount.setText("");
    }

    @Override
    public void showReferralHistory(List<ClientSDK.ReferralUser> referredUsers, ClientSDK.ReferredByInfo referredByInfo) {
        // 显示使用过的推荐码信息
        if (referredByInfo != null) {
            // A non-null referredByInfo means this account has already redeemed a code. The branch
            // shows the referrer, fills in the code they used and disables both the input and the
            // button so it cannot be redeemed again. The else branch re-enables them.
            layoutReferredBy.setVisibility(View.VISIBLE);
            String referredAt = formatDate(referredByInfo.getReferredAt());
            tvReferredBy.setText(String.format("推荐人: %s (%s)", 
                    referredByInfo.getReferrerAccountName(), 
                    referredAt));
            
            etInputCode.setText(referredByInfo.getReferralCode());
            etInputCode.setEnabled(false);
            btnUseCode.setEnabled(false);
            btnUseCode.setText("已使用推荐码");
        } else {
            layoutReferredBy.setVisibility(View.GONE);
            etInputCode.setEnabled(true);
            btnUseCode.setEnabled(true);
            btnUseCode.setText("使用推荐码");
        }
        
        // 显示推荐用户列表
        if (referredUsers == null || referredUsers.isEmpty()) {
            // A null or empty list shows the placeholder and hides the list. The adapter keeps its
            // old rows, but they are not visible.
            tvNoReferrals.setVisibility(View.VISIBLE);
            rvReferredUsers.setVisibility(View.GONE);
        } else {
            tvNoReferrals.setVisibility(View.GONE);
            rvReferredUsers.setVisibility(View.VISIBLE);
            referredUsersAdapter.setUsers(referredUsers);
        }
    }

    @Override
    public void showReferralCodeUsed(MembershipInfo membershipInfo) {
        // The input is locked straight away, before the refresh returns. presenter.start then
        // re-fetches the code and the history, and the new history brings the referredByInfo that
        // keeps the input locked.
        runOnUiThread(() -> {
            Toast.makeText(ReferralActivity.this, 
                    "成功使用推荐码，获得3天会员奖励！", 
                    Toast.LENGTH_LONG).show();
            
            // 更新UI
            etInputCode.setEnabled(false);
            btnUseCode.setEnabled(false);
            btnUseCode.setText("已使用推荐码");
            
            // 刷新推荐信息
            presenter.start();
        });
    }

    @Override
    public void showReferralCodeGenerated(String referralCode) {
        runOnUiThread(() -> {
            Toast.makeText(ReferralActivity.this, 
                    "推荐码生成成功: " + referralCode, 
                    Toast.LENGTH_SHORT).show();
        });
    }
    
    // ==================== 辅助方法 ====================
    
    private String formatDate(String dateStr) {
        try {
            // The 'Z' is quoted, so it is matched as a literal letter and the timestamp is read in
            // the device's default time zone with no UTC conversion. The output keeps only year,
            // month and day.
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
            SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Date date = inputFormat.parse(dateStr);
            return outputFormat.format(date);
        } catch (Exception e) {
            // Any parse failure, including null or a string in another shape, returns the input
            // unchanged, so the list shows the raw value instead of crashing.
            return dateStr;
        }
    }
    
    // ==================== 推荐用户列表适配器 ====================
    
    private class ReferredUsersAdapter extends RecyclerView.Adapter<ReferredUsersAdapter.ViewHolder> {
        
        /**
         * Starts empty so getItemCount returns 0 before the first history result arrives.
         */
        private List<ClientSDK.ReferralUser> users = new ArrayList<>();
        
        public void setUsers(List<ClientSDK.ReferralUser> users) {
            // The caller's list reference is stored directly, and every row is redrawn.
            this.users = users;
            notifyDataSetChanged();
        }
        
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView attaches the row itself; the parent is
            // passed only so the row's layout params apply.
            View view = getLayoutInflater().inflate(R.layout.item_referred_user, parent, false);
            return new ViewHolder(view);
        }
        
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            ClientSDK.ReferralUser user = users.get(position);
            // Each row runs the same date formatting as the referrer line, so unparseable dates
            // appear as their raw text.
            String referredAt = formatDate(user.getReferredAt());
            holder.tvReferredUser.setText(String.format("好友: %s (%s)", 
                    user.getAccountName(), 
                    referredAt));
        }
        
        @Override
        public int getItemCount() {
            return users.size();
        }
        
        class ViewHolder extends RecyclerView.ViewHolder {
            TextView tvReferredUser;
            
            ViewHolder(View itemView) {
                super(itemView);
                tvReferredUser = itemView.findViewById(R.id.tv_referred_user);
            }
        }
    }
}
