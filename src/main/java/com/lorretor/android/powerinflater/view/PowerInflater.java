/*
 * Binds a target object's annotated members to a view tree by reflection. inflate builds or fills
 * the tree and hands it to bind, which walks the target's class list from getHierarchy. bind first
 * sets the @PIView fields, then, for each prefix in turn, takes the methods from getBoundMethods,
 * resolves each method's view id through getMethodId and getIdentifier, and either calls the
 * method at once or wraps it in a listener that calls invoke when the event comes. invoke matches
 * a list of typed candidate values against the method's parameters in order, so handlers may
 * declare fewer parameters than the listener offers. Nothing is cached between calls; each call
 * repeats the reflection.
 */
package com.lorretor.android.powerinflater.view;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;

import com.lorretor.android.powerinflater.bundle.Bundler;
import com.lorretor.android.powerinflater.menuitem.PIMenuMethod;
import com.lorretor.android.powerinflater.menuitem.PowerMenu;
import com.lorretor.android.powerinflater.utils.PowerUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Inflates a layout for a target object and binds the target's annotated members to it: @PIView
 * fields get their views, setup methods run with their views, and onClick, onCheckedChanged and
 * onItemSelected methods become listeners of their views. Members of superclasses bind too, up to
 * the first android class.
 */
public class PowerInflater {

    public static final String SETUP = "setup";
    public static final String ON_CLICK = "onClick";
    public static final String ON_CHECKED_CHANGED = "onCheckedChanged";
    public static final String ON_ITEM_SELECTED = "onItemSelected";
    public static final String ON_MENU_ITEM_CLICK = "onMenuItemClick";

    /**
     * getPrefix classifies a method by the first of these its name starts with; a method starting
     * with none of them is never bound.
     */
    private static final String[] PREFIXES = {SETUP, ON_CLICK, ON_CHECKED_CHANGED, ON_ITEM_SELECTED, ON_MENU_ITEM_CLICK};

    /**
     * A ViewGroup target gets the layout inflated into itself and is returned; any other target
     * (a fragment) gets the new layout root, not yet attached to a parent.
     */
    public static View inflate(Object target, Context context, int layout) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View root;
        if (target instanceof ViewGroup) {
            // With attachToRoot true the layout's views become children of the target, so the
            // target itself is the root that is searched and returned.
            inflater.inflate(layout, (ViewGroup) target, true);
            root = (View) target;
        } else {
            root = inflater.inflate(layout, null, false);
        }
        // For a ViewGroup target, findViewById also matches the target's own id, since the target
        // is the root.
        bind(target, context, root);
        return root;
    }

    /**
     * Binds the target to an already inflated view tree. Setup methods run before the listeners are
     * attached, so the values they set do not fire the target's own handlers.
     */
    public static void bind(Object target, Context context, View root) {
        // Fields are filled before any setup method runs, so setup methods can already read other
        // bound fields.
        bindViews(target, context, root);
        invokeMethods(target, context, root, SETUP);
        invokeMethods(target, context, root, ON_CLICK);
        invokeMethods(target, context, root, ON_CHECKED_CHANGED);
        // Menu handlers are not bound here; they need setNativeOnMenuItemClicks with the menu.
        invokeMethods(target, context, root, ON_ITEM_SELECTED);
    }

    /**
     * Runs the setup methods again for the views under root.
     */
    public static void invokeSetupMethods(Object target, Activity activity, View root) {
        if (root == null) {
            return;
        }
        // The context only serves to turn method names into ids through its resources.
        invokeMethods(target, activity != null ? activity : root.getContext(), root, SETUP);
    }

    /**
     * Clears the @PIView fields so the target no longer holds a destroyed view tree.
     */
    public static void nullOutViews(Object target) {
        // Every annotated field is cleared, including ones that bind left null because their view
        // was missing.
        for (Class<?> type : getHierarchy(target.getClass())) {
            for (Field field : type.getDeclaredFields()) {
                if (field.isAnnotationPresent(PIView.class) && !Modifier.isFinal(field.getModifiers())) {
                    setField(field, target, null);
                }
            }
        }
    }

    public static void loadBundle(Object target, Bundle bundle) {
        Bundler.loadBundle(target, bundle);
    }

    public static void setNativeOnMenuItemClicks(Object target, Activity activity, Menu menu) {
        PowerMenu.setOnMenuItemClicks(target, activity, menu);
    }

    //==============================================================================================
    // Binding
    //==============================================================================================

    private static void bindViews(Object target, Context context, View root) {
        for (Class<?> type : getHierarchy(target.getClass())) {
            for (Field field : type.getDeclaredFields()) {
                PIView annotation = field.getAnnotation(PIView.class);
                if (annotation == null) {
                    continue;
                }
                // An explicit id wins; otherwise the field name is looked up, so field userImage
                // binds the view with id name userImage. An unknown name or a null context gives
                // 0.
                int id = annotation.id() != 0 ? annotation.id() : getIdentifier(context, field.getName());
                // An id of 0 is never searched, so a field without a matching id is skipped
                // instead of failing.
                View view = id != 0 ? root.findViewById(id) : null;
                if (view == null) {
                    continue;
                }
                // isInstance accepts subclasses, so a TextView field takes a Button, but a Button
                // field given a TextView throws here before anything is assigned.
                if (!field.getType().isInstance(view)) {
                    throw new IllegalStateException("View " + getName(context, id) + " is a " + view.getClass().getName()
                            + ", field " + type.getSimpleName() + "." + field.getName() + " needs " + field.getType().getName());
                }
                setField(field, target, view);
            }
        }
    }

    /**
     * target and method are final so the anonymous listeners can capture them; each listener calls
     * invoke only when its event fires.
     */
    private static void invokeMethods(final Object target, Context context, View root, String prefix) {
        for (final Method method : getBoundMethods(target.getClass(), prefix)) {
            int id = getMethodId(target.getClass(), method, prefix, context);
            View view = id != 0 ? root.findViewById(id) : null;
            if (view == null) {
                continue;
            }
            if (SETUP.equals(prefix)) {
                invoke(target, method, arg(View.class, view));
            } else if (ON_CLICK.equals(prefix)) {
                // This replaces any click listener the view already had, including one set by a
                // setup method that ran earlier.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        invoke(target, method, arg(View.class, v));
                    }
                });
            } else if (ON_CHECKED_CHANGED.equals(prefix)) {
                setOnCheckedChangeListener(view, new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Offered in the order view, then state, so a handler declared as
                        // (boolean) gets the state alone.
                        invoke(target, method, arg(View.class, buttonView), arg(boolean.class, isChecked));
                    }
                });
            } else if (ON_ITEM_SELECTED.equals(prefix)) {
                // A wrong view type fails at bind time rather than when an item is selected.
                if (!(view instanceof AdapterView)) {
                    throw new IllegalStateException(method.getName() + " needs an AdapterView, " + getName(context, id) + " is a " + view.getClass().getName());
                }
                ((AdapterView<?>) view).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View selected, int position, long itemId) {
                        // parent is offered as a View, but accepts checks the actual instance when
                        // the value is not null, so an AdapterView parameter takes it.
                        invoke(target, method, arg(View.class, parent), arg(View.class, selected), arg(int.class, position), arg(long.class, itemId));
                    }

                    // The null selected view is matched by its declared type View, so a View
                    // parameter still receives it.
                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        // Reported as position -1.
                        invoke(target, method, arg(View.class, parent), arg(View.class, null), arg(int.class, -1), arg(long.class, -1L));
                    }
                });
            }
        }
    }

    /**
     * A CompoundButton takes the listener itself; another view (a composite holding a switch) takes
     * it through its own setOnCheckedChangeListener, or else its first CompoundButton does.
     */
    private static void setOnCheckedChangeListener(View view, CompoundButton.OnCheckedChangeListener listener) {
        if (view instanceof CompoundButton) {
            ((CompoundButton) view).setOnCheckedChangeListener(listener);
            return;
        }
        try {
            // getMethod sees only public methods, inherited ones included.
            Method setter = view.getClass().getMethod("setOnCheckedChangeListener", CompoundButton.OnCheckedChangeListener.class);
            setter.invoke(view, listener);
            return;
        } catch (NoSuchMethodException e) {
            // falls through to the contained button
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            // An exception thrown inside the view's own setter reaches the caller unwrapped where
            // possible.
            throw rethrow(e);
        }
        // Only the first button found gets the listener; other buttons in the composite get none.
        CompoundButton button = findCompoundButton(view);
        if (button == null) {
            throw new IllegalStateException(view.getClass().getName() + " has no CompoundButton for onCheckedChanged");
        }
        button.setOnCheckedChangeListener(listener);
    }

    /**
     * Depth-first in child order: for a LinearLayout holding a TextView, a FrameLayout containing
     * a Switch, and then a CheckBox, the Switch is returned.
     */
    private static CompoundButton findCompoundButton(View view) {
        if (view instanceof CompoundButton) {
            return (CompoundButton) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                CompoundButton button = findCompoundButton(group.getChildAt(i));
                if (button != null) {
                    return button;
                }
            }
        }
        return null;
    }

    //==============================================================================================
    // Shared with PowerMenu
    //==============================================================================================

    /**
     * The classes of type whose members bind: type and its superclasses up to the first android or
     * java class.
     */
    public static List<Class<?>> getHierarchy(Class<?> type) {
        List<Class<?>> classes = new ArrayList<>();
        // The name test also stops at androidx classes, since their names start with "android". A
        // target whose own class is such a class yields an empty list, and nothing binds.
        for (Class<?> c = type; c != null && !c.getName().startsWith("android") && !c.getName().startsWith("java."); c = c.getSuperclass()) {
            classes.add(c);
        }
        return classes;
    }

    /**
     * Methods carrying @PIMethod or @PIMenuMethod whose name starts with prefix, subclass first. A
     * superclass method overridden lower down is listed once.
     */
    public static List<Method> getBoundMethods(Class<?> type, String prefix) {
        List<Method> methods = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (Class<?> c : getHierarchy(type)) {
            for (Method method : c.getDeclaredMethods()) {
                if (!method.isAnnotationPresent(PIMethod.class) && !method.isAnnotationPresent(PIMenuMethod.class)) {
                    continue;
                }
                if (!prefix.equals(getPrefix(method.getName()))) {
                    continue;
                }
                // For example, "onClickSave[class android.view.View]"; overloads with other
                // parameter types count as different entries and are all listed.
                String signature = method.getName() + Arrays.toString(method.getParameterTypes());
                // Private methods skip the duplicate check because they cannot override, so a
                // private method and a same-named method elsewhere in the hierarchy are both
                // listed.
                if (!Modifier.isPrivate(method.getModifiers()) && !seen.add(signature)) {
                    continue;
                }
                methods.add(method);
            }
        }
        return methods;
    }

    /**
     * The annotation's id, else the id named by the method name without its prefix (setupUserImage
     * gives userImage); 0 when no such id exists.
     */
    public static int getMethodId(Class<?> type, Method method, String prefix, Context context) {
        PIMethod piMethod = method.getAnnotation(PIMethod.class);
        if (piMethod != null && piMethod.id() != 0) {
            return piMethod.id();
        }
        PIMenuMethod piMenuMethod = method.getAnnotation(PIMenuMethod.class);
        if (piMenuMethod != null && piMenuMethod.menuId() != 0) {
            return piMenuMethod.menuId();
        }
        // A method named exactly the prefix, such as onClick, has no id name left and binds only
        // through an explicit annotation id.
        if (method.getName().length() <= prefix.length()) {
            return 0;
        }
        // The target's class is passed here, not the class that declares the method.
        return getIdentifier(context, PowerUtils.getFieldFromMethod(type, method.getName(), true, prefix));
    }

    public static int getIdentifier(Context context, String name) {
        if (context == null) {
            return 0;
        }
        // Names are resolved only in the app's own package, so framework ids need an explicit id
        // in the annotation.
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    /**
     * Calls the method with the given values in order, skipping values the parameters do not take:
     * onClick() and onClick(View) both work, and onItemSelected(AdapterView, int) takes the parent
     * and the position.
     */
    public static Object invoke(Object target, Method method, Object[]... values) {
        // Matching is greedy. Each parameter takes the first remaining value it accepts, and
        // skipped values are never revisited. So onItemSelected(int, AdapterView) consumes parent,
        // selected and position for its int, finds only the long left for its AdapterView, and
        // throws.
        Class<?>[] types = method.getParameterTypes();
        Object[] args = new Object[types.length];
        int next = 0;
        for (int i = 0; i < types.length; i++) {
            boolean found = false;
            while (next < values.length && !found) {
                Object[] value = values[next++];
                if (accepts(types[i], (Class<?>) value[0], value[1])) {
                    args[i] = value[1];
                    found = true;
                }
            }
            if (!found) {
                throw new IllegalArgumentException("Cannot call " + method.getDeclaringClass().getSimpleName() + "." + method.getName()
                        + Arrays.toString(types) + " with " + describe(values));
            }
        }
        try {
            // This lets private and package-private handlers be called; a void method returns
            // null.
            method.setAccessible(true);
            return method.invoke(target, args);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            throw rethrow(e);
        }
    }

    /**
     * The declared type decides the match when the value is null or primitive.
     */
    public static Object[] arg(Class<?> type, Object value) {
        return new Object[]{type, value};
    }

    private static boolean accepts(Class<?> parameter, Class<?> type, Object value) {
        // Primitives are matched by declared type only, with no widening: an int value fits an int
        // or Integer parameter, but not a long.
        if (parameter.isPrimitive() || type.isPrimitive()) {
            return parameter == type || parameter == boxed(type) || boxed(parameter) == type;
        }
        // A null value matches by its declared type: a View-typed null fits a View parameter but
        // not a Button parameter.
        return value == null ? parameter.isAssignableFrom(type) : parameter.isInstance(value);
    }

    /**
     * Only the three primitives the listeners pass are mapped; any other type comes back
     * unchanged.
     */
    private static Class<?> boxed(Class<?> type) {
        if (type == boolean.class) return Boolean.class;
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        return type;
    }

    private static String describe(Object[][] values) {
        List<String> names = new ArrayList<>();
        for (Object[] value : values) {
            // Runtime classes are shown, and primitives appear boxed, for example [Spinner, View,
            // Integer, Long].
            names.add(value[1] == null ? ((Class<?>) value[0]).getSimpleName() : value[1].getClass().getSimpleName());
        }
        return names.toString();
    }

    private static String getPrefix(String methodName) {
        for (String prefix : PREFIXES) {
            if (methodName.startsWith(prefix)) {
                return prefix;
            }
        }
        // A null result never equals a prefix, so getBoundMethods skips such methods.
        return null;
    }

    private static String getName(Context context, int id) {
        try {
            return context.getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            // An unknown id, or a null context, gives the id in hex, so the error message can
            // still be built.
            return "0x" + Integer.toHexString(id);
        }
    }

    public static void setField(Field field, Object target, Object value) {
        try {
            field.setAccessible(true);
            // Assigning a view of the wrong type would throw IllegalArgumentException here;
            // bindViews checks the type first.
            field.set(target, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * It returns rather than throws so callers can write throw rethrow(e). Runtime causes keep
     * their own stack, Errors are thrown as they are, and checked causes are wrapped.
     */
    private static RuntimeException rethrow(InvocationTargetException e) {
        Throwable cause = e.getCause();
        if (cause instanceof RuntimeException) {
            return (RuntimeException) cause;
        }
        if (cause instanceof Error) {
            throw (Error) cause;
        }
        return new RuntimeException(cause);
    }
}
