package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.abtest;

import android.content.Context;

import com.google.gson.Gson;
import com.pf.common.AppContext;
import com.pf.heartbeat.PfWorkManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * The A/B test settings of this install: worker schedules, network timeouts, system-update rules
 * and feature groups. They are read from the config last stored in the "ABTestController"
 * preferences; what the config does not hold falls back to the defaults below (or, for worker
 * schedules, to the caller's own defaults).
 */
public final class ABTestController {
    private static final List<Integer> CONNECT_TIMEOUTS = Arrays.asList(10000, 15000, 20000);
    private static final List<Integer> READ_TIMEOUTS = Arrays.asList(15000, 20000, 30000);
    private static volatile Settings settings;

    private ABTestController() {
    }

    /** Enable flag and period of one heartbeat worker. */
    public static final class Config {
        public boolean isEnable;
        public long period;
    }

    /** A device whose OS build below validOSVer is asked to update the system. */
    public static final class SystemUpdateRule {
        public String manufacturer;
        public String model;
        public int validOSVer;
    }

    public enum OneToOneLog {
        DISABLE,
        ENABLE
    }

    public enum ABTestSkinCareIntro {
        UNDEFINED(""),
        GROUP_A("A"),
        GROUP_B("B");

        private final String value;

        ABTestSkinCareIntro(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    private static final class Settings {
        Map<String, Config> workers;
        List<SystemUpdateRule> systemUpdateRules;
        List<Integer> connectTimeouts;
        List<Integer> readTimeouts;
        boolean oneToOneLog;
        boolean locationEvent;
        Boolean skinCare;
    }

    private static Settings settings() {
        Settings s = settings;
        if (s == null) {
            String json = AppContext.getContext().getSharedPreferences("ABTestController", Context.MODE_PRIVATE).getString("config", null);
            s = json == null ? null : new Gson().fromJson(json, Settings.class);
            settings = s = s != null ? s : new Settings();
        }
        return s;
    }

    /** The worker's setting; throws when the config holds none, so the caller's default applies. */
    public static Config getConfig(PfWorkManager.DataType dataType) {
        Map<String, Config> workers = settings().workers;
        Config config = workers == null ? null : workers.get(dataType.name());
        if (config == null) {
            throw new NoSuchElementException("no A/B config for " + dataType);
        }
        return config;
    }

    /** Connect timeouts in ms, one per try. */
    public static List<Integer> getConnectTimeoutSequence() {
        List<Integer> t = settings().connectTimeouts;
        return t != null ? t : CONNECT_TIMEOUTS;
    }

    /** Read timeouts in ms, one per try. */
    public static List<Integer> getReadTimeoutSequence() {
        List<Integer> t = settings().readTimeouts;
        return t != null ? t : READ_TIMEOUTS;
    }

    public static OneToOneLog getOneToOneLog() {
        return settings().oneToOneLog ? OneToOneLog.ENABLE : OneToOneLog.DISABLE;
    }

    public static boolean isLocationEventEnabled() {
        return settings().locationEvent;
    }

    public static boolean isSkinCareEnabled() {
        Boolean b = settings().skinCare;
        return b == null || b;
    }

    public static List<SystemUpdateRule> getSystemUpdateRules() {
        List<SystemUpdateRule> rules = settings().systemUpdateRules;
        return rules != null ? rules : Collections.<SystemUpdateRule>emptyList();
    }
}
