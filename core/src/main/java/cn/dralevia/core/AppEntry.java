/*
 * Boots the Spring Boot application from this class, with @EnableAsync turning on asynchronous
 * execution of @Async-annotated methods.
 */
package cn.dralevia.core;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableAsync;

@EnableAsync
@SpringBootApplication
public class AppEntry {

    public static void main(String[] args) {
        SpringApplication.run(AppEntry.class, args);
    }
}
