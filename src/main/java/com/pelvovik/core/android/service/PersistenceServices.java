/*
 * Stores objects as Gson JSON strings under fixed keys in one private preferences file. Each read
 * parses again, so every get returns a new object.
 */
package com.pelvovik.core.android.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.pelvovik.core.android.BaseApplication;
import com.pelvovik.core.android.model.entity.DeviceInfo;
import com.pelvovik.core.android.model.entity.User;

import io.reactivex.subjects.PublishSubject;
import kotlin.Unit;

/**
 * What the app keeps between runs: the logged-in user and the registered device, in
 * SharedPreferences.
 */
public class PersistenceServices {
    public static final PersistenceServices instance = new PersistenceServices();

    public static PersistenceServices getInstance() {
        return instance;
    }

    /**
     * Emits each time the user is stored or cleared.
     */
    public final PublishSubject<Unit> userUpdated = PublishSubject.create();

    private final Gson gson = new Gson();

    private SharedPreferences preferences() {
        return BaseApplication.getInstance().getSharedPreferences("persistence", Context.MODE_PRIVATE);
    }

    private <T> T read(String key, Class<T> type) {
        // A missing key gives a null string, which Gson turns into null, so an absent user reads
        // as null.
        return gson.fromJson(preferences().getString(key, null), type);
    }

    private void write(String key, Object value) {
        // Writing null stores a null string, which SharedPreferences treats as removing the key;
        // apply writes to disk in the background.
        preferences().edit().putString(key, value == null ? null : gson.toJson(value)).apply();
    }

    public User getUser() {
        return read("user", User.class);
    }

    public void setUser(User user) {
        write("user", user);
        // Fires after the write, so a listener's getUser already sees the new value, and
        // setUser(null) makes isLoggedIn false.
        userUpdated.onNext(Unit.INSTANCE);
    }

    public String getUserId() {
        User user = getUser();
        return user == null ? null : user.getId();
    }

    public boolean isLoggedIn() {
        return getUser() != null;
    }

    public DeviceInfo getDeviceInfo() {
        return read("deviceInfo", DeviceInfo.class);
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        write("deviceInfo", deviceInfo);
    }
}
