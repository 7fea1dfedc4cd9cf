package com.veldevio.ipcam;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

/**
 * Base of the app's screens. onCreate calls the hooks setContentView(), initView() and
 * initAction() in that order. initBaseActionBar puts the custom action bar (back, title, right
 * action) in place of the default one.
 */
public abstract class BaseActivity extends AppCompatActivity {

    private TextView tvBack;
    private TextView tvTitle;
    private TextView tvRight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        initView();
        initAction();
    }

    protected abstract void setContentView();

    protected abstract void initView();

    protected abstract void initAction();

    protected void initBaseActionBar(int colorRes) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.base_action_bar);
        actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, colorRes)));
        View bar = actionBar.getCustomView();
        tvBack = bar.findViewById(R.id.tv_action_back);
        tvTitle = bar.findViewById(R.id.tv_action_title);
        tvRight = bar.findViewById(R.id.tv_action_right);
    }

    protected void setActionBarInfo(String title, String rightText) {
        if (tvTitle == null) {
            return;
        }
        tvTitle.setText(title);
        tvRight.setText(rightText);
    }

    /** Colours all of the bar's texts: back, title and right action. */
    protected void setTitleTextColor(int colorRes) {
        if (tvTitle == null) {
            return;
        }
        int color = ContextCompat.getColor(this, colorRes);
        tvBack.setTextColor(color);
        tvTitle.setTextColor(color);
        tvRight.setTextColor(color);
    }

    /**
     * A null left goes back through onBackPressed().
     */
    protected void setActionBarCallback(View.OnClickListener left, View.OnClickListener right) {
        if (tvBack == null) {
            return;
        }
        tvBack.setOnClickListener(left != null ? left : v -> onBackPressed());
        tvRight.setOnClickListener(right);
    }

    protected void setActionBarLeftGone() {
        if (tvBack != null) {
            tvBack.setVisibility(View.GONE);
        }
    }

    protected void setActionBarRightGone() {
        if (tvRight != null) {
            tvRight.setVisibility(View.GONE);
        }
    }

    protected void setActionBarRightVisible() {
        if (tvRight != null) {
            tvRight.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills one menu row holding tv_name, tv_hint and iv_logo. An iconRes of -1 keeps the icon.
     */
    protected void setMenuItemValue(ConstraintLayout row, String title, String value, int iconRes) {
        ((TextView) row.findViewById(R.id.tv_name)).setText(title);
        ((TextView) row.findViewById(R.id.tv_hint)).setText(value);
        if (iconRes != -1) {
            ((ImageView) row.findViewById(R.id.iv_logo)).setImageResource(iconRes);
        }
    }
}
