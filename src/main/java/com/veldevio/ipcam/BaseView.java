package com.veldevio.ipcam;

public interface BaseView<P> {
    void setPresenter(P presenter);
}
