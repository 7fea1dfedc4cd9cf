package com.veldevio.ipcam.test;

import android.os.Bundle;
import android.view.TextureView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * TextureView测试界面：整屏一个TextureView
 */
public class TestTextureViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new TextureView(this));
    }
}
