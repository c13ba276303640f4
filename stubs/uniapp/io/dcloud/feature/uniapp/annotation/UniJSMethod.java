// Stand-in for the uni-app SDK, which no registry serves: marks a module method that JS may call.
package io.dcloud.feature.uniapp.annotation;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface UniJSMethod {
    boolean uiThread() default true;
}
