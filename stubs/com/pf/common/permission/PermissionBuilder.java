package com.pf.common.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.SingleSubject;

/**
 * Stands in for the maker's runtime-permission flow: asks the platform for required and optional
 * permissions through a headless fragment of the activity, and answers whether every required one
 * is granted. On a refusal it shows the given message and, if one was given, opens the fallback
 * activity.
 */
public final class PermissionBuilder {
    private static final String FRAGMENT_TAG = "com.pf.common.permission.request";

    private final PermissionRequest request;
    /** Every permission asked for, required ones first. */
    public final List<String> permissions;

    private PermissionBuilder(PermissionRequest request) {
        this.request = request;
        this.permissions = java.util.Collections.unmodifiableList(request.all());
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasPermissions(Context context, Collection<String> permissions) {
        for (String p : permissions) {
            if (!hasPermission(context, p)) {
                return false;
            }
        }
        return true;
    }

    public Activity getActivity() {
        return request.activity;
    }

    public boolean hasRequiredPermissions() {
        return hasPermissions(request.activity, request.required);
    }

    public PermissionBuilder prepare() {
        return this;
    }

    /** Asks for the permissions not yet granted; emits whether all required ones are granted. */
    public Single<Boolean> request() {
        final Activity activity = request.activity;
        final List<String> missing = new ArrayList<>();
        for (String p : request.all()) {
            if (!hasPermission(activity, p)) {
                missing.add(p);
            }
        }
        if (missing.isEmpty() || !(activity instanceof FragmentActivity)) {
            return Single.fromCallable(this::hasRequiredPermissions).doOnSuccess(this::onResult);
        }
        final SingleSubject<Boolean> subject = SingleSubject.create();
        FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
        RequestFragment fragment = new RequestFragment();
        fragment.permissions = missing.toArray(new String[0]);
        fragment.done = () -> {
            boolean granted = hasRequiredPermissions();
            onResult(granted);
            subject.onSuccess(granted);
        };
        fm.beginTransaction().add(fragment, FRAGMENT_TAG).commitAllowingStateLoss();
        return subject.observeOn(AndroidSchedulers.mainThread());
    }

    public Single<Boolean> requestPermissions() {
        return request();
    }

    public Disposable request(Consumer<Boolean> consumer, Consumer<? super Throwable> onError) {
        return request().subscribe(consumer, onError);
    }

    private void onResult(boolean granted) {
        if (granted) {
            return;
        }
        Activity activity = request.activity;
        if (request.deniedMessage != 0) {
            Toast.makeText(activity, request.deniedMessage, Toast.LENGTH_LONG).show();
        }
        if (request.finishOnDeny) {
            activity.finish();
        } else if (request.fallbackActivity != null && !activity.isFinishing()) {
            activity.startActivity(new Intent(activity, request.fallbackActivity).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            activity.finish();
        }
    }

    /** Headless fragment that makes the platform request and reports its end. */
    public static final class RequestFragment extends Fragment {
        String[] permissions;
        Runnable done;

        @Override
        public void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (permissions == null) {
                remove();
                return;
            }
            requestPermissions(permissions, 1);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] p, @NonNull int[] results) {
            remove();
            if (done != null) {
                done.run();
            }
        }

        private void remove() {
            if (getFragmentManager() != null) {
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            }
        }
    }

    /** Builds a permission flow for an activity. */
    public static class PermissionRequest {
        final Activity activity;
        final int deniedMessage;
        final Set<String> required = new LinkedHashSet<>();
        final Set<String> optional = new LinkedHashSet<>();
        Class<? extends Activity> fallbackActivity;

        public PermissionRequest(Activity activity, int deniedMessage) {
            this.activity = activity;
            this.deniedMessage = deniedMessage;
        }

        List<String> all() {
            List<String> list = new ArrayList<>(required);
            list.addAll(optional);
            return list;
        }

        public PermissionRequest permissions(Collection<String> permissions) {
            required.addAll(permissions);
            return this;
        }

        public PermissionRequest permissions(String... permissions) {
            return permissions(Arrays.asList(permissions));
        }

        public PermissionRequest requiredPermissions(Collection<String> p) { return permissions(p); }
        public PermissionRequest required(Collection<String> p) { return permissions(p); }
        public PermissionRequest withPermissions(Collection<String> p) { return permissions(p); }

        public PermissionRequest optionalPermissions(Collection<String> permissions) {
            optional.addAll(permissions);
            return this;
        }

        public PermissionRequest optionalPermissions(String... permissions) {
            return optionalPermissions(Arrays.asList(permissions));
        }

        public PermissionRequest optional(Collection<String> p) { return optionalPermissions(p); }
        public PermissionRequest withOptionalPermissions(Collection<String> p) { return optionalPermissions(p); }
        public PermissionRequest withExtraPermissions(Collection<String> p) { return optionalPermissions(p); }

        /** The activity opened when a required permission is refused. */
        public PermissionRequest fallbackActivity(Class<? extends Activity> activityClass) {
            this.fallbackActivity = activityClass;
            return this;
        }

        public PermissionRequest withActivity(Class<? extends Activity> c) { return fallbackActivity(c); }
        public PermissionRequest redirectTo(Class<? extends Activity> c) { return fallbackActivity(c); }
        public PermissionRequest withReturnActivity(Class<? extends Activity> c) { return fallbackActivity(c); }
        public PermissionRequest setRationaleActivity(Class<? extends Activity> c) { return fallbackActivity(c); }

        public PermissionBuilder build() {
            return new PermissionBuilder(this);
        }

        boolean finishOnDeny;

        /** The activity finishes when a required permission is refused. */
        public PermissionRequest finishActivityOnDeny() {
            finishOnDeny = true;
            return this;
        }

        final Set<String> rationale = new LinkedHashSet<>();

        /** The permissions whose purpose is explained to the user when asked. */
        public PermissionRequest rationale(Collection<String> permissions) {
            rationale.addAll(permissions);
            return this;
        }

        /** No launcher is opened when a required permission is refused. */
        public PermissionRequest ignoreLauncher() {
            fallbackActivity = null;
            return this;
        }
    }

    /** Receives the outcome of {@link #request()}: onGranted or onDenied. */
    public static class PermissionGrantedAction implements Consumer<Boolean> {
        protected final PermissionBuilder builder;

        public PermissionGrantedAction(PermissionBuilder builder) {
            this.builder = builder;
        }

        @Override
        public void accept(Boolean granted) {
            if (Boolean.TRUE.equals(granted)) {
                onGranted();
            } else {
                onDenied();
            }
        }

        public void onGranted() {
            onPermissionGranted();
        }

        public void onPermissionGranted() {
        }

        public void onDenied() {
        }
    }

    /** A grant callback that also carries the request code it was made for. */
    public static class OnGranted extends PermissionGrantedAction {
        protected final int requestCode;

        public OnGranted(PermissionBuilder builder, int requestCode) {
            super(builder);
            this.requestCode = requestCode;
        }
    }

    public static class PermissionRequestAction extends OnGranted {
        public PermissionRequestAction(PermissionBuilder builder, int requestCode) {
            super(builder, requestCode);
        }
    }

    public static class InvokeAction extends OnGranted {
        public InvokeAction(PermissionBuilder builder, int requestCode) {
            super(builder, requestCode);
        }

        @Override
        public void onGranted() {
            onInvoke();
        }

        public void onInvoke() {
        }
    }
}
