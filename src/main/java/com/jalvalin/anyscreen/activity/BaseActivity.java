package com.jalvalin.anyscreen.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;

/**
 * Sets the layout from bindLayout, then hands the content view to initView and itself to
 * initData; it is its subclasses' click listener and passes clicks on to viewClick.
 */
public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // bindLayout runs before any content is set, so window features may be requested there.
        View contentView = LayoutInflater.from(this).inflate(bindLayout(), null);
        // The view was inflated with no parent, so layout_ attributes on its root are ignored;
        // setContentView gives it match_parent in both directions.
        setContentView(contentView);
        // initView runs before initData, so views looked up there exist when the data is loaded.
        initView(contentView);
        initData(this);
    }

    protected abstract int bindLayout();

    protected abstract void initView(View view);

    protected abstract void initData(Context mContext);

    protected abstract void viewClick(View v);

    @Override
    public void onClick(View v) {
        viewClick(v);
    }

    /**
     * Unchecked cast: asking for the wrong view type throws ClassCastException where the result is
     * assigned.
     */
    protected <T extends View> T $(int resId) {
        return (T) super.findViewById(resId);
    }
}
