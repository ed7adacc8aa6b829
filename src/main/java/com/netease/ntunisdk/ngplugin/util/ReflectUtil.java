/*
 * Calls a method by name through reflection, including private ones. The three checked reflection
 * failures are logged under the "ReflectUtil" tag and turned into a null result.
 */
package com.netease.ntunisdk.ngplugin.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectUtil {

    /**
     * 通过类反射调用 反射方法。
     *
     * @param cls        调用的方法所在的类
     * @param instance   调用的methodInfo 的实例对象
     * @param methodName 调用的方法名
     * @param argsType   调用的方法参数类型数组
     * @param args       调用参数
     * @return 方法的返回值，调用出错时返回 null
     */
    public static Object invokeMethod(Class cls, Object instance, String methodName, Class[] argsType, Object... args) {
        try {
            // getDeclaredMethod sees only methods declared on cls itself, not inherited ones, and
            // setAccessible lets private ones be called.
            Method method = cls.getDeclaredMethod(methodName, argsType);
            method.setAccessible(true);
            // For a static method the instance may be null.
            return method.invoke(instance, args);
        } catch (NoSuchMethodException e) {
            NgPluginLog.logErrorWithTag("ReflectUtil", "invoke  <" + methodName + "> NoSuchMethodException  :"  + e.getMessage());
        } catch (IllegalAccessException e) {
            NgPluginLog.logErrorWithTag("ReflectUtil", "invoke  <" + methodName + ">  IllegalAccessException : " + e.getMessage());
        } catch (InvocationTargetException e) {
            NgPluginLog.logErrorWithTag("ReflectUtil", "invoke  <" + methodName + ">  InvocationTargetException : " + e.getMessage());
        }
        // A void method or one returning null also yields null here, so the result alone does not
        // tell a failure apart from those.
        return null;
    }
}
