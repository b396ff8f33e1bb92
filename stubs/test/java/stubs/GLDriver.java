/*
 * Stand-in for the GL driver, which Robolectric does not have. The start and the tests hand it to
 * the renderers: glGetString(GL_EXTENSIONS) answers the given extension list, and every other call
 * does nothing. Its native part (stubs/gldriver.c) lets the platform's EGL answer without a
 * driver.
 */
package stubs;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

public class GLDriver {

    static {
        System.loadLibrary("gldriver");
        try {
            ClassLoader platform = GL10.class.getClassLoader();
            registerEGL(Class.forName("com.google.android.gles_jni.EGLImpl", false, platform),
                    Class.forName("com.google.android.gles_jni.GLImpl", false, platform));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static native void registerEGL(Class<?> eglImpl, Class<?> glImpl);

    public static GL10 create(final String extensions) {
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
                (proxy, method, args) -> {
                    if (method.getName().equals("glGetString")) {
                        return ((Integer) args[0]) == GL10.GL_EXTENSIONS ? extensions : "";
                    }
                    return method.getReturnType() == int.class ? Integer.valueOf(0)
                            : method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                });
    }
}
