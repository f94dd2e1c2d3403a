/*
 * Intercepts every JUnit lifecycle and test method call, skips JUnit's own invocation, and runs
 * the same method on a second copy of the test class loaded by the loader that MixinLaunch.prepare
 * returns. All five hooks share one path through inGame, which resolves the method again by name
 * and parameter types in that loader and invokes it with the game loader as the thread's context
 * loader. Instances live in the JUnit store under SPACE, keyed by the context's unique id.
 */
package com.melnevex.example.launch;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.api.extension.InvocationInterceptor;
import org.junit.jupiter.api.extension.ReflectiveInvocationContext;

/**
 * {@code @ExtendWith(InGameLoader.class)} runs a test class's lifecycle and test methods in the game loader
 * of {@link MixinLaunch} (server side; client side with {@link Client} on the class), so the host, the mods and the test itself see the game with the
 * mods' mixins applied, as the example runs it. The test class is loaded a second time by that loader;
 * its static state lives there, and each test gets a fresh instance of it.
 */
public final class InGameLoader implements InvocationInterceptor {
    /** Applies the client mixins too (Mixin's side is one per JVM: the first class to start sets it). */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface Client {
    }

    /**
     * Keeps this extension's stored instances apart from other extensions' entries in the same
     * store.
     */
    private static final ExtensionContext.Namespace SPACE = ExtensionContext.Namespace.create(InGameLoader.class);

    @Override
    public void interceptBeforeAllMethod(Invocation<Void> invocation, ReflectiveInvocationContext<Method> call,
                                         ExtensionContext context) throws Throwable {
        inGame(invocation, call, context);
    }

    @Override
    public void interceptBeforeEachMethod(Invocation<Void> invocation, ReflectiveInvocationContext<Method> call,
                                          ExtensionContext context) throws Throwable {
        inGame(invocation, call, context);
    }

    @Override
    public void interceptTestMethod(Invocation<Void> invocation, ReflectiveInvocationContext<Method> call,
                                    ExtensionContext context) throws Throwable {
        inGame(invocation, call, context);
    }

    @Override
    public void interceptAfterEachMethod(Invocation<Void> invocation, ReflectiveInvocationContext<Method> call,
                                         ExtensionContext context) throws Throwable {
        inGame(invocation, call, context);
    }

    @Override
    public void interceptAfterAllMethod(Invocation<Void> invocation, ReflectiveInvocationContext<Method> call,
                                        ExtensionContext context) throws Throwable {
        inGame(invocation, call, context);
    }

    private static void inGame(Invocation<Void> invocation, ReflectiveInvocationContext<Method> call,
                               ExtensionContext context) throws Throwable {
        // Without skipping, JUnit would also run the method on the application loader's copy of
        // the class, so the test would run twice.
        invocation.skip();
        boolean client = context.getRequiredTestClass().isAnnotationPresent(Client.class);
        // The client flag comes from the annotation on the test class, and the loader's output
        // lines go to standard out.
        ClassLoader game = MixinLaunch.prepare(client, System.out::println);
        Method method = call.getExecutable();
        // Initialising the class here runs its static initialisers inside the game loader, so the
        // static state is that copy's own.
        Class<?> type = Class.forName(method.getDeclaringClass().getName(), true, game);
        Class<?>[] parameters = new Class<?>[method.getParameterCount()];
        for (int i = 0; i < parameters.length; i++) {
            Class<?> p = method.getParameterTypes()[i];
            // Primitive types are the same in every loader, but reference types must be the game
            // loader's own classes or getDeclaredMethod would find no match; they are loaded
            // without initialising them.
            parameters[i] = p.isPrimitive() ? p : Class.forName(p.getName(), false, game);
        }
        Method inGame = type.getDeclaredMethod(method.getName(), parameters);
        inGame.setAccessible(true);
        // Static methods need no target; otherwise one instance is made on first use for a context
        // id and reused for every later call with that id.
        Object target = Modifier.isStatic(method.getModifiers()) ? null : context.getStore(SPACE)
                .getOrComputeIfAbsent(context.getUniqueId(), id -> instance(type), Object.class);
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        // Code that looks up classes or resources through the context loader then finds the game's
        // copies; the finally block restores the old loader even when the method throws.
        thread.setContextClassLoader(game);
        try {
            inGame.invoke(target, call.getArguments().toArray());
        } catch (InvocationTargetException e) {
            // Unwrapping hands JUnit the method's own exception, such as a failed assertion,
            // rather than the reflection wrapper.
            throw e.getCause();
        } finally {
            thread.setContextClassLoader(previous);
        }
    }

    /**
     * Needs a no-argument constructor, which may be private; any reflective failure becomes an
     * IllegalStateException naming the class.
     */
    private static Object instance(Class<?> type) {
        try {
            var constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot make " + type.getName() + " in the game loader", e);
        }
    }
}
