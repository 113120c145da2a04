/*
 * Reflection helpers that swallow every failure and return null or a default given by the caller.
 * A failed class lookup therefore gives a null method, and a null method gives the default on
 * invoke.
 */
package de.caltalin.smstalk.libs.wrappers;

import android.text.TextUtils;

import java.lang.reflect.Method;

public class ReflectionUtils {

    public static Class<?> loadClass(String name)
    {
        Class<?> clazz = null;
        if (!TextUtils.isEmpty(name))
            try {
                clazz = Class.forName(name);
            } catch (ClassNotFoundException e) {}

        return clazz;
    }

    public static Method findMethod(Class<?> clazz, String method, Class<?>... paramTypes)
    {
        Method m = null;
        if (clazz != null && !TextUtils.isEmpty(method))
            try {
                // getDeclaredMethod matches only methods declared on this exact class, not
                // inherited ones, with exactly these parameter types.
                m = clazz.getDeclaredMethod(method, paramTypes);
            } catch (Exception e) {}

        return m;
    }

    public static Object invokeMethod(Object object, Object defaultValue, Method method, Object... args)
    {
        Object result = defaultValue;
        if (method != null)
            try {
                result = method.invoke(object, args);
            } catch (Exception e) {}
        return result;
    }

}
