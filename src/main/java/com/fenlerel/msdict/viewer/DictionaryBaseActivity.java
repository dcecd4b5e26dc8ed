/*
 * Gates startup on the external storage permission. The dictionary load leads to
 * onStoragePermissionChecked, which starts the trial and billing, then loadConfigurationIfNeeded,
 * whose remote-config callbacks call onFinished to seed the asset cache, refresh notifications,
 * tap-to-translate and the word-of-day service. Steps that run before the permission is granted
 * set pending flags, and onRequestPermissionsResult or onResume replays them once it is granted. A
 * snackbar, a rationale dialog and a settings dialog escalate repeated denials and can finish the
 * activity. On a fresh start, if any dictionary lacks its HEADER, REC_0 and REC_1 files, those
 * files are copied into the cache folder from bundled assets.
 */
package com.fenlerel.msdict.viewer;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.google.android.material.snackbar.Snackbar;
import com.fenlerel.billing.Billing;
import com.fenlerel.config.AppConfig;
import com.fenlerel.config.ConfigCallback;
import com.fenlerel.msdict.activation.DeviceUtils;
import com.fenlerel.msdict.activation.TrialManager;
import com.fenlerel.msdict.dictionary.CorruptBlockException;
import com.fenlerel.msdict.search.cache.FileSystemCache;
import com.fenlerel.msdict.notifications.Notificator;
import com.fenlerel.msdict.viewer.config.DictionaryManager;
import com.fenlerel.msdict.viewer.config.DictionaryTask;
import com.fenlerel.msdict.viewer.taptotranslate.TTTReceiver;
import com.fenlerel.msdict.viewer.taptotranslate.TapToTranslatePrefs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class DictionaryBaseActivity extends BillingActivity implements MSDictApp.Listener
{
	/**
	 * Queued dictionary load. onDone continues startup only if no error was reported before it.
	 */
	private class DictionaryLoadTask extends DictionaryTask
	{
		private boolean retryable = true;
		private boolean finished = false;

		DictionaryLoadTask(String dictionaryName)
		{
			super(dictionaryName);
		}

		@Override
		public void onDone()
		{
			if (!finished)
			{
				// Passing true also starts the configuration load.
				onStoragePermissionChecked(true);
			}
		}

		@Override
		public void handleError(Throwable e)
		{
			super.handleError(e);

			retryable = !(e instanceof CorruptBlockException);

			// Stops a later onDone from continuing startup after a failure.
			finished = true;
		}

		@Override
		protected Context getContext()
		{
			return DictionaryBaseActivity.this;
		}

	}

    /**
     * Only results with this code are handled here; others go to the superclass.
     */
    private static final int PERMISSIONS_REQUEST = 1;
    /**
     * Milliseconds: a denial that arrives less than 600 ms after requestStoragePermission leads to
     * the settings dialog instead of another rationale.
     */
    private static final int REQUEST_INTERVAL = 600;

    /**
     * Reset on a fresh creation; protected so subclasses can read and set it.
     */
    protected boolean pendingInit;
	/**
	 * Set when onStoragePermissionChecked ran without the permission; a later grant replays it
	 * with updateViews false.
	 */
	private boolean pendingDictionaryInit;
	/**
	 * Set when the grant arrives through the dialog result, so onResume does not restart the load
	 * a second time.
	 */
	private boolean permissionGranted;
	/**
	 * Permission state at onCreate; onResume compares against it to detect a grant made in system
	 * settings.
	 */
	private boolean hasPermission;

	/**
	 * Set when the settings button is pressed; onResume reopens the dialog if the permission is
	 * still missing.
	 */
	private boolean returnedFromSettings;

    private long lastRequestTime;
    private boolean recentlyRequested;
    /**
     * Requests made by this instance: 0 requests directly, a denial with fewer than 2 shows the
     * rationale, otherwise the activity finishes.
     */
    private int permissionRequestCount;

    private Snackbar snackbar;
    private AlertDialog permissionDialog;

    /**
     * Static, so the value is shared by every instance in the process; set when onFinished ran
     * without the permission.
     */
    private static boolean pendingConfigurationCall;
    /**
     * Set by either fetch callback, so a failed fetch also counts as loaded.
     */
    private static boolean configurationLoaded;

    /**
     * Not cancelable: the user either opens this app's details page in system settings or closes
     * the activity.
     */
    private AlertDialog createSettingsDialog()
	{
        AlertDialog.Builder builder = new AlertDialog.Builder(DictionaryBaseActivity.this);
        builder.setMessage(getString(R.string.permission_external_storage_rationale_dialog));
        builder.setPositiveButton(R.string.button_settings, new DialogInterface.OnClickListener()
		{
            @Override
            public void onClick(DialogInterface dialog, int which)
			{
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                Intent myIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(myIntent);

                // Recorded so onResume can check the permission on return from settings.
                returnedFromSettings = true;
            }
        });

        builder.setNegativeButton(R.string.button_close_app, new DialogInterface.OnClickListener()
		{
            @Override
            public void onClick(DialogInterface dialog, int which)
			{
                finish();
            }
        });

        builder.setCancelable(false);

        return builder.create();
    }

	/**
	 * Copies assets path/filename to targetFolder/filename, adding the trailing slash when
	 * missing. IOExceptions are printed and not rethrown; try-with-resources closes both streams
	 * either way.
	 */
	private void copyAsset(String path, String filename, String targetFolder)
	{
		if (!targetFolder.endsWith("/"))
		targetFolder = targetFolder + "/";
		try (InputStream in = getAssets().open(path + "/" + filename);
				OutputStream out = new FileOutputStream(targetFolder + filename))
		{
			// Transfer bytes from in to out
			byte[] buffer = new byte[0xFFFF];
			int len;
			// Writes only the bytes each read returned; a 70000-byte file read in full 65535-byte
			// chunks takes two writes of 65535 and 4465 bytes.
			while ((len = in.read(buffer)) > 0)
			{
				out.write(buffer, 0, len);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Stops checking at the first dictionary missing a file, then copies the three required files
	 * for every asset folder. With no dictionaries, nothing is copied.
	 */
	private void checkRequiredFiles()
	{

		DictionaryManager dm = DictionaryManager.getInstance(this);

		final DictionaryInfo[] infos = dm.getDictionaries();

		boolean allFileExists = true;
		for (DictionaryInfo di : infos)
		{
			if (!hasRequiredFiles(di.url))
			{
				allFileExists = false;
				break;
			}
		}

		if (!allFileExists)
		{
			copyRequiredFiles();
		}
	}

	/**
	 * A dictionary counts as present only when its cache directory exists and holds HEADER, REC_0
	 * and REC_1.
	 */
	private boolean hasRequiredFiles(String dictName)
	{
		DictionaryManager dm = DictionaryManager.getInstance(this);

		boolean filesExist = true;
		File dict = new File(dm.getCachePath() + FileSystemCache.toDirName(dictName));
		if (dict.exists())
		{
			boolean header = new File(dict, "HEADER").exists();
			boolean rec0 = new File(dict, "REC_0").exists();
			boolean rec1 = new File(dict, "REC_1").exists();

			if (!header || !rec0 || !rec1)
			{
				filesExist = false;
			}
		}
		else
		{
			filesExist = false;
		}

		return filesExist;
	}

	/**
	 * Mirrors every file in each subfolder of the assets cache folder into a same-named folder
	 * under the cache path. If listing the top folder fails, nothing is copied.
	 */
	private void copyAssetCache()
	{
		final String rawBase = getString(R.string.assets_cache_folder);

		String[] files = null;
		try {
			files = getAssets().list(rawBase);
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		if(files!=null)
		{
			String defPath =  DictionaryManager.getInstance(this).getCachePath();
			for (String loc : files)
			{
				String path = defPath+ "/" + loc + "/";

				File dir = new File(path);
				if(!dir.exists())
				{
					dir.mkdirs();
				}

				String rawTargetFolder = rawBase + "/" + loc;

				String[] files2 = null;
				try {
					files2 = getAssets().list(rawTargetFolder);
				} catch (IOException e1) {
					e1.printStackTrace();
				}

				for (String loc2 : files2)
				{
					copyAsset(rawTargetFolder, loc2, path);
				}
			}
		}
	}

	/**
	 * Same traversal as copyAssetCache, restricted to HEADER, REC_0 and REC_1.
	 */
	private void copyRequiredFiles()
	{
		final String rawBase = getString(R.string.assets_cache_folder);

		String[] files = null;
		try {
			files = getAssets().list(rawBase);
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		if(files!=null)
		{
			String defPath =  DictionaryManager.getInstance(this).getCachePath();
			for (String loc : files)
			{
				String path = defPath+ "/" + loc + "/";

				File dir = new File(path);
				if(!dir.exists())
				{
					dir.mkdirs();
				}

				String rawTargetFolder = rawBase + "/" + loc;

				String[] files2 = null;
				try {
					files2 = getAssets().list(rawTargetFolder);
				} catch (IOException e1) {
					e1.printStackTrace();
				}

				for (String loc2 : files2)
				{
					if ("HEADER".equals(loc2) || "REC_0".equals(loc2) || "REC_1".equals(loc2))
					{
						copyAsset(rawTargetFolder, loc2, path);
					}
				}
			}
		}
	}

	/**
	 * Fetches once per process through the static flag, unless MSDictApp asks for a reload.
	 */
	private void loadConfigurationIfNeeded()
	{
		if (!configurationLoaded || MSDictApp.shouldReloadConfiguration(this))
		{
			loadConfiguration();
		}
	}

    void dismissSnackbar()
	{
        if (snackbar != null && snackbar.isShown())
		{
            snackbar.dismiss();
        }
    }

	/**
	 * Both outcomes mark configuration as loaded and continue to onFinished, so startup goes on
	 * with or without remote config.
	 */
	private void loadConfiguration()
	{
		AppConfig.fetchRemoteConfig(new ConfigCallback()
		{
			@Override
			public void onSuccess()
			{
				configurationLoaded = true;
				DictionaryBaseActivity.this.onFinished();
			}

			@Override
			public void onFailure() {
				configurationLoaded = true;
				DictionaryBaseActivity.this.onFinished();
			}
		});
	}

	/**
	 * A premium user is reported to billing as the resolved "INAPP_ID_NORMAL" product. A true
	 * result makes onStoragePermissionChecked skip billing setup.
	 */
	private boolean checkInAppPurchase()
	{
		boolean retVal = MSDictApp.isPremiumUser(this);

		if(retVal)
		{
			Billing.setPremium(true);
			super.onSkuResolved("INAPP_ID_NORMAL");
		}
		return retVal;
	}

    /**
     * Example: a request at t=1000 and a denial at t=1400 give a diff of 400, below 600, so the
     * result is true. A lastRequestTime of 0 (never requested, or reset by a grant) gives false.
     * The result is also stored for requestPermissionIfNeeded.
     */
    private boolean wasRequestedRecently()
    {
        this.recentlyRequested = false;

        // The time elapsed since the last request is under the allowed interval.
        long diff = System.currentTimeMillis() - this.lastRequestTime;
        if (this.lastRequestTime != 0 && diff < REQUEST_INTERVAL)
		{
            this.recentlyRequested = true;
        }

        return this.recentlyRequested;
    }

    /**
     * Request the storage permission to be granted.
     */
    private void requestStoragePermission()
	{
        showPermissionSnackbar();
        // Counted before the system dialog opens, so the result handler already sees this request.
        this.permissionRequestCount++;
        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, PERMISSIONS_REQUEST);
        this.lastRequestTime = System.currentTimeMillis();
    }

    /**
     * Show the settings dialog when the storage permission was denied
     * and the user checked the "Don't ask again" checkbox.
     */
    private void showSettingsDialog()
	{
        // Created lazily and reused; the isShowing check stops a second copy when the permission
        // result and onResume both call this.
        if (this.permissionDialog == null)
		{
            this.permissionDialog = createSettingsDialog();
        }

        if (!this.permissionDialog.isShowing())
		{
            this.permissionDialog.show();
        }
    }

    /**
     * Show the rationale dialog after the storage permission was denied, and
     * ask for the permission again.
     */
    private void showRationaleDialog()
	{
        AlertDialog.Builder builder = new AlertDialog.Builder(DictionaryBaseActivity.this);
        builder.setMessage(getString(R.string.permission_external_storage_rationale));
        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener()
		{
            @Override
            public void onClick(DialogInterface dialog, int which)
			{
                requestStoragePermission();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Show an indefinite Snackbar to notify the user of the storage permission being needed.
     * Tapping it dismisses it and explains the request again if the permission is still missing.
     */
    private void showPermissionSnackbar()
	{
        // Anchored to the view with id global_view in the activity's layout.
        this.snackbar = Snackbar.make(findViewById(R.id.global_view), getString(R.string.permission_external_storage_rationale),
				Snackbar.LENGTH_INDEFINITE);
        this.snackbar.getView().setOnClickListener(new View.OnClickListener()
		{
            @Override
            public void onClick(View v)
			{
                snackbar.dismiss();
                // Tapping the snackbar re-explains only if the permission is still missing at that
                // moment.
                if (!DeviceUtils.hasStoragePermission(DictionaryBaseActivity.this))
				{
                    AlertDialog.Builder builder = new AlertDialog.Builder(DictionaryBaseActivity.this);
                    builder.setMessage(getString(R.string.permission_external_storage_rationale));
                    builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener()
					{
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
						{
                            requestStoragePermission();
                        }
                    });
                    builder.setCancelable(false);
                    builder.show();
                }
            }
        });
        this.snackbar.show();
    }

	/**
	 * With the permission, clears the pending flag, initializes the trial, and starts billing
	 * unless the user is premium or subscribed. Without it, marks the step pending for replay
	 * after a grant. A true updateViews starts the configuration load in both cases.
	 */
	protected void onStoragePermissionChecked(boolean updateViews)
	{
		if (DeviceUtils.hasStoragePermission(this))
		{
			pendingDictionaryInit = false;
			TrialManager.initialize(DictionaryBaseActivity.this);

			if(!checkInAppPurchase() && !MSDictApp.isSubscribedUser(this))
			{
				super.initBilling();
			}
		}
		else
		{
			pendingDictionaryInit = true;
		}

		if (updateViews)
		{
			loadConfigurationIfNeeded();
		}
	}

	/**
	 * Reloads the dictionary list and clears the cache, then reseeds it from assets when the cache
	 * is current.
	 */
	@Override
	protected void refreshLicense()
	{
		DictionaryManager dm = DictionaryManager.getInstance(this);
		dm.refresh();
		DictionaryManager.clearCache(this);

		if (!DictionaryManager.isCacheOutdated(this))
		{
			copyRequiredFiles();
			copyAssetCache();
		}
	}

	@Override
	protected boolean shouldCheckPurchase()
	{
		return MSDictApp.isSubscribedUser(this);
	}

	/**
	 * Offline, startup continues from the load task's onDone. Online, it continues at once.
	 */
	protected void startDictionaryLoad()
	{
		final DictionaryManager dm = DictionaryManager.getInstance(this);
		if(!dm.isOnline())
		{
			dm.queueTask(new DictionaryLoadTask(MSDictApp.getLastOpenDict(this)));
		}
		else
		{
			onStoragePermissionChecked(true);
		}
	}

    @Override
    public void onFinished()
	{
        if (DeviceUtils.hasStoragePermission(this))
		{
            pendingConfigurationCall = false;

			// The asset cache is copied only with an active dictionary, an online manager, the word
			// index off and a current cache.
			if(!MainActivity.hasNoActiveDictionary(this)
					&& DictionaryManager.getInstance(this).isOnline()
					&& !DictionaryManager.getInstance(this).isIndexEnabled()
					&& !DictionaryManager.isCacheOutdated(this))
			{
				copyAssetCache();
			}

			Notificator.refreshSchedule(this);
			TTTReceiver.refreshLookup(this);
            FeaturedWordsWidget.startWotdServiceIfNeeded(this);
        }
		else
		{
            pendingConfigurationCall = true;
        }
    }

	/**
	 * First creation: the dictionary load starts, and the storage permission is asked for when
	 * missing; work that needs it waits in the pending flags.
	 */
	protected void onFirstCreate()
	{
		startDictionaryLoad();
		requestPermissionIfNeeded();
	}

	/**
	 * The first call requests directly; later calls show only the settings dialog, and only when
	 * the last denial was recent.
	 */
	protected void requestPermissionIfNeeded()
	{
		if (!DeviceUtils.hasStoragePermission(this))
		{
			if (this.permissionRequestCount == 0)
			{
				requestStoragePermission();
			}
			else if (this.recentlyRequested)
			{
				showSettingsDialog();
			}
		}
	}

    @Override
    public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);

		// Snapshot for onResume, which detects a grant made outside the permission dialog.
		this.hasPermission = DeviceUtils.hasStoragePermission(this);

        // Only on a fresh creation; a restored instance gets its flags from
        // onRestoreInstanceState.
        if (savedInstanceState == null)
		{
            this.pendingInit = false;
            this.pendingDictionaryInit = false;
			this.returnedFromSettings = false;
			this.permissionGranted = false;

            this.permissionRequestCount = 0;

			if (!DictionaryManager.isCacheOutdated(this))
			{
				checkRequiredFiles();
			}
        }
    }

	@Override
    protected void onStart()
	{
		super.onStart();
	}

	@Override
	public void onPause()
	{
		// Tap-to-translate shows while this activity is paused; onResume hides it again.
		MSDictApp.showTapToTranslate(this);
		super.onPause();
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults)
	{
        switch (requestCode)
		{
            case PERMISSIONS_REQUEST:
			{
                dismissSnackbar();

                // Empty grantResults, as when the request is interrupted, go to the denial branch.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					this.permissionGranted = true;

                    // Zeroing makes wasRequestedRecently false until the next request.
                    this.lastRequestTime = 0;

					// Replays deferred configuration work first, then dictionary init. false stops
					// onStoragePermissionChecked from starting another configuration load.
					if (pendingConfigurationCall)
					{
						onFinished();
					}

					if (pendingDictionaryInit)
					{
						onStoragePermissionChecked(false);
					}
                }
				else
				{
                    // If a request was recently made and denied, the permission can't be granted.
                    if (wasRequestedRecently())
					{
                        showSettingsDialog();
                        return;
                    }

                    // First request, re-attempt.
                    if (this.permissionRequestCount < 2)
					{
                        showRationaleDialog();
                    }
					else
					{
						// Reached after two denied requests, e.g. a count of 2 once the rationale
						// has asked again.
						finish();
					}
                }
                return;
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		// Each key is checked so a bundle without it keeps the current value; configurationLoaded
		// is written to the static field.
		if (savedInstanceState.containsKey("_callConfigurationLoadedAfterPermissions"))
		{
			pendingConfigurationCall = savedInstanceState.getBoolean("_callConfigurationLoadedAfterPermissions");
		}
		if(savedInstanceState.containsKey("_callDictionaryInitializerAfterPermissions"))
		{
			pendingDictionaryInit = savedInstanceState.getBoolean("_callDictionaryInitializerAfterPermissions");
		}
		if (savedInstanceState.containsKey("configurationLoaded"))
		{
			configurationLoaded = savedInstanceState.getBoolean("configurationLoaded");
		}
	}

    @Override
    protected void onResume()
	{
        super.onResume();
        MSDictApp.hideTapToTranslate(this);

		// On Android 10 and later, a pending tap-to-translate refresh is applied only once
		// overlays are allowed, then cleared.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
				TapToTranslatePrefs.needsRefresh(this) &&
				Settings.canDrawOverlays(this))
		{
			TapToTranslatePrefs.setNeedRefresh(this, false);
			TTTSettingsFragment.setTttEnabled(this, true);
		}

		// Check the storage permission when onResume is called,
		// in order to react to permission changes from the settings.
		boolean permissionGranted = DeviceUtils.hasStoragePermission(this) && !hasPermission && !this.permissionGranted;

		// True only the first time the permission appears without arriving through
		// onRequestPermissionsResult, e.g. granted in system settings; setting hasPermission stops
		// repeats.
		if(permissionGranted)
		{
			this.startDictionaryLoad();
			onFinished();
			hasPermission = true;
		}

		if (DictionaryBaseActivity.configurationLoaded)
		{
            FeaturedWordsWidget.startWotdServiceIfNeeded(this);
		}

		if (this.returnedFromSettings && !DeviceUtils.hasStoragePermission(this))
		{
			// Cleared so later resumes do not reopen the dialog unless the settings button is
			// pressed again.
			this.returnedFromSettings = false;
			showSettingsDialog();
		}
    }

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// Keys must match those read in onRestoreInstanceState.
		outState.putBoolean("_callConfigurationLoadedAfterPermissions", pendingConfigurationCall);
		outState.putBoolean("_callDictionaryInitializerAfterPermissions", pendingDictionaryInit);
		outState.putBoolean("configurationLoaded", DictionaryBaseActivity.configurationLoaded);
		super.onSaveInstanceState(outState);
	}

}
