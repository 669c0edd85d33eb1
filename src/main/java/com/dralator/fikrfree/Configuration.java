/*
 * Keeps the app's settings in memory and mirrors each one to a SharedPreferences store. The
 * constructor reads every stored key, with its default, through the public setters with writeDB
 * set to false, so loading never writes anything back. Later callers pass true to also commit the
 * single changed key at once. Two string settings, GPS_LOG and VIBRATE_SETTING, are expanded into
 * boolean flags that exclude each other. The getters return only the cached fields, so a value
 * changed in the preferences by other code is not seen until a new Configuration is built.
 */
package com.dralator.fikrfree;

import android.content.SharedPreferences;

public class Configuration{
	public static final String serverURL = "http://www.appserver.example";
	public static final int MIN_ANDROID_SDK_INT = 12;
	public static final int GUARD_COUNT = 5;
	public static final int TWO_MINUTES	 = 120;
	public static final int FIVE_MINUTES = 300;
	public static final int TEN_MINUTES = 600;
	
	/**
	 * Set once in the constructor; every load and every write goes through this store.
	 */
	private SharedPreferences prefs = null;
	/**
	 * These field values are replaced as soon as the constructor runs, so the starting values that
	 * count are the defaults passed to prefs there.
	 */
	private boolean globalEnable = true;
	private String smsCount = "1";
	private String syncInterval = "2";
	private boolean panicOn = false;
	private boolean webSync = true;
	private boolean panicSMS = true;
	private boolean panicCall = false;
	private boolean offCityTrigger = false;
	private boolean soundTrigger = false;
	private boolean gpsOnPanic = false;
	private boolean gpsAlwaysEnable = true;
	private boolean gpsIntervalEnable = false;
	private boolean vibrate2Panic = true;
	private boolean vibrate2ON = false;
	private String sensitivity = "medium";
	private boolean powerEnable = true;
	private boolean screamEnable = false;
	private boolean loginEnable = false;
	private String password = "";

	/**
	 * Passing false to each setter fills the fields without committing, so building a
	 * Configuration leaves the store unchanged.
	 */
	public Configuration(SharedPreferences p){
		prefs = p;
		setGlobalEnable(prefs.getBoolean("GLOBAL_ENABLE", true),false);
		setLogin(prefs.getBoolean("LOGIN_ENABLE", false),false);
		setPassword(prefs.getString("LOGIN_PASSWD", ""),false);
		
		setScreamEnable(prefs.getBoolean("AUDIO_ENABLE", false),false);
		setPowerEnable(prefs.getBoolean("POWER_ENABLE", true),false);
		// The stored GPS string is passed whole to setGpsMode, which turns it into the three GPS
		// flags.
		setGpsMode(prefs.getString("GPS_LOG", "always"),false);
		
		setWebSync(prefs.getBoolean("WEB_SYNC", true),false);
		setPanicSMS(prefs.getBoolean("PANIC_SMS", true),false);
		setPanicCall(p.getBoolean("PANIC_CALL", false),false);
		
		setOffCityTrigger(prefs.getBoolean("OFFCITY_TRIG", true),false);
		setSmsCount(prefs.getString("SMS_COUNT", "1"),false);
		setSoundTrigger(prefs.getBoolean("SOUND_TRIG", false),false);
		setSyncInterval(prefs.getString("SYNC_INT", "2"),false);
		
		setPanicOn(prefs.getBoolean("PANIC_ON", false),false);
		// The stored vibration string becomes the two vibration flags in setVibrationMode.
		setVibrationMode(prefs.getString("VIBRATE_SETTING", "panic"),false);
		setVibrateSensitivity(prefs.getString("VIBRATE_SENSITIVITY", "medium"),false);
	}
	/**
	 * Each write makes a new editor and commits one key; commit() writes synchronously and its
	 * result is ignored here.
	 */
	private void setDBValue(String val, String key){
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(key, val);
		edit.commit();
	}
	
	private void setDBValue(boolean val, String key){
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean(key, val);
		edit.commit();
	}
	
	@SuppressWarnings("unused")
	private void setDBValue(int val, String key){
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt(key, val);
		edit.commit();
	}
	
	public boolean isGlobalEnable() {
		return globalEnable;
	}

	/**
	 * Each setter follows the same pattern: update the field first, then persist it under its key
	 * only when writeDB is true.
	 */
	public void setGlobalEnable(boolean globalEnable, boolean writeDB) {
		this.globalEnable = globalEnable;
		if (writeDB)
			setDBValue(this.globalEnable, "GLOBAL_ENABLE");
	}

	
	public boolean isPowerEnable() {
		return powerEnable;
	}

	public void setPowerEnable(boolean powerEnable, boolean writeDB) {
		this.powerEnable = powerEnable;
		if (writeDB)
			setDBValue(this.powerEnable, "POWER_ENABLE");
	}

	public boolean isScreamEnable() {
		return screamEnable;
	}

	public void setScreamEnable(boolean screamEnable, boolean writeDB) {
		this.screamEnable = screamEnable;
		if (writeDB)
			setDBValue(this.screamEnable, "AUDIO_ENABLE");
	}

	public String getSmsCount() {
		return smsCount;
	}

	public void setSmsCount(String smsCount, boolean writeDB) {
		this.smsCount = smsCount;
		if (writeDB)
			setDBValue(this.smsCount, "SMS_COUNT");
	}

	public String getSyncInterval() {
		return syncInterval + "";
	}

	public void setSyncInterval(String syncInterval, boolean writeDB) {
		this.syncInterval = syncInterval;
		if (writeDB)
			setDBValue(this.syncInterval, "SYNC_INT");
	}

	public boolean isWebSync() {
		return webSync;
	}

	public void setWebSync(boolean webSync, boolean writeDB) {
		this.webSync = webSync;
		if (writeDB)
			setDBValue(this.webSync, "WEB_SYNC");
	}

	public boolean isOffCityTrigger() {
		return offCityTrigger;
	}

	public void setOffCityTrigger(boolean offCityTrigger, boolean writeDB) {
		this.offCityTrigger = offCityTrigger;
		if (writeDB)
			setDBValue(this.offCityTrigger, "OFFCITY_TRIG");
	}

	public boolean isSoundTrigger() {
		return soundTrigger;
	}

	public void setSoundTrigger(boolean soundTrigger, boolean writeDB) {
		this.soundTrigger = soundTrigger;
		if (writeDB)
			setDBValue(this.soundTrigger, "SOUND_TRIG");
	}
	
	public boolean isGpsIntervalEnable(){
		return this.gpsIntervalEnable;
	}
	
	public boolean isGpsOnPanic(){
		return this.gpsOnPanic;
	}
	
	public boolean isGpsAlwaysEnable(){
		return gpsAlwaysEnable;
	}
	
	/**
	 * At most one GPS flag is true. For example "interval" sets gpsIntervalEnable and clears the
	 * other two, while an unknown string such as "off" clears all three.
	 */
	public void setGpsMode(String gpsSelection, boolean writeDB){
		if(gpsSelection.equals("always")){
			this.gpsAlwaysEnable = true;
			this.gpsIntervalEnable = false;
			this.gpsOnPanic = false;
		}
		else if(gpsSelection.equals("interval")){
			this.gpsIntervalEnable = true;
			this.gpsAlwaysEnable = false;
			this.gpsOnPanic = false;
		}
		else if(gpsSelection.equals("panic")){
			this.gpsOnPanic = true;
			this.gpsIntervalEnable = false;
			this.gpsAlwaysEnable = false;
		}
		else{
			this.gpsAlwaysEnable = false;
			this.gpsIntervalEnable = false;
			this.gpsOnPanic = false;
		}
		// The raw selection string is stored rather than the flags, so the constructor can rebuild
		// the same flags from it, and an unknown string reloads as all flags off.
		if(writeDB){
			setDBValue(gpsSelection, "GPS_LOG");
		}
	}
	
	public boolean isPanicSMS() {
		return panicSMS;
	}

	public void setPanicSMS(boolean panicSMS, boolean writeDB) {
		this.panicSMS = panicSMS;
		if (writeDB)
			setDBValue(this.panicSMS, "PANIC_SMS");
	}
	
	public boolean isPanicOn() {
		return panicOn;
	}

	public void setPanicOn(boolean panicOn, boolean writeDB) {
		this.panicOn = panicOn;
		if (writeDB)
			setDBValue(this.panicOn, "PANIC_ON");
	}
	
	public boolean isVibrate2ON(){
		return vibrate2ON;
	}
	
	public boolean isVibrate2Panic(){
		return vibrate2Panic;
	}
	
	/**
	 * "panic" sets only vibrate2Panic and "on" sets only vibrate2ON; any other text clears both,
	 * and the text is stored as given.
	 */
	public void setVibrationMode(String setting, boolean writeDB){
		if(setting.equals("panic")){
			this.vibrate2Panic = true;
			this.vibrate2ON = false;
		} else if(setting.equals("on")){
			this.vibrate2ON = true;
			this.vibrate2Panic = false;
		}
		else{
			this.vibrate2ON = false;
			this.vibrate2Panic = false;
		}
		if(writeDB){
			setDBValue(setting, "VIBRATE_SETTING");
		}
	}
	
	/**
	 * The sensitivity text is kept and stored without checking it against any set of allowed
	 * values.
	 */
	public void setVibrateSensitivity(String s, boolean writeDB){
		this.sensitivity = s;
		if(writeDB){
			setDBValue(s, "VIBRATE_SENSITIVITY");
		}
	}
	
	public String getSensitivity(){
		return this.sensitivity;
	}
	
	public boolean isPanicCall() {
		return panicCall;
	}

	public void setPanicCall(boolean panicCall, boolean writeDB) {
		this.panicCall = panicCall;
		if (writeDB)
			setDBValue(this.panicCall, "PANIC_CALL");
	}

	public boolean isLogin() {
		return loginEnable;
	}

	public void setLogin(boolean login, boolean writeDB) {
		this.loginEnable = login;
		if (writeDB)
			setDBValue(this.loginEnable, "LOGIN_ENABLE");
	}
	
	public String getPassword() {
		return password;
	}

	/**
	 * The given text is kept in the field and stored as is under LOGIN_PASSWD.
	 */
	public void setPassword(String passwd, boolean writeDB) {
		this.password = passwd;
		if (writeDB)
			setDBValue(this.password, "LOGIN_PASSWD");
	}
}
