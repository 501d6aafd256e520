/*
 * Serves as the app's Application: it holds the account, sync and token key constants, builds one
 * shared JSON mapper, and manages Android accounts of the app's own type. Class initialisation
 * runs the two static blocks in source order, first installing the Joda time zone provider and
 * then creating and warming the mapper. Accounts are found by exact name, created or updated with
 * user data and tokens, and set to sync automatically. Hourly periodic sync is added at creation
 * only when the default shared preference "sync.enable_periodic_sync" is true, and
 * setPeriodicSyncEnabled changes only the scheduled syncs, never that preference.
 */
package de.fenneza;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.PeriodicSync;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import de.fenneza.api.model.ApiFailureMessage;
import de.fenneza.api.model.Comment;
import de.fenneza.api.model.Event;
import de.fenneza.api.model.Location;
import de.fenneza.api.model.Picture;
import de.fenneza.api.model.Post;
import de.fenneza.api.model.Tweet;
import de.fenneza.api.model.User;
import de.fenneza.model.AccessToken;
import de.fenneza.utils.FastDateTimeZoneProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;

public class FenneZa extends Application {
	
	private static final String TAG = FenneZa.class.getSimpleName();

	static {
		// Use the FastDateTimeZoneProvider for JodaTime time zone lookups.
		Log.d(TAG, "Installing FastDateTimeZoneProvider...");
		// Joda reads this property when DateTimeZone first initialises, so it must be set before
		// any time zone lookup.
		System.setProperty("org.joda.time.DateTimeZone.Provider", FastDateTimeZoneProvider.class.getName());
	}
	
	public static final String ACCOUNT_TYPE = "de.fenneza.account";
	public static final String SYNC_AUTHORITY = "de.fenneza.sync";
	public static final String AUTH_TOKEN_TYPE = "de.fenneza.bearer-token";
	public static final String REFRESH_TOKEN_TYPE = "de.fenneza.refresh-token";
	public static final String ACCOUNT_USER_DATA_NAME = User.class.getName() + ".name";
	public static final String ACCOUNT_USER_DATA_FIRST_NAME = User.class.getName() + "firstName";
	/**
	 * Holds an absolute expiry time in epoch milliseconds, not a duration: for expiresInSeconds
	 * 3600 it stores now plus 3,600,000.
	 */
	public static final String ACCOUNT_USER_DATA_TOKEN_EXPIRES_ON = AUTH_TOKEN_TYPE + ".expires-in";
	public static final String ACCOUNT_USER_DATA_LEVEL = ACCOUNT_TYPE + ".level";
    public static final ObjectMapper objectMapper;
    
    /**
     * In seconds, the unit addPeriodicSync expects for its poll frequency.
     */
    private static final int ONE_HOUR = 60 * 60;
    private static final int ONE_MINUTE = 60;

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	public Account[] getFenneZaAccounts() {
		AccountManager accountManager = AccountManager.get(this);
		return accountManager.getAccountsByType(FenneZa.ACCOUNT_TYPE);
	}
	
	public Account getFenneZaAccount(final String username) {
		// Matches the account name exactly and returns null when no account matches, including
		// when there are no accounts.
		return Iterables.find(Arrays.asList(getFenneZaAccounts()), new Predicate<Account>() {
			@Override
			public boolean apply(Account account) {
				return account.name.equals(username);
			}
		}, null);
	}
	
	public Account createFenneZaAccount(AccessToken accessToken, User user) {
		AccountManager am = AccountManager.get(this);
		
		// reuse an existing account or create a new one
		Account account = getFenneZaAccount(accessToken.username);
		if (account == null) {
			// no password is stored with the account
			account = new Account(accessToken.username, FenneZa.ACCOUNT_TYPE);
			am.addAccountExplicitly(account, null, null);
		}

		// The user data and both tokens are written on every call, so a repeated login refreshes
		// an existing account's values.
		am.setUserData(account, ACCOUNT_USER_DATA_FIRST_NAME, user.firstName);
		am.setUserData(account, ACCOUNT_USER_DATA_NAME, user.name);
		am.setUserData(account, ACCOUNT_USER_DATA_LEVEL, Integer.toString(user.level));
		am.setUserData(account, ACCOUNT_USER_DATA_TOKEN_EXPIRES_ON, Long.toString(System.currentTimeMillis() + accessToken.expiresInSeconds * 1000));
		am.setAuthToken(account, AUTH_TOKEN_TYPE, accessToken.value);
		am.setAuthToken(account, REFRESH_TOKEN_TYPE, accessToken.refreshWith);
		
		ContentResolver.setSyncAutomatically(account, FenneZa.SYNC_AUTHORITY, true);
		ContentResolver.setIsSyncable(account, FenneZa.SYNC_AUTHORITY, 1);
		// Schedules hourly sync with an empty extras Bundle, the same extras
		// setPeriodicSyncEnabled uses.
		if (isPeriodicSyncEnabled()) {
			ContentResolver.addPeriodicSync(account, FenneZa.SYNC_AUTHORITY, new Bundle(), ONE_HOUR);
		}
		
		return account;
	}
	
	/**
	 * Applies to every account of the app's type; the caller must store the preference itself, or
	 * later-created accounts will not match.
	 */
	public void setPeriodicSyncEnabled(boolean enabled) {
		Account[] accounts = getFenneZaAccounts();
		if (enabled) {
			for (Account account : accounts) {
				// Adding a periodic sync with the same account, authority and extras updates its
				// frequency rather than adding a second one, so repeated enabling is harmless.
				ContentResolver.addPeriodicSync(account, FenneZa.SYNC_AUTHORITY, new Bundle(), ONE_HOUR);
			}
		} else {
			for (Account account : accounts) {
				// A copy, as Android's binder hands out; Robolectric, the host here, hands out the
				// list that removePeriodicSync changes.
				List <PeriodicSync> periodicSyncs = new ArrayList<PeriodicSync>(ContentResolver.getPeriodicSyncs(account, FenneZa.SYNC_AUTHORITY));
				for (PeriodicSync periodicSync : periodicSyncs) {
					// Removes each scheduled sync for the authority by its own extras, not only
					// the empty-Bundle ones added here.
					ContentResolver.removePeriodicSync(account, FenneZa.SYNC_AUTHORITY, periodicSync.extras);
				}
			}
		}
	}
	
	public boolean isPeriodicSyncEnabled() {
		final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		return sharedPreferences.getBoolean("sync.enable_periodic_sync", false);
	}
	
    static {    	
		// Create the shared ObjectMapper, writing dates as text instead of timestamps
		Log.d(TAG, "Creating ObjectMapper...");
        objectMapper = new ObjectMapper();
		// Dates are written as ISO text strings; reading is unaffected by this setting.
		objectMapper.setSerializationConfig(objectMapper.getSerializationConfig().without(SerializationConfig.Feature.WRITE_DATES_AS_TIMESTAMPS));

		// Deserialize each model class once to warm up the object mapper's caches
		try {
			objectMapper.readValue("{}", ApiFailureMessage.class);
			objectMapper.readValue("{}", Comment.class);
			objectMapper.readValue("{}", Event.class);
			objectMapper.readValue("{}", Location.class);
			objectMapper.readValue("{}", Picture.class);
			objectMapper.readValue("{}", Post.class);
			objectMapper.readValue("{}", Tweet.class);
			objectMapper.readValue("{}", User.class);
		} catch (Exception e) {
			// Only the performance should be changed by the above calls not the functionality.
			// So we ignore errors.
		}
    }

}
