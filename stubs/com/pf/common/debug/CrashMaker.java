package com.pf.common.debug;

import android.os.Process;

/** Stands in for the maker's crash trigger of the test settings page: a Java or a native crash. */
public enum CrashMaker {
    JAVA {
        @Override
        public void make() {
            throw new RuntimeException("Crash requested from test settings");
        }
    },
    C {
        @Override
        public void make() {
            Process.sendSignal(Process.myPid(), 11);
        }
    };

    public abstract void make();
}
