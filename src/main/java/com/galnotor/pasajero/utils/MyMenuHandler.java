/*
 * Holds options-menu logic that an activity can delegate to. onPrepareOptionsMenu reads the stored
 * logged-in flag and shows either login and register, or favorites, history and logout.
 * onOptionsItemSelected opens the matching screen or logs out. Logging out clears the flag and
 * credentials and calls invalidateOptionsMenu, so the next prepare pass shows the other set of
 * items.
 */
package com.galnotor.pasajero.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.galnotor.pasajero.R;
import com.galnotor.pasajero.activities.FavoriteActivity;
import com.galnotor.pasajero.activities.HistoryActivity;
import com.galnotor.pasajero.activities.LoginActivity;
import com.galnotor.pasajero.activities.RegisterActivity;
import com.galnotor.pasajero.config.Config;

/**
 * Opciones del menú, comunes a todas las pantallas: ingresar y registrarse sin sesión; favoritos,
 * historial y cerrar sesión con ella.
 */
public class MyMenuHandler {

    /**
     * The request code under which the hosting activity's onActivityResult receives
     * LoginActivity's result, which is RESULT_OK on success.
     */
    private static final int REQUEST_LOGIN = 2;

    private Activity activity;
    private Context context;

    public MyMenuHandler(Activity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu reflects Config at the moment it is prepared, not any state held by the
        // activity.
        boolean logueado = Config.readConfigBoolean(context, Config.keyLoggedIn);
        mostrar(menu, R.id.menu_login, !logueado);
        mostrar(menu, R.id.menu_register, !logueado);
        mostrar(menu, R.id.menu_favoritos, logueado);
        mostrar(menu, R.id.menu_historial, logueado);
        mostrar(menu, R.id.menu_logout, logueado);
        return true;
    }

    /**
     * Ids missing from a given menu are skipped, so activities whose menus lack some of these
     * items still work.
     */
    private void mostrar(Menu menu, int id, boolean visible) {
        MenuItem item = menu.findItem(id);
        if (item != null) {
            item.setVisible(visible);
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_login:
                // Started for a result so the caller can react when LoginActivity finishes after a
                // successful sign-in.
                activity.startActivityForResult(new Intent(activity, LoginActivity.class), REQUEST_LOGIN);
                return true;
            case R.id.menu_register:
                activity.startActivity(new Intent(activity, RegisterActivity.class));
                return true;
            case R.id.menu_favoritos:
                activity.startActivity(new Intent(activity, FavoriteActivity.class));
                return true;
            case R.id.menu_historial:
                activity.startActivity(new Intent(activity, HistoryActivity.class));
                return true;
            case R.id.menu_logout:
                // Only the flag, user and password are cleared; the stored device id is kept.
                Config.writeConfigBoolean(context, Config.keyLoggedIn, false);
                Config.writeConfigString(context, Config.keyUser, "");
                Config.writeConfigString(context, Config.keyPassword, "");
                activity.invalidateOptionsMenu();
                return true;
        }
        // Returning false lets the activity handle any other item itself.
        return false;
    }
}
