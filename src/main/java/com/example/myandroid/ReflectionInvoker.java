/*
 * Calls a method by name on a new instance of a named class and logs its return value as a
 * warning. The sign of intParam picks the method: a negative value calls the no-argument version,
 * zero or more passes the value as the only int argument. Checked reflection failures are logged
 * as errors rather than thrown.
 */
package com.example.myandroid;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

final class ReflectionInvoker {
	
	public static void invokeMethodAndLog (String className, String methodName, int intParam) {
		Class[] noParamTypes = {};
		Class[] intParamTypes = {int.class};
		Object[] noParams = {};
		Object[] intParams = {1};
		try {
			Class cls = Class.forName(className);
			// This needs an accessible no-argument constructor, and the instance is built before
			// the method is looked up.
			Object obj = cls.newInstance();
			// For example, an intParam of -1 calls methodName(), while 0 calls methodName(0).
			if (intParam < 0) {
			    // use method without int parameter
				Method method = cls.getDeclaredMethod(methodName, noParamTypes);
				// A void method or a null return is logged as "null".
				String res = String.valueOf(method.invoke(obj, noParams));
				Log.w("Reflection",className + "." + methodName + "() RESULT: " + res); 
			} else {
				// This replaces the placeholder 1, so the caller's value is the argument that gets
				// passed.
				intParams[0] = intParam;
			    // use method with int parameter
				Method method = cls.getDeclaredMethod(methodName, intParamTypes);
				String res = String.valueOf(method.invoke(obj, intParams));
				Log.w("Reflection",className + "." + methodName + "(" + intParam + ") RESULT: " + res); 
			}
		} catch (ClassNotFoundException e) {
			Log.e("Reflection",className + " Class Not Found Exception " + e + " cause " + e.getCause());
		} catch (InstantiationException e) {
			Log.e("Reflection",className + " Instantiation Exception " + e + " cause " + e.getCause());
		} catch (IllegalAccessException e) {
			Log.e("Reflection",className + " " + methodName + " Illegal Access Exception " + e  + " cause " + e.getCause());
		} catch (NoSuchMethodException e) {
			Log.e("Reflection",className + " " + methodName + " No Such Method Exception " + e + " cause " + e.getCause());
		} catch (InvocationTargetException e) {
			// This wraps any exception thrown by the called method, and getCause returns that
			// exception.
			Log.e("Reflection",className + " " + methodName + " Invocation Target Exception " + e + " cause " + e.getCause());
		}

	}

}
