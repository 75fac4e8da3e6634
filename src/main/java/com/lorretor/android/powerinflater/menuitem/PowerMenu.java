package com.lorretor.android.powerinflater.menuitem;

import android.app.Activity;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;

import com.lorretor.android.powerinflater.view.PowerInflater;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Routes menu item clicks to the target's onMenuItemClick + id name handlers (carrying @PIMenuMethod
 * or @PIMethod), and fills its @PIMenuItem fields with their items.
 */
public class PowerMenu {

    /**
     * Gives every item of menu (submenus included) that has a handler a click listener calling it.
     * A handler takes no argument or the MenuItem; one returning a boolean decides whether the
     * click is consumed, otherwise it is. The activity resolves the id names.
     */
    public static void setOnMenuItemClicks(final Object target, Activity activity, Menu menu) {
        SparseArray<Method> handlers = new SparseArray<>();
        for (Method method : PowerInflater.getBoundMethods(target.getClass(), PowerInflater.ON_MENU_ITEM_CLICK)) {
            // Id 0 is Menu.NONE, the id of items added without one, so no handler is bound to it.
            int id = PowerInflater.getMethodId(target.getClass(), method, PowerInflater.ON_MENU_ITEM_CLICK, activity);
            // The subclass handler, listed first, wins over a superclass one for the same item.
            if (id != 0 && handlers.get(id) == null) {
                handlers.put(id, method);
            }
        }
        // Only items present now get listeners; items added to menu later get none.
        setListeners(target, menu, handlers);

        for (Class<?> type : PowerInflater.getHierarchy(target.getClass())) {
            for (Field field : type.getDeclaredFields()) {
                if (field.isAnnotationPresent(PIMenuItem.class)) {
                    int id = PowerInflater.getIdentifier(activity, field.getName());
                    // A field whose name is no id, or whose item is not in this menu, keeps its
                    // value.
                    MenuItem item = id != 0 ? menu.findItem(id) : null;
                    if (item != null) {
                        PowerInflater.setField(field, target, item);
                    }
                }
            }
        }
    }

    private static void setListeners(final Object target, Menu menu, SparseArray<Method> handlers) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Items without a handler keep any listener they had before.
            final Method handler = handlers.get(item.getItemId());
            if (handler != null) {
                item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem clicked) {
                        Object result = PowerInflater.invoke(target, handler, PowerInflater.arg(MenuItem.class, clicked));
                        return !(result instanceof Boolean) || (Boolean) result;
                    }
                });
            }
            if (item.hasSubMenu()) {
                // Submenus share the same handler table, so an id is handled at any depth.
                setListeners(target, item.getSubMenu(), handlers);
            }
        }
    }
}
