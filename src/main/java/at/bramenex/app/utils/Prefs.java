/*
 * Keeps the user's display name, avatar, last room, broadcast and HD flags and user id in one
 * private SharedPreferences file, which every getter reads fresh and every setter writes
 * synchronously with commit(). Each constructor call registers that object as the instance get()
 * returns, so one must be built before get() gives a non-null result. The constructor also
 * computes, once, the fallback display name from the first account of the queried type. The avatar
 * is held in memory as a Bitmap and stored as an encoded string; reading it when nothing is stored
 * first saves the bundled default drawable.
 */
package at.bramenex.app.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import at.bramenex.app.R;
import at.bramenex.sdk.JCClient;

import java.util.UUID;

public class Prefs {

	private final static String PREFS_NAME = "jumpchat";
	/**
	 * Overwritten by each constructor call, so the newest Prefs wins; stays null until the first
	 * one is built.
	 */
	private static Prefs mInstance = null;
	
	private Context mContext;
	private Bitmap mAvatar;
	/**
	 * Used only as the default for the "name" key, so a saved name always takes precedence over
	 * it.
	 */
	private String mDefaultName;
	
	public Prefs(Context c) {
		mContext = c;
		mInstance = this;
		mDefaultName = getDefaultAccountName();
	}
	
	public static Prefs get() {
		return mInstance;
	}
	
	public String getName() {
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String name = settings.getString("name", mDefaultName );
		// A stored empty string comes back as "" rather than the default, so this check also turns
		// an explicitly cleared name into the placeholder.
		if(name == null || name.isEmpty() ) {
			name = "[No Name]";
		}
		return name;
	}
	

	
	public void setName(String name) {
	    SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putString("name", name);
	    editor.commit();
	}
	
	/**
	 * Returns the cached bitmap if there is one; otherwise decodes the stored string, falling back
	 * to the bundled drawable, and caches the result.
	 */
	public Bitmap getAvatar() {
		Bitmap result;
		if( mAvatar != null) {
			result = mAvatar;
		}
		else {
			// On first use with nothing stored, this call runs setAvatar, which caches the default
			// bitmap; the decoded copy then replaces that cache.
			String avatar = getEncodedAvatar();
			if( avatar != null ) {
				byte[] decodedString = Base64.decode( avatar, Base64.NO_CLOSE | Base64.NO_WRAP );
				result = BitmapFactory.decodeByteArray( decodedString, 0, decodedString.length);
			}
			else {
				result = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.default_avatar);
			}
			
			// Later calls skip decoding until setAvatar replaces the cached bitmap.
			mAvatar = result;
		}

		return result;
	}

	public String getEncodedAvatar() {
		
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String avatar	= settings.getString("avatar", null);
		
		// Persists the default drawable through setAvatar and reads the key again, so later calls
		// find a stored string.
		if( avatar == null ) {
			Bitmap b = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.default_avatar);
			setAvatar(b);
			avatar = settings.getString("avatar", null);
		}
		
		return avatar;
	}

	/**
	 * A null image is ignored, leaving both the cache and the stored string as they were.
	 */
	public void setAvatar(Bitmap img) {
		if( img == null ) {
			return;
		}
		
		if( mAvatar != null ) {
			// The previous cached bitmap is recycled, so a bitmap a caller got earlier from
			// getAvatar must not be drawn after it has been replaced.
			mAvatar.recycle();
			mAvatar = null;
		}
		
		mAvatar = img;
		
		// getAvatar reads this string back with Base64.decode.
		String imageEncoded = JCClient.encodeBitmap(mAvatar);
	    SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putString("avatar", imageEncoded);
	    editor.commit();
	}
	
	public void setLastRoom(String roomName) {
	    SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putString("lastRoom", roomName);
	    editor.commit();
	}
	
	public String getLastRoom() {
	    SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    // Returns an empty string when no room has been saved.
	    return settings.getString("lastRoom", "");
	}
	
	public Boolean getBroadcastAudio() {
	    SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    return settings.getBoolean("broadcastAudio", true);
	}
	
	public void setBroadcastAudio(Boolean broadcast) {
	    SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putBoolean("broadcastAudio", broadcast);
	    editor.commit();
	}
	
	public Boolean getBroadcastVideo() {
	    SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    return settings.getBoolean("broadcastVideo", true);
	}
	
	public void setBroadcastVideo(Boolean broadcast) {
	    SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putBoolean("broadcastVideo", broadcast);
	    editor.commit();
	}
	
	public String getUserId() {
	    SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    // An empty stored value counts as unset, just like a missing key.
	    String userid = settings.getString("userid", "");
	    if( userid.length() == 0 ) {
	    	// A random UUID is made once and committed, so later calls and launches return the
	    	// same id until the preferences are cleared.
	    	userid = UUID.randomUUID().toString();
	    	SharedPreferences.Editor editor = settings.edit();
	    	editor.putString("userid", userid);
	    	editor.commit();
	    }
	    return userid;
	}
	
	public void setEnableHD(Boolean enable) {
	    SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putBoolean("enableHD", enable);
	    editor.commit();
	}
	
	public Boolean getEnableHD() {
	    SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    // HD defaults to off, while both broadcast flags default to on.
	    return settings.getBoolean("enableHD", false);
	}

	/**
	 * Takes the part of the first account's name before the first '@': a name with no '@' comes
	 * back whole, one starting with '@' gives "", and no accounts also gives "".
	 */
	private String getDefaultAccountName() {
		Account[] accounts = AccountManager.get(mContext).getAccountsByType("com.google");
		Account account = (accounts.length > 0 ) ? accounts[0] : null;
		String name = "";
		if (account != null) {
			String[] nameSplit = account.name.split("@");
			if( nameSplit.length > 0 && nameSplit[0] != null ) {
				name = nameSplit[0];
			}
		}
		return name;
	}

}
