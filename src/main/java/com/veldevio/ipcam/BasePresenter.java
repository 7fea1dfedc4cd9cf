package com.veldevio.ipcam;

public interface BasePresenter {
    void start();
}
