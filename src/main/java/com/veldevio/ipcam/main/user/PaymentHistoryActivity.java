/*
 * Shows purchase records in a pull-to-refresh list. onCreate builds a PaymentHistoryPresenter,
 * attaches this activity as its view and starts it, which triggers the first load; later loads
 * come from pulling down the list. The presenter drives the spinner through showLoading and
 * hideLoading and hands results to showPaymentHistory, which switches between the list and an
 * empty-state message. onDestroy detaches the presenter so late results are dropped.
 */
package com.veldevio.ipcam.main.user;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.veldevio.ipcam.BaseActivity;
import com.veldevio.ipcam.R;
import com.veldevio.ipcam.sdk.model.PaymentInfo;

import java.util.ArrayList;
import java.util.List;

public class PaymentHistoryActivity extends BaseActivity implements PaymentHistoryContract.View {
    private static final String TAG = "PaymentHistoryActivity";

    /**
     * Created in onCreate. setPresenter can replace it, and onDestroy detaches whichever presenter
     * is current.
     */
    private PaymentHistoryContract.Presenter presenter;
    private RecyclerView rvPaymentHistory;
    private TextView tvNoPaymentHistory;
    /**
     * Holds the rows; its list is replaced as a whole on each non-empty result.
     */
    private PaymentHistoryAdapter paymentHistoryAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new PaymentHistoryPresenter(this);
        // Attach before start, because loadPaymentHistory does nothing while the presenter has no
        // view.
        presenter.attachView(this);
        presenter.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaching removes the presenter's session listener and clears its view, so results that
        // arrive after destruction are not applied.
        if (presenter != null) {
            presenter.detachView();
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_payment_history);
    }

    @Override
    protected void initView() {
        initBaseActionBar(R.color.ThemeColor);
        setActionBarInfo("购买记录", "");
        // The first listener closes the screen; no second listener is set.
        setActionBarCallback(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        }, null);

        rvPaymentHistory = findViewById(R.id.rv_payment_history);
        tvNoPaymentHistory = findViewById(R.id.tv_no_payment_history);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);

        // 设置RecyclerView
        rvPaymentHistory.setLayoutManager(new LinearLayoutManager(this));
        paymentHistoryAdapter = new PaymentHistoryAdapter();
        rvPaymentHistory.setAdapter(paymentHistoryAdapter);

        // 设置下拉刷新
        swipeRefreshLayout.setColorSchemeResources(R.color.ThemeColor);
        // A pull calls loadPaymentHistory directly. The layout is already spinning by then, which
        // is why showLoading checks isRefreshing.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            presenter.loadPaymentHistory();
        });
    }

    @Override
    protected void initAction() {
    }

    @Override
    public void showLoading() {
        // The null check covers a call made before the layout has been looked up. The isRefreshing
        // check avoids restarting a spinner that the user's pull already started.
        if (swipeRefreshLayout != null && !swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(true);
        }
    }

    @Override
    public void hideLoading() {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void showErrorMsg(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showPaymentHistory(List<PaymentInfo> payments) {
        // Null and empty lists both show the empty message. In that case the adapter keeps its old
        // rows, only hidden, and a later non-empty result replaces them.
        if (payments == null || payments.isEmpty()) {
            tvNoPaymentHistory.setVisibility(View.VISIBLE);
            rvPaymentHistory.setVisibility(View.GONE);
        } else {
            tvNoPaymentHistory.setVisibility(View.GONE);
            rvPaymentHistory.setVisibility(View.VISIBLE);
            paymentHistoryAdapter.setPayments(payments);
        }
    }

    @Override
    public void setPresenter(PaymentHistoryContract.Presenter presenter) {
        this.presenter = presenter;
    }

    /**
     * 购买记录适配器
     */
    private class PaymentHistoryAdapter extends RecyclerView.Adapter<PaymentHistoryAdapter.ViewHolder> {
        /**
         * Starts empty, so getItemCount returns 0 before the first result.
         */
        private List<PaymentInfo> payments = new ArrayList<>();

        public void setPayments(List<PaymentInfo> payments) {
            // Keeps the caller's list reference rather than a copy. It is called only from
            // showPaymentHistory, and only with a non-empty list.
            this.payments = payments;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_payment_history_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // position lies in 0..getItemCount()-1, so it indexes the current list.
            PaymentInfo payment = payments.get(position);

            // 设置会员类型
            holder.tvMembershipType.setText(payment.getMembershipTypeName());

            // 设置金额
            holder.tvPaymentAmount.setText("￥" + payment.getAmount());

            // 设置订单号
            holder.tvOrderId.setText("订单号："+payment.getOrderId());

            // 设置支付状态
            holder.tvPaymentStatus.setText(payment.getStatusText());

            // 设置时间
            String time = "支付成功".equals(payment.getStatusText()) ? payment.getPaidAt() : payment.getCreatedAt();
            // The time follows the display text: paidAt only when the status text is exactly 支付成功,
            // and createdAt for every other status.
            holder.tvPaymentTime.setText(time);

            // 根据状态设置颜色
            switch (payment.getStatus()) {
                // The colour keys on the raw status code, not the display text; codes other than
                // paid, pending and failed fall through to gray.
                case "paid":
                    holder.tvPaymentStatus.setTextColor(getResources().getColor(R.color.success_green));
                    break;
                case "pending":
                    holder.tvPaymentStatus.setTextColor(getResources().getColor(R.color.ThemeColor));
                    break;
                case "failed":
                    holder.tvPaymentStatus.setTextColor(getResources().getColor(R.color.red));
                    break;
                default:
                    holder.tvPaymentStatus.setTextColor(getResources().getColor(R.color.gray_text));
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return payments.size();
        }

        /**
         * Looks up each row's text views once, so binding does not repeat findViewById.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            TextView tvMembershipType;
            TextView tvPaymentAmount;
            TextView tvOrderId;
            TextView tvPaymentTime;
            TextView tvPaymentStatus;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                tvMembershipType = itemView.findViewById(R.id.tv_membership_type);
                tvPaymentAmount = itemView.findViewById(R.id.tv_payment_amount);
                tvOrderId = itemView.findViewById(R.id.tv_order_id);
                tvPaymentTime = itemView.findViewById(R.id.tv_payment_time);
                tvPaymentStatus = itemView.findViewById(R.id.tv_payment_status);
            }
        }
    }
}
