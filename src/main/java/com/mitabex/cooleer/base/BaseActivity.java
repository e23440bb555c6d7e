/*
 * Shared base of the app's screens: it wraps each screen's context with LocalUtil before creation
 * and runs a permission check that reaches the permissionSuccess hook only when everything is
 * granted. It also offers toast, locale and fragment-swap helpers.
 */
package com.mitabex.cooleer.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.mitabex.cooleer.utils.LocalUtil;
import com.mitabex.cooleer.utils.PreferencesHelper;

import java.util.Locale;

/**
 * Base of the app's screens: the saved locale, short toasts, runtime permissions and fragment
 * changes.
 */
public class BaseActivity extends AppCompatActivity {
    /**
     * getClass() gives the running subclass, so each screen logs under its own name.
     */
    protected String TAG = getClass().getSimpleName();

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocalUtil.attachBaseContext(newBase));
    }

    public void showShortToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Calls permissionSuccess at once when every permission is held, otherwise asks for the missing
     * ones. It may be called off the main thread.
     */
    public void requestPermission(String[] permissions, int requestCode) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                // The request carries the whole array, so the grant results later cover every
                // permission asked for.
                runOnUiThread(() -> ActivityCompat.requestPermissions(this, permissions, requestCode));
                return;
            }
        }
        // Reached only when nothing is missing, which includes an empty array.
        permissionSuccess(requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result means the request was interrupted; nothing is called.
        if (grantResults.length == 0) {
            return;
        }
        // A single denial ends here, so permissionSuccess never fires for a partial grant, and no
        // failure hook exists.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        permissionSuccess(requestCode);
    }

    public void permissionSuccess(int requestCode) {
    }

    /** Re-applies the saved locale, or the device's when none is saved. */
    public void setLanguage() {
        SharedPreferences preferences = PreferencesHelper.getSharedPreferences(this);
        int flag = preferences.getInt("key_language_flag", LocalUtil.getLocaleLanguage(this));
        Locale locale = LocalUtil.getLanguage(flag);
        // A flag that LocalUtil maps to no locale leaves the language unchanged.
        if (locale != null) {
            LocalUtil.setLanguage(getApplicationContext(), locale);
        }
    }

    public void changeFragment(int containerId, BaseFragment fragment, String tag) {
        // replace removes whatever the container holds; commit only schedules the change, and it
        // throws if the screen's state is already saved.
        getSupportFragmentManager().beginTransaction().replace(containerId, fragment, tag).commit();
    }
}
