package com.torletro.beautycircle.model.network;

import com.pf.common.utility.PromisedTask;

/**
 * Stands in for outside code: the step of the community app registration that runs once the
 * server answers; it hands on to the registration's callback.
 */
final class AppRegistrationDone extends PromisedTask<NetworkApp.InitResponse, Void, Void> {
    private final AppRegistrationTask registration;
    private final String accountToken;

    AppRegistrationDone(AppRegistrationTask registration, String accountToken) {
        this.registration = registration;
        this.accountToken = accountToken;
    }

    @Override
    public Void run(NetworkApp.InitResponse response) {
        if (registration.runnable != null) {
            registration.runnable.run();
        }
        return null;
    }
}
