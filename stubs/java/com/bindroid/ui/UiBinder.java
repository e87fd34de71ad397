// Stand-in for Bindroid's UiBinder (com.bindroid.ui): binds a view property to a named property of a source object.
package com.bindroid.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.bindroid.BindingMode;
import com.bindroid.ValueConverter;
import com.bindroid.trackable.Trackable;
import com.bindroid.utils.Action;
import com.bindroid.utils.Function;
import com.bindroid.utils.Property;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

/**
 * A property "Name" is read with getName() (or isName()) and written with setName(x), on the
 * source object and, for the view forms, on the view ("Text", "Visibility", ...). The target
 * follows every trackable that the source getter read; in TWO_WAY mode the source also follows the
 * target's edits. The converter runs in each direction. Updates run on the main looper. Without a
 * mode a binding is ONE_WAY; views are held weakly, and a binding ends with its view.
 */
public class UiBinder {

    public static void bind(Activity activity, int viewId, String viewProperty, Object source, String sourceProperty, ValueConverter converter) {
        bind(activity.getWindow().getDecorView(), viewId, viewProperty, source, sourceProperty, BindingMode.ONE_WAY, converter);
    }

    public static void bind(View rootView, int viewId, String viewProperty, Object source, String sourceProperty) {
        bind(rootView, viewId, viewProperty, source, sourceProperty, BindingMode.ONE_WAY, new ValueConverter());
    }

    public static void bind(View rootView, int viewId, String viewProperty, Object source, String sourceProperty, ValueConverter converter) {
        bind(rootView, viewId, viewProperty, source, sourceProperty, BindingMode.ONE_WAY, converter);
    }

    public static void bind(View rootView, int viewId, String viewProperty, Object source, String sourceProperty, BindingMode mode) {
        bind(rootView, viewId, viewProperty, source, sourceProperty, mode, new ValueConverter());
    }

    public static void bind(View rootView, int viewId, String viewProperty, Object source, String sourceProperty, BindingMode mode, ValueConverter converter) {
        View view = rootView.findViewById(viewId);
        // Two-way text follows the view's edits through a text watcher.
        Property<?> target = mode == BindingMode.TWO_WAY && "Text".equals(viewProperty) && view instanceof TextView
                ? new EditTextTextProperty((TextView) view) : new MethodProperty(view, viewProperty);
        new Binding(target, new MethodProperty(source, sourceProperty), mode, converter, view).start();
    }

    public static void bind(Property<?> target, Object source, String sourceProperty, BindingMode mode) {
        bind(target, source, sourceProperty, mode, new ValueConverter());
    }

    public static void bind(Property<?> target, Object source, String sourceProperty, BindingMode mode, ValueConverter converter) {
        new Binding(target, new MethodProperty(source, sourceProperty), mode, converter, null).start();
    }

    /**
     * Kept alive by the trackables it follows.
     */
    private static class Binding {
        private final Property<Object> mTarget;
        private final Property<Object> mSource;
        private final BindingMode mMode;
        private final ValueConverter mConverter;
        private final WeakReference<View> mView;
        private final Runnable mToTarget = () -> update(true);
        private final Runnable mToSource = () -> update(false);
        // Set while one side is written, so the echo from the other side is not written back.
        private boolean mBusy;

        @SuppressWarnings("unchecked")
        Binding(Property<?> target, Property<?> source, BindingMode mode, ValueConverter converter, View view) {
            mTarget = (Property<Object>) target;
            mSource = (Property<Object>) source;
            mMode = mode;
            mConverter = converter;
            mView = view == null ? null : new WeakReference<View>(view);
        }

        void start() {
            update(true);
            if (mMode == BindingMode.TWO_WAY) {
                Trackable.evaluate(mToSource, mTarget::getValue);
            }
        }

        void update(final boolean toTarget) {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                new Handler(Looper.getMainLooper()).post(() -> update(toTarget));
                return;
            }
            if (mView != null && mView.get() == null) {
                return;
            }
            // Reading again keeps this binding on the trackables it reads.
            Object value = Trackable.evaluate(toTarget ? mToTarget : mToSource, (toTarget ? mSource : mTarget)::getValue);
            if (mBusy) {
                return;
            }
            mBusy = true;
            try {
                if (toTarget) {
                    mTarget.setValue(mConverter.convertToTarget(value, mTarget.getPropertyType()));
                } else {
                    mSource.setValue(mConverter.convertToSource(value, mSource.getPropertyType()));
                }
            } finally {
                mBusy = false;
            }
        }
    }

    /**
     * Property "Name" of an object through getName()/isName() and setName(x). A view is held
     * weakly: once it is gone, reads give null and writes are dropped.
     */
    private static class MethodProperty extends Property<Object> {
        MethodProperty(Object object, String name) {
            final Object strong = object instanceof View ? null : object;
            final WeakReference<Object> weak = new WeakReference<Object>(object);
            Method get = null;
            Method set = null;
            for (Method m : object.getClass().getMethods()) {
                if ((m.getName().equals("get" + name) || m.getName().equals("is" + name)) && m.getParameterTypes().length == 0) {
                    get = m;
                }
            }
            this.propertyType = get == null ? null : get.getReturnType();
            // Of overloaded setters, the one taking the getter's type wins.
            for (Method m : object.getClass().getMethods()) {
                if (m.getName().equals("set" + name) && m.getParameterTypes().length == 1
                        && (set == null || m.getParameterTypes()[0] == propertyType)) {
                    set = m;
                }
            }
            if (propertyType == null) {
                propertyType = set.getParameterTypes()[0];
            }
            final Method getMethod = get;
            final Method setMethod = set;
            this.getter = new Function<Object>() {
                @Override
                public Object evaluate() {
                    Object o = strong != null ? strong : weak.get();
                    return o == null ? null : invoke(getMethod, o);
                }
            };
            this.setter = new Action<Object>() {
                @Override
                public void invoke(Object parameter) {
                    Object o = strong != null ? strong : weak.get();
                    if (o != null) {
                        MethodProperty.invoke(setMethod, o, parameter);
                    }
                }
            };
        }

        static Object invoke(Method method, Object object, Object... args) {
            try {
                return method.invoke(object, args);
            } catch (Exception e) {
                throw new RuntimeException(method.getName() + " on " + object.getClass().getName(), e);
            }
        }
    }
}
