/*
 * Starts the Spring Boot context with scheduling and async support enabled, then takes the App and
 * DriverImpl beans from it and passes the driver to app.start.
 */
package com.torvotix.hikcamera;

import cn.talnezo.sdk.App;

import com.torvotix.hikcamera.services.DriverImpl;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;

@EnableScheduling
@EnableAsync
@SpringBootApplication
public class HikcameraApplication {
    public static void main(String[] args) {
        ConfigurableApplicationContext context = SpringApplication.run(HikcameraApplication.class, args);
        final App app = context.getBean(App.class);
        final DriverImpl driverImpl = context.getBean(DriverImpl.class);
        // A failure in app.start is only printed; main then returns normally and the Spring
        // context is not closed here.
        try {
            app.start(driverImpl);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
