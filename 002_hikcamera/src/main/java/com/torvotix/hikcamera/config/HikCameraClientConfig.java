package com.torvotix.hikcamera.config;

/**
 * Empty class that declares no beans, fields or settings.
 */
public class HikCameraClientConfig {

}
