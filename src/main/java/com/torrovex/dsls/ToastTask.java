package com.torrovex.dsls;

public final class ToastTask implements Runnable {
    @Override
    public final void run() {
    }
}
