package com.garrotor.advert.configuration;

/**
 * The status part of the configuration answer: a code (0 = ok) and a message.
 */
public class ConfigStatusItem {
    public int code;
    public String message;
}
