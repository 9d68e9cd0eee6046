package com.meldelix.FCM;

public final class R {
    public R( ) {}
}
