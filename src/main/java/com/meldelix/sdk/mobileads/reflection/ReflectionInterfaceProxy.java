/*
 * Base for classes that implement an interface known only at runtime. The constructor builds a
 * dynamic proxy for that interface with this object as its handler, so each call on the proxy
 * reaches the subclass's invoke. There, the helpers pull typed arguments out of the params array
 * and fall back to a default.
 */
package com.meldelix.sdk.mobileads.reflection;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

public abstract class ReflectionInterfaceProxy implements InvocationHandler {

    private final Object mInterfaceImplementation;

    public ReflectionInterfaceProxy(Class<?> interfaceClass) {
        if (interfaceClass != null) {
            // The proxy is created with the interface's own class loader.
            mInterfaceImplementation = Proxy.newProxyInstance(interfaceClass.getClassLoader(), new Class[]{interfaceClass}, this);
        } else {
            mInterfaceImplementation = null;
        }
    }

    public Object getInterfaceImplementation() {
        return mInterfaceImplementation;
    }

    protected <Type> Type getArgOfType(Object[] params, int index, Class<Type> type, Type defaultObj) {
        // A null array, an index past the end, a null entry or an entry of another type all give
        // defaultObj.
        if ((params == null) || (params.length <= index) || !type.isInstance(params[index])) {
            return defaultObj;
        }

        return type.cast(params[index]);
    }

    protected boolean getBooleanArg(Object[] params, int index, boolean defaultBool) {
        // Primitive arguments arrive boxed as Boolean. For example, params {true} at index 0
        // returns true whatever the default.
        Boolean ret = getArgOfType(params, index, Boolean.class, null);
        if (ret != null) {
            defaultBool = ret;
        }

        return defaultBool;
    }

    protected int getIntArg(Object[] params, int index, int defaultInt) {
        Integer ret = getArgOfType(params, index, Integer.class, null);
        if (ret != null) {
            defaultInt = ret;
        }

        return defaultInt;
    }

    protected String getStringArg(Object[] params, int index, String defaultStr) {
        return getArgOfType(params, index, String.class, defaultStr);
    }

    protected boolean isParameterOfType(Class<?>[] parameterList, int index, Class<?> type) {
        // Classes are compared by identity, so int.class and Integer.class do not match.
        return (parameterList != null) && (parameterList.length > index) && (parameterList[index] == type);
    }

    @Override
    public String toString() {
        if (mInterfaceImplementation == null) {
            return "<null>";
        }

        return mInterfaceImplementation.getClass().getSimpleName();
    }
}
