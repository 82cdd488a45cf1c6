package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests.BrandEmailRequests;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.SendMailProgressActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pf.common.AppContext;
import com.pf.common.utility.Log;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Shares consultation photos: uploads an image for its link, and queues the photo e-mails, which
 * the send-mail page sends (and, those it could not send for want of a network, the network's
 * return).
 */
public final class ConsultationShareImageUnit {
    private static final String TAG = "ConsultationShareImageUnit";
    private static final ConsultationShareImageUnit INSTANCE = new ConsultationShareImageUnit();

    public static ConsultationShareImageUnit getInstance() {
        return INSTANCE;
    }

    /** Uploads the image; emits its link. */
    public Single<Uri> uploadImage(File file) {
        return ConsultationModeUnit.uploadAsUri(file);
    }

    /** Uploads the photo, queues its e-mail to the address for the brand and opens the send-mail page, which sends the queue. */
    public Completable emailImage(Activity activity, File file, String address) {
        return uploadImage(file)
                .doOnSuccess(url -> UnsentEmailUnit.add(new BrandEmailRequests.BrandEmailParamsBuilder(
                        address, ConsultationModeUnit.getBrandId(), url.toString()).build()))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(url -> activity.startActivity(new Intent(activity, SendMailProgressActivity.class)))
                .ignoreElement();
    }

    /** Sends the queued e-mails whenever the device gets a network. */
    public static void startMonitorNetworkCondition() {
        ConnectivityManager manager = (ConnectivityManager) AppContext.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        manager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                UnsentEmailUnit.Progress progress = getUnsentEmails();
                if (progress.total > 0) {
                    progress.task.subscribe(sent -> {}, e -> Log.e(TAG, "send unsent emails", e));
                }
            }
        });
    }

    public static UnsentEmailUnit.Progress getUnsentEmails() {
        return UnsentEmailUnit.progress();
    }

    /** The queue of photo e-mails not sent yet, kept in the preferences. */
    public static final class UnsentEmailUnit {
        private static final String KEY = "UNSENT_EMAILS";
        /** The e-mails (as JSON) that a run is sending now; a run that overlaps it leaves them to it. */
        private static final Set<String> sending = new HashSet<>();

        /**
         * How many e-mails are queued; the task sends them and emits how many are done (sent, or
         * left to another run that is sending them or has sent them).
         */
        public static final class Progress {
            public final int total;
            public final Observable<Integer> task;

            Progress(int total, Observable<Integer> task) {
                this.total = total;
                this.task = task;
            }
        }

        static synchronized List<BrandEmailRequests.BrandEmailParams> load() {
            String json = prefs().getString(KEY, "[]");
            List<BrandEmailRequests.BrandEmailParams> list = new Gson().fromJson(json,
                    new TypeToken<List<BrandEmailRequests.BrandEmailParams>>() {}.getType());
            return list == null ? new ArrayList<>() : list;
        }

        static synchronized void add(BrandEmailRequests.BrandEmailParams mail) {
            List<BrandEmailRequests.BrandEmailParams> list = load();
            list.add(mail);
            prefs().edit().putString(KEY, new Gson().toJson(list)).apply();
        }

        static synchronized void remove(BrandEmailRequests.BrandEmailParams sent) {
            List<BrandEmailRequests.BrandEmailParams> list = load();
            String sentJson = new Gson().toJson(sent);
            for (int i = 0; i < list.size(); i++) {
                if (new Gson().toJson(list.get(i)).equals(sentJson)) {
                    list.remove(i);
                    break;
                }
            }
            prefs().edit().putString(KEY, new Gson().toJson(list)).apply();
            sending.remove(sentJson);
        }

        /** True when the e-mail is still queued and no run is sending it: it is then the caller's to send. */
        static synchronized boolean claim(BrandEmailRequests.BrandEmailParams mail) {
            String json = new Gson().toJson(mail);
            for (BrandEmailRequests.BrandEmailParams queued : load()) {
                if (new Gson().toJson(queued).equals(json)) {
                    return sending.add(json);
                }
            }
            return false;
        }

        static synchronized void release(BrandEmailRequests.BrandEmailParams mail) {
            sending.remove(new Gson().toJson(mail));
        }

        static Progress progress() {
            final List<BrandEmailRequests.BrandEmailParams> queued = load();
            Observable<Integer> task = Observable.fromIterable(queued)
                    .concatMapSingle(params -> !claim(params) ? Single.just(params) : RequestBuilderHelper.sendBrandEmail(params)
                            .toSingle(NetworkTaskManagerProvider.getTaskManager(), Schedulers.io())
                            .doOnError(e -> release(params))
                            .map(reply -> {
                                remove(params);
                                return params;
                            }))
                    .scan(0, (count, params) -> count + 1)
                    .skip(1);
            return new Progress(queued.size(), task);
        }

        private static SharedPreferences prefs() {
            return AppContext.get().getSharedPreferences("consultation_share_image", Context.MODE_PRIVATE);
        }
    }
}
