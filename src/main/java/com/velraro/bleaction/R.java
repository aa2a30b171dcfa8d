package com.velraro.bleaction;

public final class R {

    private R() {
    }
}
