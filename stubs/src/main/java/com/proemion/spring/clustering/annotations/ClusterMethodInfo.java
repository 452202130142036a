/*
 * Stand-in for the clustered-remoting library's method annotation: marks a clustered interface's
 * methods as normal calls or as the heartbeat, with the heartbeat's expected result.
 */
package com.proemion.spring.clustering.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ClusterMethodInfo {

    MethodType type();

    String expectedResults() default "";

    enum MethodType {
        NORMAL, HEARTBEAT
    }
}
