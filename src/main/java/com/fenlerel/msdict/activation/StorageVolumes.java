/*
 * Builds the list of storage volume paths and a static per-path cache of label, removable and
 * primary flags, which getVolumeLabel reads. getStorageVolumes first asks StorageManager for its
 * volume list through reflection and keeps only mounted volumes with a label. If that yields null,
 * or unmounted volumes are wanted, it falls back to the mounted external directory plus, only when
 * unmounted are not wanted, volumes parsed from the output of the mount command. Every reflection
 * helper swallows failures and returns a default, and each completed build replaces the whole
 * static cache.
 */
package com.fenlerel.msdict.activation;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;

import com.fenlerel.msdict.viewer.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class StorageVolumes {
	
	/**
	 * Per-path details; primary marks the path equal to the external storage directory.
	 */
	static class VolumeInfo {
		public String path;
		public String label;
		public boolean removable;
		public boolean primary;
	}
	
	// cache of volume info by path
	private static Map<String, VolumeInfo> volumeCache;
	/**
	 * Filled lazily with the external storage directory; used to flag the primary volume and to
	 * skip it when parsing mount output.
	 */
	private static String externalPath;

	/**
	 * Returns the cached label when one is known; otherwise it derives one from the last path
	 * segment.
	 */
	public static String getVolumeLabel(String volumePath) {
		synchronized (StorageVolumes.class) {
			if (volumeCache != null) {
				final VolumeInfo info = volumeCache.get(volumePath);
				if (info != null) return info.label;
			}
			// For "/storage/ext_sd" this gives "ext sd", and the next line makes it "Ext sd".
			String basePath = volumePath.substring(volumePath.lastIndexOf('/') + 1).replace('_', ' ').trim();
			
			basePath = basePath.substring(0, 1).toUpperCase(Locale.ENGLISH) + basePath.substring(1);
			return basePath;
		}
	}

	// returns volume description, as in the Android Storage settings
	private final static String getVolumeDescription(Context context, Object storageVolumeInstance) {
		// Tries the volume's description resource id first; if that gives nothing, it falls back
		// to its description string.
		String ret = null;
		
			Method getDescriptionIdMethod;
			try {
				getDescriptionIdMethod = storageVolumeInstance.getClass().getMethod("getDescriptionId", new Class[]{});
				Integer id = (Integer) getDescriptionIdMethod.invoke(storageVolumeInstance, new Object[]{});
				ret = context.getString(id);
			} catch (Throwable t) {
				// OK, ignore
			}

			if (ret == null || ret.length() == 0) {
				Method getDescriptionMethod;
				try {
					getDescriptionMethod = storageVolumeInstance.getClass().getMethod("getDescription", new Class[]{});
					ret = (String) getDescriptionMethod.invoke(storageVolumeInstance, new Object[]{});
				} catch (Throwable t) {
					// getDescription is unavailable, so whatever the id lookup produced is
					// returned, which may be null or empty.
					return ret;
				}
				// A description starting with "@" is a resource name; it is resolved in the
				// android package, and it is kept as is when no id is found.
				try {
					// if must be localized, let's try the localization
					if (ret.startsWith("@")) {
						// load the descriptor
						int id = context.getResources().getIdentifier(ret.substring(1), null, "android");
						if (id != 0) {
							ret = context.getString(id);
						}
					}
						
				} catch (Throwable t) {
					// OK, unknown method
				}
			}
		
		return ret;
	}
	
	// returns volume path
	private final static String getVolumePath(Object storageVolumeInstance) {
		String ret = null;
		
		Method getPathMethod;
		try {
			getPathMethod = storageVolumeInstance.getClass().getMethod("getPath", new Class[]{});
			ret = (String) getPathMethod.invoke(storageVolumeInstance, new Object[]{});
		} catch (Throwable t) {
			// OK, null
		}
		return ret;
	}

	/**
	 * Returns null when the method cannot be called, which makes collectVolumes return null and
	 * the caller use its fallback list.
	 */
	private static Object[] getVolumeList(StorageManager sm) {
		Object[] volumes = null;
		Method getVolumeListMethod;
		try {
			getVolumeListMethod = sm.getClass().getMethod("getVolumeList", new Class[]{});
			volumes = (Object[]) getVolumeListMethod.invoke(sm, new Object[]{});
		} catch (Throwable t) {
			// no volumes found
		}
		return volumes;
	}
	
	private static boolean isRemovable(Object volume) {
		// Defaults to true, so a volume whose removability is unknown is treated as removable.
		boolean removable = true;
		Method isRemovableMethod;
		try {
			isRemovableMethod = volume.getClass().getMethod("isRemovable", new Class[]{});
			removable = (Boolean) isRemovableMethod.invoke(volume, new Object[]{});
		} catch (Throwable t) {
			// treat as removable when unknown
		}
		return removable;
	}
	
	private static boolean isVolumeMounted(StorageManager sm, String path) {
		boolean volumeMounted = false;
		Method getMethod;
		try {
			getMethod = sm.getClass().getMethod("getVolumeState", String.class);
			final String state = (String) getMethod.invoke(sm, path);
			// Both read-write and read-only mounted states count as mounted.
			volumeMounted = (state.equals(Environment.MEDIA_MOUNTED) ||
					   state.equals(Environment.MEDIA_MOUNTED_READ_ONLY));
		} catch (Throwable t) {
			// OK, treat as unmounted
		}
		return volumeMounted;
	}
	
	private static ArrayList<String> collectVolumes(Context context) {
		final StorageManager sm = (StorageManager) context.getSystemService(
				Context.STORAGE_SERVICE);
		// Without a StorageManager, null makes getStorageVolumes build the list another way.
		if (sm == null) return null;
		if (externalPath == null)
			externalPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		final Object[] volumes = getVolumeList(sm);
		if (volumes != null) {
			ArrayList<String> storageVolumes = new ArrayList<String>();
			// The new map is published only after the loop, so getVolumeLabel calls inside the
			// loop still read the previous cache.
			Map<String, StorageVolumes.VolumeInfo> volumeCache = 
				new HashMap<String, StorageVolumes.VolumeInfo>(volumes.length + 5);
			for (int i = 0; i < volumes.length; i++) {
				final Object volume = volumes[i];
				if (volume == null) continue;
				
				String path = getVolumePath(volume);
				String label = getVolumeDescription(context, volume);
				boolean mounted = isVolumeMounted(sm, path);
				if ((label == null || label.length() == 0) && 
					(path != null) && mounted) {
						// derive a label from the path if none is known
						label = getVolumeLabel(path);
				}
				
				// Only volumes with a path, a non-null label and a mounted state are listed.
				if (path != null && label != null && mounted) {
					boolean removable = isRemovable(volume);
					StorageVolumes.VolumeInfo info = new StorageVolumes.VolumeInfo();
					info.label = label;
					info.path = path;
					info.removable = removable;
					info.primary = path.equals(externalPath);
					
					storageVolumes.add(path);
					volumeCache.put(path, info);
				}
			}
			StorageVolumes.volumeCache = volumeCache;
			return storageVolumes;
		} else
			return null;
	}
	
	@SuppressWarnings("deprecation")
	public static ArrayList<String> getStorageVolumes(Context context, boolean unmountedWanted) {
		synchronized (StorageVolumes.class) {
			// When unmounted volumes are wanted, the StorageManager list is skipped entirely and
			// the fallback below is used.
			if (!unmountedWanted) {
				ArrayList<String> storageVolumes = collectVolumes(context);
				if (storageVolumes != null) {
					// public storage
					return storageVolumes;
				}
			}
			
			ArrayList<String> storageVolumes = new ArrayList<String>(); 
			// Otherwise, build list on our own. First try to add external
			HashMap<String, StorageVolumes.VolumeInfo> volumeCache = new HashMap<String, StorageVolumes.VolumeInfo>(1);
			if (externalPath == null)
				externalPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			
			{
				// add the external storage (Android File system API)
				String state = Environment.getExternalStorageState();
				// The external directory is listed only if it is mounted, even when unmounted
				// volumes were requested.
				if (state.equals(Environment.MEDIA_MOUNTED) || state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
					storageVolumes.add(externalPath);
					StorageVolumes.VolumeInfo info = new StorageVolumes.VolumeInfo();
					info.path = externalPath;
					info.primary = true;
					info.label = context.getText(R.string.external_storage).toString();
					info.removable = true;
					volumeCache.put(externalPath, info);
				}
			}
			
			if (!unmountedWanted) {
				// add also volumes using output of mount command 
				
				Process process = null;
				InputStream ins = null;
				final String[] command = new String[]{ "mount"};
				
				try {
	                final ProcessBuilder builder = new ProcessBuilder();
	            	// Errors are merged into the same stream, and all output is read before
	            	// waitFor so the process cannot stall on a full pipe.
	            	process = builder.command(command)
	                                      .redirectErrorStream(true)
	                                      .start();
					// Output is drained first and parsed only after mount exits with 0. Any other
					// code leaves just the external entry.
					ins = process.getInputStream();
					final ByteArrayOutputStream output = new ByteArrayOutputStream();
					final byte[] chunk = new byte[4096];
					int chunkRead;
					while ((chunkRead = ins.read(chunk)) != -1) {
						output.write(chunk, 0, chunkRead);
					}
					if (process.waitFor() == 0) {
						ins.close();
						ins = new ByteArrayInputStream(output.toByteArray());
						StringBuilder line = new StringBuilder();
						
						byte[] buffer = new byte[4096]; 
						// Each byte is cast to a char and lines are split on newline; a line is
						// parsed when its newline arrives.
						for (;;) {
							int bytesRead = ins.read(buffer);
							for (int i = 0; i < bytesRead; i++) {
								char c = (char) buffer[i];
								if (c == '\n') {
									parseMountLine(storageVolumes, volumeCache, line.toString());
									// reuse the builder for the next line
									line.delete(0, line.length());
								}
								else
									line.append(c);
							}
							// A short read marks the end; with 5000 bytes the reads return 4096
							// and then 904, and the trailing partial line is parsed. With exactly
							// 8192 bytes the third read returns -1, the inner loop does nothing,
							// and the loop ends.
							if (bytesRead != buffer.length) {
								if (line.length() > 0) {
									parseMountLine(storageVolumes, volumeCache, line.toString());
								}
								break;
							}
						}
					}
				} catch (Throwable e) {
					
				} finally {
					if (ins != null) {
						try { ins.close(); } catch (Throwable t) {}
					}
					destroyProcess(process);
				}
			}
			
			// The cache is replaced even when the list is empty.
			StorageVolumes.volumeCache = volumeCache;

			return storageVolumes;
		}
	}

	/**
	 * exitValue throws IllegalThreadStateException while the process still runs, and only then is
	 * it destroyed.
	 */
	private static void destroyProcess(Process process) {
		if (null != process) {
	        try {
	            try {
	                process.exitValue();
	            } catch (IllegalThreadStateException e) {
	                process.destroy();
	            }
	        } catch (Throwable t) {}
	    }
	}
	
	// /Removable/MicroSD/FDS, /storage/sdcard1, /mnt/storage2
	static final String[] MOUNT_PREFIXES = new String[] {
			"/mnt/", 
			"/Removable/", 
			"/storage/"
	};
	/**
	 * Keeps only vfat, texfat or tntfs mounts whose text does not contain "asec" or "apk". For
	 * "/dev/block/vold/179:1 /storage/sdcard1 vfat rw" it adds "/storage/sdcard1" with the label
	 * "Sdcard1".
	 */
	private static void parseMountLine(ArrayList<String> storageVolumes, HashMap<String, StorageVolumes.VolumeInfo> volumeCache, String mountLine) {
		// only process vfat, texfat and tntfs mounts
		if (!(mountLine.contains(" vfat ") || mountLine.contains(" texfat "))) 
			if (!mountLine.contains(" tntfs ")) return;
		// don't process .asec and .apk
		// prefixes: /mnt, /storage, /Removable
		if (mountLine.contains("asec") || mountLine.contains("apk")) return;
		int mountPrefixIndex = -1;
		// Prefixes are tried in array order, and the first one found anywhere in the line wins,
		// not the earliest position.
		for (int i = 0; i < MOUNT_PREFIXES.length; i++) {
			mountPrefixIndex = mountLine.indexOf(MOUNT_PREFIXES[i]);
			if (mountPrefixIndex != -1) break;
		}
		if (mountPrefixIndex == -1) return;
		// let's try to find the next space char (substring between the two)
		final int secondSpace = mountLine.indexOf(' ', mountPrefixIndex);
		// The path runs from the prefix up to the next space; a line with no space after it is
		// ignored.
		if (secondSpace == -1) return;
		// ok, got the substring
		final String volumeName = mountLine.substring(mountPrefixIndex, secondSpace);
		// The external directory is already listed by getStorageVolumes, so it is not added a
		// second time.
		if (volumeName.equals(externalPath)) return; // already in, OK
		
		// insert volume into the list
		// get its name from its path
		storageVolumes.add(volumeName);
		final String label = getVolumeLabel(volumeName);
		StorageVolumes.VolumeInfo info = new StorageVolumes.VolumeInfo();
		info.path = volumeName;
		info.label = label;
		info.removable = true;
		volumeCache.put(volumeName,  info);
	}
}
