package com.garmenia;

public class RNBleException extends Exception {
    public RNBleException(String e) {
        super(e);
    }
}
