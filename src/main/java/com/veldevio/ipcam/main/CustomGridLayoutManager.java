package com.veldevio.ipcam.main;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

/**
 * The camera list's grid: one card a row.
 */
public class CustomGridLayoutManager extends GridLayoutManager {

    public CustomGridLayoutManager(Context context) {
        super(context, 1);
    }
}
