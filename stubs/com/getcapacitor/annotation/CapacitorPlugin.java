// Stand-in for Capacitor's Android runtime; see README.
package com.getcapacitor.annotation;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CapacitorPlugin {
    /**
     * Required here, while Capacitor's defaults to empty.
     */
    String name();
}
