// Stand-in for the XXPermissions library (com.hjq.permissions): requests runtime and all-files permissions.
package com.hjq.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * with(activity).permission(..).request(callback). Already granted: onGranted(all, true) at once.
 * Otherwise a headless android.app.Fragment asks with the runtime dialog and reports the answer: onGranted for the granted part, onDenied for the rest.
 */
public final class XXPermissions {
    private final Activity activity;
    private final List<String> permissions = new ArrayList<>();

    private XXPermissions(Activity activity) {
        this.activity = activity;
    }

    public static XXPermissions with(Activity activity) {
        return new XXPermissions(activity);
    }

    public XXPermissions permission(String... names) {
        for (String n : names) if (!permissions.contains(n)) permissions.add(n);
        return this;
    }

    public void request(OnPermissionCallback callback) {
        if (isGranted(activity, permissions)) {
            if (callback != null) callback.onGranted(new ArrayList<>(permissions), true);
            return;
        }
        PermissionFragment fragment = new PermissionFragment();
        Bundle args = new Bundle();
        args.putStringArrayList(PermissionFragment.ARG_PERMISSIONS, new ArrayList<>(permissions));
        fragment.setArguments(args);
        fragment.callback = callback;
        activity.getFragmentManager().beginTransaction().add(fragment, PermissionFragment.TAG + fragment.hashCode())
                .commitAllowingStateLoss();
    }

    public static boolean isGranted(Context context, List<String> names) {
        for (String p : names) if (!isGranted(context, p)) return false;
        return true;
    }

    public static boolean isGranted(Context context, String permission) {
        for (String p : runtimeNames(permission)) {
            if (ContextCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    /** Opens the app's details page in system settings, where the user can grant what was refused. */
    public static void startPermissionActivity(Context context, List<String> permissions) {
        // The permissions argument is ignored here, so the app details page always opens;
        // XXPermissions instead picks the settings page from the list, such as the all-files
        // access page for MANAGE_EXTERNAL_STORAGE.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** The runtime permissions that stand for a name: the app targets SDK 28, where all-files access is read + write storage. */
    static List<String> runtimeNames(String permission) {
        // Unlike XXPermissions, which on Android 11 and later sends MANAGE_EXTERNAL_STORAGE to the
        // system all-files access page, this stub always turns it into the two storage runtime
        // permissions and asks for those through the normal runtime dialog.
        if (Permission.MANAGE_EXTERNAL_STORAGE.equals(permission)) {
            return Arrays.asList(Permission.READ_EXTERNAL_STORAGE, Permission.WRITE_EXTERNAL_STORAGE);
        }
        return Arrays.asList(permission);
    }

    /** Headless fragment that asks and receives the answers, so the host activity needs no code for it. */
    public static final class PermissionFragment extends android.app.Fragment {
        static final String TAG = "XXPermissions.PermissionFragment";
        static final String ARG_PERMISSIONS = "permissions";
        private static final int REQ_RUNTIME = 0x3A02;

        OnPermissionCallback callback;
        private List<String> permissions;
        private boolean started;

        @Override
        public void onResume() {
            super.onResume();
            if (started) return;
            started = true;
            permissions = getArguments() != null ? getArguments().getStringArrayList(ARG_PERMISSIONS) : null;
            if (callback == null || permissions == null) { // recreated without a caller: nothing to report to
                detach();
                return;
            }
            askRuntime();
        }

        private void askRuntime() {
            LinkedHashSet<String> ask = new LinkedHashSet<>();
            for (String p : permissions) {
                for (String r : runtimeNames(p)) {
                    if (ContextCompat.checkSelfPermission(getActivity(), r) != PackageManager.PERMISSION_GRANTED) ask.add(r);
                }
            }
            if (ask.isEmpty()) {
                report(new HashMap<>());
            } else {
                requestPermissions(ask.toArray(new String[0]), REQ_RUNTIME);
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] names, int[] results) {
            if (requestCode != REQ_RUNTIME) return;
            Map<String, Boolean> answers = new HashMap<>();
            for (int i = 0; i < names.length && i < results.length; i++) {
                answers.put(names[i], results[i] == PackageManager.PERMISSION_GRANTED);
            }
            report(answers);
        }

        private boolean grantedNow(String p, Map<String, Boolean> answers) {
            for (String r : runtimeNames(p)) {
                Boolean a = answers.get(r);
                boolean ok = a != null ? a
                        : ContextCompat.checkSelfPermission(getActivity(), r) == PackageManager.PERMISSION_GRANTED;
                if (!ok) return false;
            }
            return true;
        }

        private void report(Map<String, Boolean> answers) {
            List<String> granted = new ArrayList<>();
            List<String> denied = new ArrayList<>();
            boolean never = false;
            for (String p : permissions) {
                if (grantedNow(p, answers)) {
                    granted.add(p);
                } else {
                    denied.add(p);
                    // A refused runtime permission the system will no longer ask for is "never".
                    for (String r : runtimeNames(p)) {
                        if (Boolean.FALSE.equals(answers.get(r)) && !shouldShowRequestPermissionRationale(r)) never = true;
                    }
                }
            }
            OnPermissionCallback cb = callback;
            detach();
            if (cb == null) return;
            if (denied.isEmpty()) {
                cb.onGranted(granted, true);
            } else {
                if (!granted.isEmpty()) cb.onGranted(granted, false);
                cb.onDenied(denied, never);
            }
        }

        private void detach() {
            callback = null;
            if (getFragmentManager() != null) {
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            }
        }
    }
}
